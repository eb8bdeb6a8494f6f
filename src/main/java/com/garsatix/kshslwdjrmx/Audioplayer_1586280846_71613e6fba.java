/*
 * Subclasses the player activity without overriding any of its behavior, adding only string fields
 * and a boolean flag.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers (PlaylistResultListener, $17,
 * ShowTrackInfoTask and TrackInfoErrorTask) set.
 */
public class Audioplayer_1586280846_71613e6fba extends Audioplayer_1600176705_942a27bc63 {

	String errorMessage;
	String trackName;
	String artist;
	String album;
	String year;
	String comment;
	String path;
	boolean infoReady;
}
