/*
 * Parses an ID3v2 header and walks its frames, decoding only the artist, album and genre text
 * frames; fields with no frame stay empty strings. Version 2 uses 3-letter ids with 6-byte frame
 * headers, versions 3 and 4 use 4-letter ids with 10-byte headers, and version 4 stores sizes
 * syncsafe.
 */
package com.Elvelix.Remix.DJ.Mp3;

import java.io.UnsupportedEncodingException;

/**
 * Artist, album and genre of a track, read from its ID3v2 tag.
 */
final class TrackInfo
{
	String artist = "";
	String album  = "";
	String genre  = "";

	/**
	 * Reads the text frames of the ID3v2 tag that data starts with; null when it has no tag.
	 */
	static TrackInfo fromTag(byte[] data)
	{
		if(data == null || data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3')
			return null;
		final int version = data[3];
		// The syncsafe tag size excludes the 10-byte header; capping at the array length lets a
		// truncated download stop parsing instead of overrunning.
		final int end = Math.min(data.length, 10 + syncsafe(data, 6));
		int pos = 10;
		if((data[5] & 0x40) != 0 && version >= 3) // extended header
			pos += version == 4 ? syncsafe(data, pos) : 4 + bigEndian(data, pos, 4);

		TrackInfo info = new TrackInfo();
		final int header = version == 2 ? 6 : 10;
		// A zero byte where an id should start marks padding, so the walk ends there.
		while(pos + header <= end && data[pos] != 0)
		{
			final String id = new String(data, pos, version == 2 ? 3 : 4);
			final int size = version == 2 ? bigEndian(data, pos + 3, 3)
				: version == 4 ? syncsafe(data, pos + 4) : bigEndian(data, pos + 4, 4);
			pos += header;
			// A 4-byte big-endian size with its top bit set comes out negative; either bad size
			// ends the walk keeping the fields found so far.
			if(size < 0 || pos + size > end)
				break;
			if(id.equals("TPE1") || id.equals("TP1"))
				info.artist = text(data, pos, size);
			else if(id.equals("TALB") || id.equals("TAL"))
				info.album = text(data, pos, size);
			else if(id.equals("TCON") || id.equals("TCO"))
				info.genre = text(data, pos, size);
			pos += size;
		}
		return info;
	}

	static int syncsafe(byte[] data, int pos)
	{
		// Each byte contributes its low 7 bits; bytes 00 00 01 4B give 1 << 7 | 75 = 203.
		return (data[pos] & 0x7f) << 21 | (data[pos + 1] & 0x7f) << 14 | (data[pos + 2] & 0x7f) << 7 | (data[pos + 3] & 0x7f);
	}

	private static int bigEndian(byte[] data, int pos, int count)
	{
		int value = 0;
		for(int i = 0; i < count; i++)
			value = value << 8 | (data[pos + i] & 0xff);
		return value;
	}

	/**
	 * A text frame: its encoding byte, then the text.
	 */
	private static String text(byte[] data, int pos, int size)
	{
		if(size < 1)
			return "";
		final String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
		final int encoding = data[pos];
		try
		{	String text = new String(data, pos + 1, size - 1, charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
			int nul = text.indexOf('\0');
			// Only text before the first NUL is kept, so a frame holding several NUL-separated
			// values yields the first.
			return (nul >= 0 ? text.substring(0, nul) : text).trim();
		}
		catch(UnsupportedEncodingException e)
		{	return "";
		}
	}
}
