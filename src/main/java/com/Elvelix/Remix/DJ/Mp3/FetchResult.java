package com.Elvelix.Remix.DJ.Mp3;

/**
 * What a FetchTask read from the start of its source; data is null when nothing could be read.
 */
final class FetchResult
{
	final String source;
	final byte[] data;

	FetchResult(String source, byte[] data)
	{
		this.source = source;
		// data holds only the bytes actually read, never unused buffer space.
		this.data = data;
	}
}
