package com.calvotro.mp3ke3alquranlengkap;

import android.content.Context;

/**
 * Display facts that layouts adapt to.
 */
final class DisplayUtils {

	private DisplayUtils() { }

	/** Whether grids adapt their span count to their width; a configuration may turn it off. */
	static boolean adaptsColumns(Context context) {
		return context.getResources().getBoolean(R.bool.adapts_columns);
	}

	/** The display's width in pixels. */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
