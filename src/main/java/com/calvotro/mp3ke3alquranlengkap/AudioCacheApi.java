package com.calvotro.mp3ke3alquranlengkap;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache can ask of it. Items are keyed by the URI they are
 * downloaded from.
 */
public interface AudioCacheApi {

	boolean download(String fileName, boolean overwrite, boolean playWhenReady, PendingIntent playPendingIntent);

	boolean queueDownload(String fileName);

	boolean delete(String fileName);

	CacheItem getCacheItem(String fileName);

	boolean hasCacheItem(String fileName);

	boolean isItemDownloaded(String fileName);

	String getItemPath(String fileName);

	String getItemFileName(String fileName);

	void setItemVerse(String fileName, int verse);

	void setItemVerseStatus(String fileName, int verse, CacheItem.CacheStatus cacheStatus);

	void setItemStatus(String fileName, CacheItem.CacheStatus cacheStatus);
}
