package com.Elvelix.Remix.DJ.Mp3;

/**
 * Gets the info read for a track; null when the track has none.
 */
interface InfoCallback
{
	/**
	 * Implementations must handle a null info, which means a track without one.
	 */
	void onInfo(TrackInfo info);
}
