/*
 * Shows a dialog with a label, a large number and a seek bar for picking a scroll speed from 0 to
 * mMax. The value is kept under the int key "scrollspeed" in the private "weather_settings"
 * preferences. The constructor and onSetInitialValue load it, onCreateDialogView builds the views,
 * and onProgressChanged writes every change back at once. Both touch callbacks raise a progress
 * below 1 to 1.
 */
package gallera.apps.weatherlivepaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ScrollSpeedSeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	private SharedPreferences mPrefs;

	private String scrollSpeedString = "Scroll Speed";
	private SeekBar mScrollSpeedSeekBar;
	private TextView mScrollSpeedText;
	private TextView mScrollSpeedValueText;

	private Context mContext;
	/**
	 * Upper bound of the seek bar; the lower bound is the SeekBar default of 0.
	 */
	private int mMax = 10;
	private int mScrollSpeedValue = 0;

	public ScrollSpeedSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mPrefs = mContext.getSharedPreferences("weather_settings",
				android.content.Context.MODE_PRIVATE);

		// Falls back to 1 when the key has never been written.
		mScrollSpeedValue = mPrefs.getInt("scrollspeed", 1);
	}

	@Override
	protected View onCreateDialogView() {
		ScrollView scrollview = new ScrollView(mContext);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		mScrollSpeedText = new TextView(mContext);

		mScrollSpeedText.setText(scrollSpeedString);
		mScrollSpeedValueText = new TextView(mContext);

		mScrollSpeedValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mScrollSpeedValueText.setTextSize(32);

		mScrollSpeedValueText.setText(String.valueOf(mScrollSpeedValue));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mScrollSpeedSeekBar = new SeekBar(mContext);

		mScrollSpeedSeekBar.setOnSeekBarChangeListener(this);

		layout.addView(mScrollSpeedText);
		layout.addView(mScrollSpeedValueText, params);

		layout.addView(mScrollSpeedSeekBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The max is set before the progress because SeekBar clamps progress to its current max,
		// so a stored 15 would show as 10.
		mScrollSpeedSeekBar.setMax(mMax);
		mScrollSpeedSeekBar.setProgress(mScrollSpeedValue);
		scrollview.addView(layout);
		return scrollview;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// Re-applies the cached value each time the dialog is shown, since onSetInitialValue may
		// have reloaded it.
		mScrollSpeedSeekBar.setMax(mMax);
		mScrollSpeedSeekBar.setProgress(mScrollSpeedValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		mPrefs = mContext.getSharedPreferences("weather_settings",
				android.content.Context.MODE_PRIVATE);

		mScrollSpeedValue = mPrefs.getInt("scrollspeed", 1);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		if (seek.equals(mScrollSpeedSeekBar)) {
			mScrollSpeedValueText.setText(String.valueOf(value));

			// The value is also committed synchronously under "scrollspeed" below, in addition to
			// this key.
			if (shouldPersist())
				persistInt(value);

			callChangeListener(value);

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("scrollspeed", value);
			editor.commit();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		// Setting progress here fires onProgressChanged, so starting a drag at 0 stores 1. A drag
		// ending at 0 stores 0 and is then raised to 1 in onStopTrackingTouch.
		if (seek.getProgress() < 1)
			seek.setProgress(1);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		if (seek.getProgress() < 1)
			seek.setProgress(1);

	}
}
