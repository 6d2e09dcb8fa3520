package com.calvotro.mp3ke3alquranlengkap;

/**
 * What the playlist manager last did with a playlist; its name is persisted, so constants are
 * only ever added.
 */
enum PlaylistStatus {

	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
