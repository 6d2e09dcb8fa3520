/*
 * Adjusts a grid's column count to the width of the RecyclerView it is attached to. The count a
 * caller asks for is kept in spanCount, while the adapted count goes straight to the superclass,
 * so each recomputation starts again from the request. On attach the count is recomputed at once;
 * if the view has no width yet, a one-shot layout listener repeats the work after layout.
 * Detaching drops the view reference, so later recomputations return the requested count.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	/**
	 * Weak so the manager does not keep a detached view alive; it stays empty until
	 * onAttachedToWindow.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spans)
	{
		super(context, spans);
	}

	/**
	 * Returns the count unchanged when no view is attached, when the view has zero width, or when
	 * DisplayUtils.adaptsColumns is false.
	 */
	protected final int computeSpanCount(int spans)
	{
		RecyclerView recyclerView = this.recyclerRef.get();
		if (recyclerView == null)
		{
			return spans;
		}

		int width = recyclerView.getWidth();
		if (width == 0)
		{
			final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));

			return spans;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.adaptsColumns(context))
		{
			int newSpanCount = spans;

			// Try up to nine span counts and keep the one whose column width is closest to the screen-based column width
			int maxSpanCount = spans + 9;
			int minDiff = Integer.MAX_VALUE;
			int prevDiff = Integer.MAX_VALUE;
			int screenWidth = DisplayUtils.getScreenWidth(context);
			int columnWidth = screenWidth / spans;
			// Example: spans 2, screen 1080 and view 1600 give a target of 540; 2 columns give 800
			// (diff 260), 3 give 533 (diff 7), 4 give 400 (diff 140, rising), so the loop stops
			// and keeps 3.
			for (int spanCount = spans; spanCount < maxSpanCount; spanCount++)
			{
				int spanWidth = width / spanCount;
				int diff = Math.abs(spanWidth - columnWidth);
				if (diff < minDiff)
				{
					minDiff = diff;
					newSpanCount = spanCount;
				}
				else if (diff > prevDiff)
				{
					break;
				}

				prevDiff = diff;
			}

			spans = newSpanCount;
		}

		return spans;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		recyclerRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spans)
	{
		super.setSpanCount(spans);

		// Kept so later recomputations start from the count asked for, not from an adapted one.
		spanCount = spans;
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout()
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Goes through super.setSpanCount so the requested count in spanCount is not replaced
			// by the adapted one.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
