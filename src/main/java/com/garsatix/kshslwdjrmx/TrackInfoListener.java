/*
 * Single callback for the result of a tag read; an implementation must handle null.
 */
package com.garsatix.kshslwdjrmx;

/**
 * Hears a track's tag once it has been read: null when the track has none.
 */
public interface TrackInfoListener {

	void onTrackInfo(TrackInfo info);
}
