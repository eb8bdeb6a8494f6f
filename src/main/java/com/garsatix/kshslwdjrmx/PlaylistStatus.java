/*
 * Values are grouped by phase (loading, expanding, saving), and each phase has an in-progress
 * value and its ending values.
 */
package com.garsatix.kshslwdjrmx;

/**
 * What the playlist manager last did with a playlist, and how it ended.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
