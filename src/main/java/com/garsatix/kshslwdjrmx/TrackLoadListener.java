/*
 * Passes a loader's callbacks to the activity: a successful load goes to urlLoaded along with the
 * item, and an error only records its message.
 */
package com.garsatix.kshslwdjrmx;

final class TrackLoadListener implements Loader.LoadListener {
	
	final Audioplayer_1600176705_942a27bc63 activity;
	final AudioItem item;
	
	TrackLoadListener(final Audioplayer_1600176705_942a27bc63 activity,
	final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) { 			   
		Audioplayer_1600176705_942a27bc63.urlLoaded(activity, item, result);
	}
	
	@Override
	public final void onError(final String err_msg, final int err_code) { 
		// Only codes -3 and -1 store the message; any other code leaves loadErrorMessage as it
		// was.
		if ((err_code == -3) || (err_code == -1)) {
			activity.loadErrorMessage = err_msg;
		}
	}
	

}
