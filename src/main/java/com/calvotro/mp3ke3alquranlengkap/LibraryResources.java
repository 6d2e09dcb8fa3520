package com.calvotro.mp3ke3alquranlengkap;

/**
 * The app's resources that the widgets read by these names.
 */
final class LibraryResources {

	private LibraryResources() { }

	static final class Styleable {

		private Styleable() { }

		/** Index 0: the integer duration attribute. */
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
