/*
 * Stand-in for the Android support library's ContextCompat, which no reachable registry serves.
 * Only startForegroundService, the member this app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat
{
	public static void startForegroundService(Context context, Intent intent)
	{
		if(Build.VERSION.SDK_INT >= 26)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
