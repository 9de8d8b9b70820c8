/*
 * Shows the preference screen from R.xml.weather_settings, stored in the "weather_settings" file.
 * There the "mylocation" checkbox decides whether the "location" entry can be edited. onCreate
 * sets the first state, and onSharedPreferenceChanged repeats the check after each change.
 */
package gallera.apps.weatherlivepaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

public class WeatherSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private CheckBoxPreference mCheckBoxPreference;
	private EditTextPreference locationEditText;
	private final String preference_location = "location";
	private final String KEY_MY_LOCATION_PREFERENCE = "mylocation";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must come before addPreferencesFromResource so the inflated preferences use the same
		// file as ScrollSpeedSeekBarPreference.
		getPreferenceManager().setSharedPreferencesName("weather_settings");
		addPreferencesFromResource(R.xml.weather_settings);

		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		mCheckBoxPreference = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(KEY_MY_LOCATION_PREFERENCE);

		locationEditText = (EditTextPreference) getPreferenceScreen()
				.findPreference(preference_location);

		// When the box is checked, the entry keeps its XML-declared state. Otherwise it is enabled
		// and filled with the saved location, or "No Location Set".
		if (!mCheckBoxPreference.isChecked()) {

			locationEditText.setEnabled(true);
			String mCityTile = getPreferenceManager().getSharedPreferences()
					.getString(preference_location, "No Location Set");
			locationEditText.setText(mCityTile);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Runs for any changed key, including "location" itself.
		if (mCheckBoxPreference.isChecked()) {
			locationEditText.setEnabled(false);
		} else {

			locationEditText.setEnabled(true);
			String mCityTile = getPreferenceManager().getSharedPreferences()
					.getString(preference_location, "No Location Set");
			locationEditText.setText(mCityTile);
			sharedPreferences.edit().putString(preference_location,
					locationEditText.getText().toString());

		}
	}
}
