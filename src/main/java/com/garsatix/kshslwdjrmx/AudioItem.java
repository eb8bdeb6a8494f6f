/*
 * Holds a track's fields; the player compares type with "stream", and AudioService finds a track's
 * successor by matching its url.
 */
package com.garsatix.kshslwdjrmx;

/**
 * One track of a playlist.
 */
public class AudioItem {

	public String id;
	public String title;
	public String url;
	public String description;
	// The track's type, from the playlist's track types (e.g. file or stream)
	public String type;

	public AudioItem(String id, String title, String url, String description, String type) {
		this.id = id;
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
