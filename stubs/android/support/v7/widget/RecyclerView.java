/*
 * Plain stand-in for the Android support library's RecyclerView, which no reachable registry
 * serves; the list renderer is not rebuilt. It holds its layout manager and tells it when the
 * view is attached to or detached from its window; it lays nothing out.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup
{
	private final Recycler recycler = new Recycler();
	private LayoutManager layout;
	private boolean attached;

	public RecyclerView(Context context)
	{
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * No check that the manager belongs to another view; the library throws then.
	 */
	public void setLayoutManager(LayoutManager layoutManager)
	{
		if(attached && layout != null)
			layout.onDetachedFromWindow(this, recycler);
		layout = layoutManager;
		if(attached && layout != null)
			layout.onAttachedToWindow(this);
	}

	public LayoutManager getLayoutManager()
	{
		return layout;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		attached = true;
		if(layout != null)
			layout.onAttachedToWindow(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		attached = false;
		if(layout != null)
			layout.onDetachedFromWindow(this, recycler);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	public static abstract class LayoutManager
	{
		public void onAttachedToWindow(RecyclerView view)
		{
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler)
		{
		}
	}

	public final class Recycler
	{
	}
}
