/*
 * Shows a checkbox preference whose title can wrap onto several lines. Each constructor only
 * passes its arguments to CheckBoxPreference, and the one added step runs after the normal
 * binding.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder)
	{
		super.onBindViewHolder(preferenceViewHolder);

		TextView title = (TextView)preferenceViewHolder.findViewById(android.R.id.title);
		// The lookup can return null when the bound layout has no view with the platform title id,
		// and then the title is left as bound.
		if (title != null)
		{
			title.setSingleLine(false);
		}
	}
}
