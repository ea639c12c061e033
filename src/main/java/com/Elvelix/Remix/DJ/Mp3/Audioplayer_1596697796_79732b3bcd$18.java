package com.Elvelix.Remix.DJ.Mp3;

/**
 * Shows the track info dialog for an item without any fetched details.
 */
final class Audioplayer_1596697796_79732b3bcd$18 implements Runnable
{
    final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd
    owner;

    final com.Elvelix.Remix.DJ.Mp3.AudioItem item;

    Audioplayer_1596697796_79732b3bcd$18(
            final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd arg1,
            final com.Elvelix.Remix.DJ.Mp3.AudioItem arg2)
    {
        super();
        owner = arg1;
        item = arg2;
    }

    @Override
    public final void run()
    {
        // This follows the same steps as the info callback, with every detail field left empty.
        // Only item.name and item.path are used.
        owner.removeDialog(3);
        com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.access$5300(owner);
        com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.access$5500(owner);
        owner.infoTitle = item.name;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        // Clearing every field keeps values from an earlier item out of the dialog.
        owner.infoComment = "";
        owner.infoPath = item.path;
        com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.access$5100(owner);
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
