/*
 * Fetches a track's final 128 bytes, either from a local file or through an HTTP range request,
 * and parses them as an ID3v1 tag. read keeps a rolling copy of the last bytes seen, so it works
 * whether the stream starts at the tag or at the start of the file. It then checks for the "TAG"
 * marker and cuts out the fixed fields with text.
 */
package com.garsatix.kshslwdjrmx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * A track's ID3v1 tag: the last 128 bytes of its file.
 */
public class TrackInfo {

	private static final int TAG_SIZE = 128;

	public String title;
	public String artist;
	public String album;
	public String year;
	public String comment;
	public String genre;

	/**
	 * Reads the tag at the end of a file on this device, or of a url.
	 *
	 * @return the tag, or null when the track has none
	 */
	static TrackInfo read(String location) throws IOException {
		InputStream in;
		if (location.contains("://")) {
			URLConnection connection = new URL(location).openConnection();
			// Only the tag is wanted. A server that ignores the range sends the whole file.
			connection.setRequestProperty("Range", "bytes=-" + TAG_SIZE);
			in = connection.getInputStream();
		}
		else {
			File file = new File(location);
			in = new FileInputStream(file);
			// Skips ahead to the tail; a file shorter than 128 bytes is read whole and then fails
			// the length check.
			in.skip(Math.max(0, file.length() - TAG_SIZE));
		}
		byte[] tag = new byte[TAG_SIZE];
		int filled = 0;
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				// Keeps the last TAG_SIZE bytes read.
				int keep = Math.min(filled, TAG_SIZE - Math.min(n, TAG_SIZE));
				System.arraycopy(tag, filled - keep, tag, 0, keep);
				int take = Math.min(n, TAG_SIZE);
				System.arraycopy(buffer, n - take, tag, keep, take);
				filled = keep + take;
			}
		}
		finally {
			in.close();
		}
		if (filled < TAG_SIZE || tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return null;
		}
		TrackInfo info = new TrackInfo();
		info.title = text(tag, 3, 30);
		info.artist = text(tag, 33, 30);
		info.album = text(tag, 63, 30);
		info.year = text(tag, 93, 4);
		info.comment = text(tag, 97, 30);
		// The genre is the raw byte read as an unsigned number, from 0 to 255.
		info.genre = String.valueOf(tag[127] & 0xff);
		return info;
	}

	private static String text(byte[] tag, int offset, int length) {
		int end = offset;
		// Stops at the first zero byte; trim then drops any space padding.
		while (end < offset + length && tag[end] != 0) {
			end++;
		}
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
