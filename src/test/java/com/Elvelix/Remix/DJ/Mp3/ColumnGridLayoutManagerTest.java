/*
 * Checks how ColumnGridLayoutManager turns a RecyclerView's width into a span count once the view
 * is attached to a window, all against the reference width from DisplayUtils. At twice that width
 * the default 3 columns become 6. At the reference width, or when use_adaptive_columns is false,
 * the count stays at 3. A width of 0 waits for one global layout before recomputing. Every test
 * builds its view through attach.
 */
package com.Elvelix.Remix.DJ.Mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private Activity activity;
	private FrameLayout window;
	private int reference;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(Activity.class);
		window = new FrameLayout(activity);
		activity.setContentView(window);
		reference = DisplayUtils.getReferenceWidth(activity);
	}

	/** Attaches a RecyclerView of the given width (0: not laid out yet) with 3 default columns. */
	private ColumnGridLayoutManager attach(Context context, int width)
	{
		RecyclerView view = new RecyclerView(context);
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(context, 3);
		view.setLayoutManager(layout);
		// Layout happens before addView, so the width is already set when the view joins the
		// window.
		view.layout(0, 0, width, 100);
		window.addView(view);
		return layout;
	}

	@Test
	public void widerThanReferenceGetsMoreColumns()
	{
		// the reference width holds 3 columns; twice as wide holds cells of that size in 6
		ColumnGridLayoutManager layout = attach(activity, 2 * reference);
		assertEquals(6, layout.getSpanCount());

		// attached again at the reference width, it starts from the 3 it was given, not from 6
		RecyclerView view = (RecyclerView)window.getChildAt(0);
		window.removeView(view);
		// The view is resized while detached, so the next attach sees the reference width and the
		// count goes back to the 3 passed in.
		view.layout(0, 0, reference, 100);
		window.addView(view);
		assertEquals(3, layout.getSpanCount());
	}

	@Test
	public void referenceWidthOrNoAdaptiveColumnsKeepDefault()
	{
		assertEquals(3, attach(activity, reference).getSpanCount());

		// This wrapper's resources report use_adaptive_columns as false. They hand every other
		// boolean to resources built on the activity's assets, metrics and configuration.
		Context fixedColumns = new ContextWrapper(activity)
		{
			final Resources resources = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
				activity.getResources().getConfiguration())
			{
				@Override
				public boolean getBoolean(int id)
				{
					return id == R.bool.use_adaptive_columns ? false : super.getBoolean(id);
				}
			};

			@Override
			public Resources getResources()
			{
				return resources;
			}
		};
		// With adaptation off, even twice the reference width keeps the given 3.
		assertEquals(3, attach(fixedColumns, 2 * reference).getSpanCount());
	}

	@Test
	public void zeroWidthRecomputesOnceAfterLayout()
	{
		ColumnGridLayoutManager layout = attach(activity, 0);
		assertEquals(3, layout.getSpanCount());
		RecyclerView view = (RecyclerView)window.getChildAt(0);

		view.layout(0, 0, 2 * reference, 100);
		// This fires the global-layout listeners by hand, and the manager recomputes from the new
		// width: 2 × reference gives 6.
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(6, layout.getSpanCount());

		view.layout(0, 0, reference, 100);
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		// A second global layout at a narrower width still leaves 6, so only the first layout
		// after a zero-width attach recomputes.
		assertEquals(6, layout.getSpanCount());
	}
}
