/*
 * Subclasses the player activity without overriding any behavior; it adds only string fields and a
 * boolean flag.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set.
 */
public class Audioplayer_1586280848_fe6ffa8610 extends Audioplayer_1600176705_942a27bc63 {

	String statusMessage;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackComment;
	String trackNotes;
	String trackDescription;
	boolean showTrackInfo;
}
