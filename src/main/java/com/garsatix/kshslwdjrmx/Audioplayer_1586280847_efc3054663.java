/*
 * Subclasses the player activity without overriding anything, adding only string fields and one
 * boolean flag.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set.
 */
public class Audioplayer_1586280847_efc3054663 extends Audioplayer_1600176705_942a27bc63 {

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackPath;
	boolean editingTrackInfo;
}
