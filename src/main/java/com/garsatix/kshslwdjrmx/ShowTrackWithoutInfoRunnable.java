/*
 * Shows the track-info dialog with only the item's title and URL, for when no track details are
 * available. It closes dialog 3, removes the remote player and unbinds the audio service, updates
 * the activity's info fields, reconnects the remote player, and then opens dialog 2.
 */
package com.garsatix.kshslwdjrmx;

final class ShowTrackWithoutInfoRunnable implements Runnable {
	
	final Audioplayer_1600176705_942a27bc63 activity; 
	final AudioItem item;
	
	ShowTrackWithoutInfoRunnable(final Audioplayer_1600176705_942a27bc63 activity,
			final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {  
		activity.removeDialog(3);
		Audioplayer_1600176705_942a27bc63.removeRemotePlayer(activity);
		Audioplayer_1600176705_942a27bc63.unbindAudioService(activity);
		activity.infoTitle = item.title;
		// Clearing these fields keeps the dialog from showing details left over from an earlier
		// track.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		Audioplayer_1600176705_942a27bc63.connectRemotePlayer(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);		
	}
	

			
	
}
