package com.Elvelix.Remix.DJ.Mp3;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher activity in Robolectric, its host, runs the services it starts and binds,
 * and prints the track list the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void main() throws Exception
	{
		// Made before the activity, so the services it starts and its cache bind are handled.
		Host host = new Host();
		Audioplayer_1596697796_79732b3bcd activity = Robolectric.setupActivity(Audioplayer_1596697796_79732b3bcd.class);
		ListView list = activity.findViewById(R.id.track_list);
		// The result is ignored: after ten seconds the list is printed even if it is empty.
		host.runUntil(() -> list.getCount() > 0);
		System.out.println("Tracks:");
		for(int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getItemAtPosition(i));
	}
}
