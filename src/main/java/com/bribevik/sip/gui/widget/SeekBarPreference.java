/*
 * Dialog preference that holds a whole number as a string and edits it with a seek-bar dialog. A
 * settings fragment passes its dialog requests to handleDisplayDialog, which opens
 * SeekBarDialogFragment. That fragment starts the bar at the stored value and shows the number
 * above it. On OK it passes the new number to the change listener and then to setValue, which
 * stores the value and redraws the preference.
 */
package com.bribevik.sip.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A preference whose whole-number value is picked with a seek bar in a dialog. The value is kept as
 * a string, as the app stores its numeric settings; the range is 0 to android:max (100 if unset).
 */
public class SeekBarPreference extends DialogPreference
{
	/**
	 * Checking for a fragment under this tag keeps a second dialog from opening while one is
	 * already shown.
	 */
	private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";

	private final int max;
	private String value;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Read from the android namespace without a styled array. The value is 100 when the
		// attribute is missing or there are no attributes at all.
		max = attrs == null ? 100 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	public final int getMax()
	{
		return max;
	}

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String value)
	{
		this.value = value;
		// Stores the string first and then tells the list to redraw this preference.
		persistString(value);
		notifyChanged();
	}

	/** The stored value as a number within the range; 0 when unset or not a number. */
	final int getProgress()
	{
		try
		{
			// Clamped to 0..max: with max 100, "150" gives 100 and "-5" gives 0. A null or
			// non-numeric value makes parseInt throw, which yields 0.
			return Math.max(0, Math.min(max, Integer.parseInt(value)));
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The XML default is kept as a string, matching how the value is stored.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue)
	{
		// Uses the stored string when there is one and the XML default otherwise, then writes it
		// back through setValue.
		setValue(getPersistedString((String) defaultValue));
	}

	/**
	 * Shows the seek-bar dialog when the preference is one of these; returns false for any other
	 * preference, which the fragment then handles itself.
	 */
	public static boolean handleDisplayDialog(PreferenceFragmentCompat fragment, Preference preference)
	{
		if (!(preference instanceof SeekBarPreference))
		{
			return false;
		}
		if (fragment.getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) == null)
		{
			DialogFragment dialog = SeekBarDialogFragment.newInstance(preference.getKey());
			// The dialog fragment finds its preference through this target fragment and the key
			// argument, so both must be set before the dialog is shown.
			dialog.setTargetFragment(fragment, 0);
			dialog.show(fragment.getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
		}
		return true;
	}

	public static class SeekBarDialogFragment extends PreferenceDialogFragmentCompat
	{
		private SeekBar seekBar;

		static SeekBarDialogFragment newInstance(String key)
		{
			SeekBarDialogFragment fragment = new SeekBarDialogFragment();
			Bundle arguments = new Bundle(1);
			arguments.putString(ARG_KEY, key);
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		protected View onCreateDialogView(Context context)
		{
			SeekBarPreference preference = (SeekBarPreference) getPreference();
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// 16 dp converted to pixels: at density 2 the padding is 32 px.
			int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
			layout.setPadding(padding, padding, padding, padding);

			final TextView valueText = new TextView(context);
			valueText.setGravity(Gravity.CENTER_HORIZONTAL);
			seekBar = new SeekBar(context);
			seekBar.setMax(preference.getMax());
			// Set after setMax, because the bar clamps progress to its current maximum, which is
			// 100 by default.
			seekBar.setProgress(preference.getProgress());
			valueText.setText(String.valueOf(seekBar.getProgress()));
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Keeps the number shown in step with the bar while it is dragged.
					valueText.setText(String.valueOf(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			layout.addView(valueText);
			layout.addView(seekBar);
			return layout;
		}

		@Override
		public void onDialogClosed(boolean positiveResult)
		{
			// seekBar is null if the dialog view was never built. On cancel nothing is stored.
			if (positiveResult && seekBar != null)
			{
				SeekBarPreference preference = (SeekBarPreference) getPreference();
				String newValue = String.valueOf(seekBar.getProgress());
				// A change listener that returns false vetoes the new value and leaves the stored
				// one untouched.
				if (preference.callChangeListener(newValue))
				{
					preference.setValue(newValue);
				}
			}
		}
	}
}
