package com.Elvelix.Remix.DJ.Mp3;

/**
 * Listener that gets called with the result of a fetch for an audio item.
 */
final class Audioplayer_1596697796_79732b3bcd$16 implements
    FetchTask.ResultListener
{
    final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd
    owner;

    final com.Elvelix.Remix.DJ.Mp3.AudioItem item;

    Audioplayer_1596697796_79732b3bcd$16(
            final com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd arg1,
            final com.Elvelix.Remix.DJ.Mp3.AudioItem arg2)
    {
        super();
        owner = arg1;
        item = arg2;
    }

    @Override
    public final void onResult(final FetchResult result)
    {
        // The whole result, success or not, goes to the owner together with the item it was
        // fetched for.
        com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.access$3300(owner, item, result);
    }

    @Override
    public final void onStatus(final String source, final int statusCode)
    {
        // Only status codes -3 and -1 record their source on the owner; other codes are ignored
        // here.
        if (statusCode == -3 || statusCode == -1)
        {
            // remember the source for these status codes
            owner.errorSource = source;
        }
    }
}
