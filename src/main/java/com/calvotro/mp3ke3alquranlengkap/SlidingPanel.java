/*
 * A LinearLayout that can fade itself out and then hide. The constructor reads a duration from the
 * layout attributes, loads the fade animation with that duration and attaches a listener. fadeOut
 * starts the animation once, and when it ends the listener sets the panel GONE. The hidden flag is
 * kept in step by the overridden setVisibility. Visibility is saved into a SavedState parcel and
 * reapplied on restore, so a faded panel stays gone after the view is recreated.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;
	/**
	 * True once a fade has started or whenever visibility is not VISIBLE, so a fade is never
	 * restarted on a panel that is fading or hidden.
	 */
	private boolean hidden = false;
	
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		// 300 is used when the attribute is absent, matching the field default.
		this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);				
						
		// The TypedArray must be recycled once its values are read.
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		// animationListener is a field initializer, and those run after super() returns and before
		// this body, so it is already assigned here.
		fadeAnimation.setAnimationListener(animationListener);
	}
	
	/**
	 * Fades the panel out over its duration; animationListener then sets it GONE.
	 */
	public final void fadeOut() {
		
		// A second call while fading or already hidden does nothing.
		if(!hidden) {
			
			hidden = true;
			startAnimation(fadeAnimation);
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		
		SavedState savedState = new SavedState(super.onSaveInstanceState());
		savedState.visibility = getVisibility();
		return savedState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		
		// Goes through the override, so hidden is recomputed from the restored value.
		setVisibility(savedState.visibility);
	}
	
	@Override
	public void setVisibility(int visibility) {
		
		super.setVisibility(visibility);
		
		// A panel shown again can fade out again.
		hidden = (visibility != VISIBLE);
	}
	
	// Animation listener to gone the sliding panel after it has faded out
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		public final void onAnimationEnd(Animation a) { 
				
			// Uses the override so hidden stays true after the fade ends.
			setVisibility(GONE);
		}

		public final void onAnimationRepeat(Animation a) {}

		public final void onAnimationStart(Animation a) { }
	};
	
	static class SavedState extends View.BaseSavedState {

	    int visibility;

	    SavedState(Parcelable superState) {
	        super(superState);
	    }

	    /**
	     * Constructor called from {@link #CREATOR}
	     */
	    private SavedState(Parcel in) {
	        super(in);
	        
	        // Reads must follow the order of writeToParcel: superclass state first, then the
	        // visibility int.
	        visibility = in.readInt();
	    }

	    @Override
	    public void writeToParcel(Parcel out, int flags) {
	        super.writeToParcel(out, flags);
	        
	        out.writeInt(visibility);
	    }

	    public static final Parcelable.Creator<SavedState> CREATOR
	    = new Parcelable.Creator<SavedState>() {
	        public SavedState createFromParcel(Parcel in) {
	        	
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) {
	        	
	            return new SavedState[size];
	        }
	    };		
	}
}
