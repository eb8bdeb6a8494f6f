/*
 * Subclasses the player activity without overriding any of its behavior; it only adds string
 * fields and a boolean flag.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set.
 */
public class Audioplayer_1586280846_dd1f96ed1c extends Audioplayer_1600176705_942a27bc63 {

	String lastLoadError;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoLocation;
	boolean trackInfoReady;
}
