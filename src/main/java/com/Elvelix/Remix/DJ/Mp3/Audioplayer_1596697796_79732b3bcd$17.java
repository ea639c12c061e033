package com.Elvelix.Remix.DJ.Mp3;

/**
 * Callback that shows the track info dialog once the info for an item
 * arrives; missing info leaves the fields empty.
 */
final class Audioplayer_1596697796_79732b3bcd$17 implements
    InfoCallback
{
    final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd
    owner;

    final com.Elvelix.Remix.DJ.Mp3.AudioItem item;

    Audioplayer_1596697796_79732b3bcd$17(
            final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd arg1,
            final com.Elvelix.Remix.DJ.Mp3.AudioItem arg2)
    {
        super();
        owner = arg1;
        item = arg2;
    }

    @Override
    public final void onInfo(final TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        owner.removeDialog(3);
        com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.access$5300(owner);
        owner.infoTitle = item.name;
        // With no info, artist, album and genre are set to empty strings rather than null, so the
        // dialog always has text to show.
        if (info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always cleared, so text from a previously shown item never carries
        // over.
        owner.infoComment = "";
        owner.infoPath = item.path;
        com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.access$5100(owner);
        // The flag is set before showDialog(2), so code run while the dialog is built already sees
        // it as showing.
        owner.showingInfo = true;
        com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.access$5500(owner);
        owner.showDialog(2);
    }
}
