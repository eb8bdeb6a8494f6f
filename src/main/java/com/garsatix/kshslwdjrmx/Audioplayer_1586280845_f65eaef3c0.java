/*
 * Subclasses the player activity without overriding anything; it adds only string fields and one
 * boolean flag of its own.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Another name of the player: the fields its handlers ($16 to $19) set.
 */
public class Audioplayer_1586280845_f65eaef3c0 extends Audioplayer_1600176705_942a27bc63 {

	String lastStatusMessage;
	String editUri;
	String editTitle;
	String editArtist;
	String editAlbum;
	String editComment;
	String editItemId;
	boolean showingTrackEditor;
}
