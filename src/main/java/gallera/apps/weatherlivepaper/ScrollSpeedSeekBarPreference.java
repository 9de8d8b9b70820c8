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

/**
 * Dialog with a seek bar from 0 to 10 for scroll speed. The value lives under "scrollspeed" in the
 * "weather_settings" file and defaults to 1 when nothing is stored.
 */
public class ScrollSpeedSeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	private SharedPreferences mPrefs;

	private String pulseRateString = "Scroll Speed";
	private SeekBar mPulseRateSeekBar;
	private TextView mPulseRateText;
	private TextView mPulseRateValueText;

	private Context mContext;
	private int mMax = 10;
	private int mPulseRateValue = 0;

	public ScrollSpeedSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mPrefs = mContext.getSharedPreferences("weather_settings",
				android.content.Context.MODE_PRIVATE);

		mPulseRateValue = mPrefs.getInt("scrollspeed", 1);
	}

	@Override
	protected View onCreateDialogView() {
		ScrollView scrollview = new ScrollView(mContext);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		mPulseRateText = new TextView(mContext);

		mPulseRateText.setText(pulseRateString);
		mPulseRateValueText = new TextView(mContext);

		mPulseRateValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mPulseRateValueText.setTextSize(32);

		mPulseRateValueText.setText(String.valueOf(mPulseRateValue));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mPulseRateSeekBar = new SeekBar(mContext);

		mPulseRateSeekBar.setOnSeekBarChangeListener(this);

		layout.addView(mPulseRateText);
		layout.addView(mPulseRateValueText, params);

		layout.addView(mPulseRateSeekBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Max is set before progress so the stored value is clamped to the 0–10 range rather than
		// to the seek bar's default range.
		mPulseRateSeekBar.setMax(mMax);
		mPulseRateSeekBar.setProgress(mPulseRateValue);
		scrollview.addView(layout);
		return scrollview;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		mPulseRateSeekBar.setMax(mMax);
		// Re-applied on every bind so the dialog reopens at the last saved value.
		mPulseRateSeekBar.setProgress(mPulseRateValue);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		mPrefs = mContext.getSharedPreferences("weather_settings",
				android.content.Context.MODE_PRIVATE);

		// Ignores restore and defaultValue and always reloads from the "weather_settings" file.
		mPulseRateValue = mPrefs.getInt("scrollspeed", 1);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		if (seek.equals(mPulseRateSeekBar)) {
			String t = String.valueOf(value);
			mPulseRateValueText.setText(t);

			// Every move is written at once, both under the preference's own key and directly
			// under "scrollspeed", which is the key the constructor reads.
			if (shouldPersist())
				persistInt(value);

			callChangeListener(new Integer(value));

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt("scrollspeed", value);
			editor.commit();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
		// Resetting to 1 at the start and end of a drag goes through onProgressChanged, so a
		// finished drag stores at least 1.
		if (seek.getProgress() < 1)
			seek.setProgress(1);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		if (seek.getProgress() < 1)
			seek.setProgress(1);

	}
}
