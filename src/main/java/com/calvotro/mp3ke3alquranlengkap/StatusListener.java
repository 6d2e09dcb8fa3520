package com.calvotro.mp3ke3alquranlengkap;

/**
 * Hears every status change of a cache item.
 */
public interface StatusListener {

	void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
