/*
 * Fills the activity's info fields from a track-info result and then shows dialog 2. Before that
 * it closes dialog 3 and resets the remote player, and it unbinds the audio service just before
 * the dialog appears.
 */
package com.garsatix.kshslwdjrmx;

final class TrackInfoReadyListener implements TrackInfoListener {
	
	final Audioplayer_1600176705_942a27bc63 activity; 
	final AudioItem item;
	
	TrackInfoReadyListener(final Audioplayer_1600176705_942a27bc63 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {  
		activity.removeDialog(3);
		Audioplayer_1600176705_942a27bc63.removeRemotePlayer(activity);
		activity.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier track.
		if (ti != null) {
			activity.infoArtist = ti.artist;
			activity.infoAlbum = ti.album;
			activity.infoYear = ti.year;
		}
		else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		Audioplayer_1600176705_942a27bc63.connectRemotePlayer(activity);
		activity.trackInfoShown = true;
		Audioplayer_1600176705_942a27bc63.unbindAudioService(activity);
		activity.showDialog(2);				
	}
}
