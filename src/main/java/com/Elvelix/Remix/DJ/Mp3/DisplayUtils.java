package com.Elvelix.Remix.DJ.Mp3;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display values the grid's column count is worked out from.
 */
final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	static boolean useAdaptiveColumns(Context context)
	{
		return context.getResources().getBoolean(R.bool.use_adaptive_columns);
	}

	/**
	 * The screen's smaller side in pixels: the width the default column count is made for.
	 */
	static int getReferenceWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller side stays the same in portrait and landscape: 1080x1920 gives 1080 either
		// way.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
