/*
 * Subclasses the player activity without overriding anything, adding only string fields and a
 * boolean flag.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set.
 */
public class Audioplayer_1586280845_6d85be35e4 extends Audioplayer_1600176705_942a27bc63 {

	String errorMessage;
	String infoGenre;
	String infoPath;
	boolean showingTrackInfo;
}
