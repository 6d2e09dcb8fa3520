/*
 * Checks three custom widgets under Robolectric: ColumnGridLayoutManager recomputing its span
 * count from the RecyclerView width, CustomCheckboxPreference letting its title wrap, and
 * SlidingPanel fading out over its configured duration and keeping GONE through a saved state
 * Parcel. The qualifiers fix a 1080dp by 1920dp mdpi screen, so one pixel equals one dp.
 */
package com.calvotro.mp3ke3alquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class WidgetsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a 1600-pixel-wide RecyclerView with a manager that starts at 2 spans, optionally lays
	 * it out before attaching or detaches and reattaches it, and returns the resulting span count.
	 */
	private int spansOnScreen(boolean laidOutFirst, boolean reattached) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(manager);
		if (laidOutFirst) {
			// Sizes the view before it is attached, the first of the three orders the test covers.
			recycler.layout(0, 0, 1600, 100);
		}
		activity.setContentView(recycler, new ViewGroup.LayoutParams(1600, 100));
		shadowOf(Looper.getMainLooper()).idle();
		if (reattached) {
			// As when the page is left and shown again.
			activity.setContentView(new View(activity));
			activity.setContentView(recycler, new ViewGroup.LayoutParams(1600, 100));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return manager.getSpanCount();
	}

	@Test
	public void gridAdaptsItsSpanCountToItsWidth() {
		// All three attach orders must move the span count from 2 to 3 for the same 1600-pixel
		// width.
		assertEquals(3, spansOnScreen(true, false));
		assertEquals(3, spansOnScreen(false, false));
		assertEquals(3, spansOnScreen(false, true));
	}

	@Test
	public void checkboxTitleWraps() {
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		FrameLayout item = new FrameLayout(context);
		item.addView(title);
		// Binding locates the title by android.R.id.title and turns off its single-line mode.
		new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
		assertFalse(title.isSingleLine());
	}

	@Test
	public void panelFadesOutOverItsDurationAndRestoresGone() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
		SlidingPanel panel = new SlidingPanel(context, attrs);
		panel.fadeOut();
		Animation fade = panel.getAnimation();
		assertEquals(500, fade.getDuration());
		// The first call fixes the start at 1000 ms; at 1499 ms, 499 ms in, the panel is still
		// visible, and at 1500 ms the 500 ms fade has ended and the panel is GONE.
		fade.getTransformation(1000, new Transformation());
		fade.getTransformation(1499, new Transformation());
		assertEquals(View.VISIBLE, panel.getVisibility());
		fade.getTransformation(1500, new Transformation());
		assertEquals(View.GONE, panel.getVisibility());

		Parcel parcel = Parcel.obtain();
		panel.onSaveInstanceState().writeToParcel(parcel, 0);
		// The parcel has to be rewound to position 0 before reading, or createFromParcel would
		// start after the written data.
		parcel.setDataPosition(0);
		SlidingPanel restored = new SlidingPanel(context, attrs);
		// A fresh panel takes GONE from the restored state alone.
		restored.onRestoreInstanceState(SlidingPanel.SavedState.CREATOR.createFromParcel(parcel));
		assertEquals(View.GONE, restored.getVisibility());
	}
}
