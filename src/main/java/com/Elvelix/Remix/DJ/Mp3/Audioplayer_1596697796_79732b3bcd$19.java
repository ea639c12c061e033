package com.Elvelix.Remix.DJ.Mp3;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info
 * could not be fetched.
 */
final class Audioplayer_1596697796_79732b3bcd$19 implements Runnable
{
    final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd
    owner;

    Audioplayer_1596697796_79732b3bcd$19(
            final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd arg1)
    {
        super();
        owner = arg1;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, so only the failure message remains. The toast
        // uses the long duration.
        owner.removeDialog(3);
        Toast.makeText(owner,
                com.Elvelix.Remix.DJ.Mp3.R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
