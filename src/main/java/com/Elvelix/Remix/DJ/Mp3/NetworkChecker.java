package com.Elvelix.Remix.DJ.Mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Records what ConnectivityManager reports on each connectivity change; the network counts as
 * available until a change says otherwise.
 */
public class NetworkChecker extends BroadcastReceiver
{
	/**
	 * Volatile so a value written in onReceive is seen by readers on other threads.
	 */
	private static volatile boolean available = true;

	public static boolean isAvailable()
	{
		return available;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as unavailable.
		NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		available = info != null && info.isConnected();
	}
}
