/*
 * Plain stand-in for the Android support library's GridLayoutManager, which no reachable registry
 * serves: it keeps the span count; it lays nothing out.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager
{
	private int spanCount;

	public GridLayoutManager(Context context, int spanCount)
	{
		setSpanCount(spanCount);
	}

	public void setSpanCount(int spanCount)
	{
		// Counts below 1 are kept here; the library throws.
		this.spanCount = spanCount;
	}

	public int getSpanCount()
	{
		return spanCount;
	}
}
