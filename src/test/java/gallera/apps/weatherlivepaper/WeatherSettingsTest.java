/*
 * Robolectric tests of the WeatherSettings activity, checked against the "weather_settings" shared
 * file that prefs() opens. Each test writes its stored values before open() builds a fresh
 * activity, because the screen shows what is stored when it is built. The scroll-speed dialog is
 * driven through its SeekBar, which seekBarIn finds by walking the dialog's views.
 */
package gallera.apps.weatherlivepaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen as the wallpaper picker opens it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("weather_settings", Context.MODE_PRIVATE);
	}

	private static WeatherSettings open() {
		return Robolectric.buildActivity(WeatherSettings.class).setup().get();
	}

	/**
	 * A depth-first search that returns the first SeekBar under the view, or null when there is
	 * none.
	 */
	private static SeekBar seekBarIn(View view) {
		if (view instanceof SeekBar)
			return (SeekBar) view;
		// For a view that is not a ViewGroup the loop condition fails at once, so leaf views end
		// the recursion.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SeekBar found = seekBarIn(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void sixPreferencesOnWeatherSettingsWithLocationFollowingMyLocation() {
		WeatherSettings settings = open();
		assertEquals("weather_settings", settings.getPreferenceManager().getSharedPreferencesName());
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The preferences must appear on the screen in exactly this order, not just exist.
		String[] keys = {"interval", "showtime", "mylocation", "location", "metric", "scrollspeed"};
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], screen.getPreference(i).getKey());
		EditTextPreference location = (EditTextPreference) screen.findPreference("location");
		CheckBoxPreference myLocation = (CheckBoxPreference) screen.findPreference("mylocation");
		// On an empty preferences file the typed location starts disabled, and the lines below
		// show it following the checkbox both ways.
		assertFalse(location.isEnabled());

		myLocation.setChecked(false);
		assertTrue(location.isEnabled());
		// "No Location Set" is the text shown when no place has been typed.
		assertEquals("No Location Set", location.getText());
		myLocation.setChecked(true);
		assertFalse(location.isEnabled());
	}

	@Test
	public void storedPlaceShownWhenMyLocationOff() {
		prefs().edit().putBoolean("mylocation", false).putString("location", "Oslo").commit();
		EditTextPreference location = (EditTextPreference) open().getPreferenceScreen().findPreference("location");
		assertTrue(location.isEnabled());
		assertEquals("Oslo", location.getText());
	}

	@Test
	public void scrollSpeedDialogStoresEachMoveAndNeverEndsBelowOne() {
		PreferenceScreen screen = open().getPreferenceScreen();
		ScrollSpeedSeekBarPreference speed = (ScrollSpeedSeekBarPreference) screen.findPreference("scrollspeed");
		// Position 5 is the sixth item, scrollspeed, so this click opens its dialog.
		screen.onItemClick(null, null, 5, 0);
		SeekBar seekBar = seekBarIn(speed.getDialog().getWindow().getDecorView());
		assertEquals(10, seekBar.getMax());
		// With nothing stored, the bar reaches up to 10 and starts at 1.
		assertEquals(1, seekBar.getProgress());

		// Each move is stored at once, with no touch ended first.
		seekBar.setProgress(4);
		assertEquals(4, prefs().getInt("scrollspeed", -1));
		seekBar.setProgress(0);
		// A touch that ends at 0 stores 1, so the stored speed never ends below one.
		speed.onStopTrackingTouch(seekBar);
		assertEquals(1, prefs().getInt("scrollspeed", -1));
	}
}
