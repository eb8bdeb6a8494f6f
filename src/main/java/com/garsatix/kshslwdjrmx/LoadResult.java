/*
 * Carries the one url that a load hands to its listener; the url is set once, at construction.
 */
package com.garsatix.kshslwdjrmx;

/**
 * What a track's load gives: the url to play.
 */
public class LoadResult {

	public final String url;

	LoadResult(String url) {
		this.url = url;
	}
}
