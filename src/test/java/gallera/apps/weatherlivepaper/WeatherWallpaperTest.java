/*
 * Robolectric tests that start WeatherWallpaper as a service, create its CubeEngine and check what
 * it fetches, shows and queues. One WeatherServer serves the whole class and records each
 * request's query, which lastQuery() drains. Preferences written to the "weather_settings" file
 * reach the running engine, and AsyncTask work runs inline, so a fetch is applied before the call
 * that triggered it returns. hour() shifts the default time zone to choose day or night and is
 * undone after each test. Robolectric shadows replace the geocoder, and in one test a location
 * manager that refuses permission.
 */
package gallera.apps.weatherlivepaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.file.Path;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import stubs.WeatherServer;

/** The wallpaper as Android starts it, fetching from the stand-in server (stubs/hosts points the app's host at it). */
@RunWith(RobolectricTestRunner.class)
public class WeatherWallpaperTest {

	/**
	 * Static because startServer builds it once for all tests; its recorded queries carry over
	 * between tests unless they are cleared.
	 */
	private static WeatherServer server;
	/**
	 * Read when JUnit builds the instance, before the test can call hour(), so restoreZone puts
	 * back the zone the test began with.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Set by start(). The assertions read the service's fields directly.
	 */
	private WeatherWallpaper wallpaper;

	/** The Geocoder the host hands the app: here it answers {@link #addresses}. */
	@Implements(Geocoder.class)
	public static class ListGeocoder {
		/**
		 * Static so a test can swap the answer between fixes; the same list is returned whatever
		 * the coordinates or maxResults.
		 */
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	/** A LocationManager whose permission the user has not granted. */
	@Implements(LocationManager.class)
	public static class DeniedLocationManager {
		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			// Throwing here makes the engine's request for fixes fail the way it does when
			// permission is missing.
			throw new SecurityException("location permission not granted");
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 80 is the default HTTP port, which a URL naming no port uses.
		server = new WeatherServer(80, Path.of("stubs/cities.csv"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void runTasksInline() {
		// Each fetch finishes before execute() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The server outlives each test, so every test starts with an empty query log.
		server.queries.clear();
	}

	@After
	public void restoreZone() {
		// hour() changes the JVM-wide default zone, so it must be reset or later tests would see a
		// shifted clock.
		TimeZone.setDefault(zone);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("weather_settings", Context.MODE_PRIVATE);
	}

	private static void typedPlace(String place, boolean metric) {
		// Turning mylocation off makes the engine use the typed place; all three keys go in one
		// commit.
		prefs().edit().putBoolean("mylocation", false).putString("location", place).putBoolean("metric", metric).commit();
	}

	private WeatherWallpaper.CubeEngine start() {
		// setupService creates the service and runs its onCreate, and the engine is then made the
		// way the wallpaper host makes it.
		wallpaper = Robolectric.setupService(WeatherWallpaper.class);
		return (WeatherWallpaper.CubeEngine) wallpaper.onCreateEngine();
	}

	private void assertWeather(String temp, String min, String max, String condition) {
		assertEquals(temp, wallpaper.temp);
		assertEquals(min, wallpaper.minTemp);
		assertEquals(max, wallpaper.maxTemp);
		assertEquals(condition, wallpaper.condition);
	}

	/** Makes new Date().getHours() give this hour. */
	private static void hour(int hour) {
		int utc = new Date().toInstant().atZone(java.time.ZoneOffset.UTC).getHour();
		// Example: with the UTC hour at 10, hour(12) sets "GMT+02:00"; with the UTC hour at 20,
		// hour(6) sets "GMT-14:00". Either way the local hour comes out as the one asked for.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+03d:00", hour - utc)));
	}

	/** The query of the newest request, with the queue emptied; null when none came. */
	private static String lastQuery() {
		String last = null;
		// Polls until the queue is empty and keeps the last query, so the next call sees only
		// newer requests.
		for (String query; (query = server.queries.poll()) != null;)
			last = query;
		return last;
	}

	private static long nextFrameIn() {
		Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		// Robolectric reports a zero time when the main looper has nothing queued, which maps to
		// -1. Otherwise the result is the delay from now in milliseconds.
		return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
	}

	private static Canvas screen() {
		// A new canvas each time, so its shadow's text history holds only this test's draws.
		return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
	}

	private static int resId(Bitmap bitmap) {
		// Robolectric remembers which resource a bitmap was decoded from, so backgrounds are
		// compared by drawable id.
		return shadowOf(bitmap).getCreatedFromResId();
	}

	@Test
	public void engineStartsFetchesAndQueuesFramesOnlyWhileVisible() {
		typedPlace("London", true);
		WeatherWallpaper.CubeEngine engine = start();
		assertEquals(R.drawable.default_01, resId(wallpaper.backgroundBitmap));
		// start() alone sends the first request, for the typed place.
		assertTrue(lastQuery().startsWith("q=London&"));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs what start() posted, so the checks below see only frames queued by visibility.
		looper.idle();

		engine.onVisibilityChanged(true);
		// Becoming visible queues the next frame 40 ms ahead.
		assertEquals(40, nextFrameIn());
		// The host lets the engine lock its surface; the queued frame then draws through drawCube.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// Runs that frame, which queues the next one 40 ms later, so frames keep coming while the
		// wallpaper is visible.
		looper.idleFor(Duration.ofMillis(40));
		// One frame at the default speed leaves the condition at 99, two more than the 97 that one
		// frame at speed 3 gives in drawCubeScrollsByScrollSpeedAndWraps.
		assertEquals(99, wallpaper.scrollConditionX, 0.001);
		assertEquals(40, nextFrameIn());

		engine.onVisibilityChanged(false);
		// Hiding the wallpaper removes the queued frame.
		assertEquals(-1, nextFrameIn());
		engine.onVisibilityChanged(true);
		// It is visible again, but with the surface gone drawFrame queues nothing.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.drawFrame();
		assertEquals(-1, nextFrameIn());
		engine.onVisibilityChanged(true);
		// Destroying an engine that is visible leaves no frame queued.
		engine.onDestroy();
		assertEquals(-1, nextFrameIn());
	}

	@Test
	public void typedPlaceShowsWeatherInChosenUnits() {
		typedPlace("Cairo", true);
		start();
		// metric=true sends units=metric, and the Celsius answer is shown rounded, with the unit
		// sign and the Min./Max. prefixes.
		assertTrue(lastQuery().contains("units=metric"));
		assertWeather("30 \u00B0C", "Min. 28 \u00B0C", "Max. 34 \u00B0C", "clear sky");

		// This commit alone makes the running engine fetch again in imperial units, and with the
		// inline executor the answer is shown before the next line.
		prefs().edit().putBoolean("metric", false).commit();
		assertTrue(lastQuery().contains("units=imperial"));
		assertWeather("86 \u00B0F", "Min. 83 \u00B0F", "Max. 93 \u00B0F", "clear sky");
	}

	@Test
	public void noLocationSendsNothingAndUnknownCityKeepsShownWeather() {
		// The lower-case placeholder place sends no request, and every shown field stays "??".
		typedPlace("no location set", true);
		start();
		assertTrue(server.queries.isEmpty());
		assertWeather("??", "??", "??", "??");

		// London is fetched and shown first. The server answers Atlantis with a 404, and the
		// wallpaper keeps showing London's 15 °C and broken clouds.
		typedPlace("London", true);
		typedPlace("Atlantis", true);
		assertTrue(lastQuery().startsWith("q=Atlantis&"));
		assertWeather("15 \u00B0C", "Min. 13 \u00B0C", "Max. 17 \u00B0C", "broken clouds");
	}

	@Test
	@Config(shadows = ListGeocoder.class)
	public void deviceLocationIsGeocodedThenFetched() {
		// mylocation stays unset, so the engine follows the device location.
		prefs().edit().putBoolean("metric", true).commit();
		WeatherWallpaper.CubeEngine engine = start();
		assertEquals("No Location Set", wallpaper.location);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Strandkaien 2");
		address.setAddressLine(1, "Bergen, Norway");
		address.setLocality("Bergen");
		ListGeocoder.addresses = Arrays.asList(address);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.39);
		fix.setLongitude(5.32);
		// Robolectric hands the fix to the engine's listener, and idling runs whatever the
		// listener posted.
		shadowOf(wallpaper.locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bergen", wallpaper.location);
		assertEquals("Bergen, Norway", wallpaper.fine_location);
		assertTrue(lastQuery().startsWith("q=Bergen,%20Norway&"));
		assertWeather("10 \u00B0C", "Min. 9 \u00B0C", "Max. 12 \u00B0C", "light rain");

		ListGeocoder.addresses = new ArrayList<>();
		// When no address matches the fix, the old place stays and nothing is fetched.
		engine.updateWithNewLocation(fix);
		assertEquals("Bergen", wallpaper.location);
		assertTrue(server.queries.isEmpty());
		// A null fix clears the place.
		engine.updateWithNewLocation(null);
		assertEquals("No Location Set", wallpaper.location);

		Address rural = new Address(Locale.US);
		rural.setAddressLine(1, "Bergen, Norway");
		ListGeocoder.addresses = Arrays.asList(rural);
		// An address with no locality also leaves "No Location Set", and drawCube must still draw
		// in that state.
		engine.updateWithNewLocation(fix);
		assertEquals("No Location Set", wallpaper.location);
		engine.drawCube(screen());

		// A destroyed engine takes no more fixes and no more settings.
		ListGeocoder.addresses = Arrays.asList(address);
		engine.onDestroy();
		shadowOf(wallpaper.locationManager).simulateLocation(fix);
		prefs().edit().putBoolean("metric", false).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// Bergen would be set again if the fix still arrived, and useMetric still being true shows
		// that the metric=false commit was ignored.
		assertEquals("No Location Set", wallpaper.location);
		assertTrue(wallpaper.useMetric);
	}

	@Test
	@Config(shadows = DeniedLocationManager.class)
	public void deniedLocationPermissionStillStartsEngine() {
		// Stored before start, so the engine must read it during the same start whose location
		// request throws.
		prefs().edit().putInt("scrollspeed", 2).commit();
		start();
		assertEquals("No Location Set", wallpaper.location);
		assertEquals(2, wallpaper.scrollSpeed);
	}

	@Test
	public void fetchFadesToConditionBackgroundAndBack() {
		// Noon puts the background in the day set.
		hour(12);
		typedPlace("London", true);
		WeatherWallpaper.CubeEngine engine = start();
		// The fetch made by start() has already begun a fade.
		assertTrue(wallpaper.isTransitioning);
		Canvas canvas = screen();
		// 51 frames take the paint's alpha down to 0, where the background is swapped for a cloud
		// image. 51 more frames bring the alpha back to 255 and end the fade.
		for (int frame = 0; frame < 51; frame++)
			engine.drawCube(canvas);
		assertEquals(0, wallpaper.mBackgroundPaint.getAlpha());
		assertTrue(Arrays.asList(R.drawable.cloud_01, R.drawable.cloud_02).contains(resId(wallpaper.backgroundBitmap)));
		for (int frame = 0; frame < 51; frame++)
			engine.drawCube(canvas);
		assertEquals(255, wallpaper.mBackgroundPaint.getAlpha());
		assertFalse(wallpaper.isTransitioning);
	}

	@Test
	public void backgroundFollowsConditionAndTimeOfDay() {
		WeatherWallpaper.CubeEngine engine = start();
		List<Integer> cloudNight = Arrays.asList(R.drawable.cloud_night_01, R.drawable.cloud_night_02);
		Object[][] rules = {
				// condition, day images, night images
				{"overcast clouds", Arrays.asList(R.drawable.cloud_01, R.drawable.cloud_02), cloudNight},
				{"light rain", Arrays.asList(R.drawable.rain_01, R.drawable.rain_02), cloudNight},
				{"Showers", Arrays.asList(R.drawable.showers_01, R.drawable.showers_02), cloudNight},
				{"Sunny", Arrays.asList(R.drawable.sunny_01, R.drawable.sunny_02),
						Arrays.asList(R.drawable.sunny_01, R.drawable.sunny_02)},
				{"clear sky", Arrays.asList(R.drawable.default_01), Arrays.asList(R.drawable.clear_01, R.drawable.clear_02)},
				{"light snow", Arrays.asList(R.drawable.snow_01, R.drawable.snow_02),
						Arrays.asList(R.drawable.snow_night_01, R.drawable.snow_night_02)},
				{"mist", Arrays.asList(R.drawable.default_01), Arrays.asList(R.drawable.clear_01)}};
		for (Object[] rule : rules) {
			wallpaper.condition = (String) rule[0];
			// 7 and 19 are the first and last hours treated as day; 20 and 6 are the nearest night
			// hours on either side.
			for (int h : new int[] {7, 19, 20, 6}) {
				hour(h);
				// Column 1 holds the day images and column 2 the night ones.
				List<?> expected = (List<?>) rule[h == 7 || h == 19 ? 1 : 2];
				// createTempBitmap may pick either of two images, so the check is for membership;
				// the message names the condition and hour that failed.
				assertTrue(rule[0] + " at " + h, expected.contains(resId(engine.createTempBitmap())));
			}
		}
	}

	@Test
	public void drawCubeScrollsByScrollSpeedAndWraps() {
		// Speed 3 is read when the engine starts.
		prefs().edit().putInt("scrollspeed", 3).commit();
		WeatherWallpaper.CubeEngine engine = start();
		Canvas canvas = screen();
		engine.drawCube(canvas);
		assertEquals(97, wallpaper.scrollConditionX, 0.001);
		assertEquals(298.89, wallpaper.scrollCurrentTempX, 0.001);
		assertEquals(248.5, wallpaper.scrollMaxTempX, 0.001);
		assertEquals(63.6, wallpaper.scrollTimeX, 0.001);
		assertEquals(23, wallpaper.scrollLocationX, 0.001);
		assertEquals(81.5, wallpaper.scrollMinTempX, 0.001);
		assertEquals(-1.5, wallpaper.scrollBackgroundX, 0.001);
		// near the end the background slows down
		engine.drawCube(canvas);
		assertEquals(-2.4, wallpaper.scrollBackgroundX, 0.001);

		// Set just inside the edges, so the next frame wraps them around: the condition comes back
		// at 700 and the location at -300.
		wallpaper.scrollConditionX = -699;
		wallpaper.scrollLocationX = 699;
		wallpaper.scrollBackgroundX = -599;
		engine.drawCube(canvas);
		assertEquals(700, wallpaper.scrollConditionX, 0.001);
		assertEquals(-300, wallpaper.scrollLocationX, 0.001);
		// past -(1200 / 2) the background turns back
		engine.drawCube(canvas);
		assertEquals(-601.4, wallpaper.scrollBackgroundX, 0.001);
		engine.drawCube(canvas);
		assertEquals(-599.9, wallpaper.scrollBackgroundX, 0.001);
	}

	@Test
	public void clockIsDrawnOnlyWithShowTime() throws Exception {
		WeatherWallpaper.CubeEngine engine = start();
		Canvas canvas = screen();
		engine.drawCube(canvas);
		// One frame without the clock makes five text draws.
		assertEquals(5, shadowOf(canvas).getTextHistoryCount());

		prefs().edit().putBoolean("showtime", true).commit();
		engine.drawCube(canvas);
		// The canvas keeps its history, so 11 means this frame drew six texts: the five and the
		// clock, which is event 10.
		assertEquals(11, shadowOf(canvas).getTextHistoryCount());
		String clock = shadowOf(canvas).getDrawnTextEvent(10).text;
		// Parsed with the default date-time format, so the clock must be drawn in that format. The
		// 5 s allows for the time since drawing.
		Date drawn = DateFormat.getDateTimeInstance().parse(clock);
		assertTrue(Math.abs(new Date().getTime() - drawn.getTime()) < 5000);
	}

	@Test
	public void drawFrameRefetchesWhenIntervalElapsed() {
		typedPlace("Oslo", true);
		WeatherWallpaper.CubeEngine engine = start();
		// Under the default interval, currentTime holds the minute of the last fetch.
		int minute = new Date().getMinutes();
		// Drops the request made at start.
		lastQuery();
		// A different minute, for example 17 stored at minute 16, makes drawFrame fetch and store
		// the current minute.
		wallpaper.currentTime = (minute + 1) % 60;
		engine.drawFrame();
		assertTrue(lastQuery().startsWith("q=Oslo&"));
		assertEquals(minute, wallpaper.currentTime);
		// The minute now matches, so there is no fetch.
		engine.drawFrame();
		assertNull(lastQuery());

		prefs().edit().putString("interval", "10").commit();
		lastQuery();
		// minute+50 mod 60 is ten minutes back, for example 15 at minute 25. That is not yet
		// enough for the 10-minute interval.
		wallpaper.currentTime = (minute + 50) % 60;
		engine.drawFrame();
		assertNull(lastQuery());
		// Eleven minutes back is enough, so drawFrame fetches.
		wallpaper.currentTime = (minute + 49) % 60;
		engine.drawFrame();
		assertTrue(lastQuery().startsWith("q=Oslo&"));

		prefs().edit().putString("interval", "60").commit();
		lastQuery();
		// With interval 60, currentTime is compared as an hour: the same hour fetches nothing and
		// the next hour fetches.
		wallpaper.currentTime = new Date().getHours();
		engine.drawFrame();
		assertNull(lastQuery());
		wallpaper.currentTime = (wallpaper.currentTime + 1) % 24;
		engine.drawFrame();
		assertTrue(lastQuery().startsWith("q=Oslo&"));
	}

	@Test
	public void settingsChangeReachesRunningEngine() {
		start();
		// -1 matches no minute, so the check below shows that the settings change stored the
		// current minute through a new fetch.
		wallpaper.currentTime = -1;
		prefs().edit().putInt("scrollspeed", 4).putBoolean("showtime", true).commit();
		// Every commit reaches the running engine: speed, showtime, unit and place. The Reykjavik
		// fetch answers mist.
		typedPlace("Reykjavik", true);
		assertEquals(4, wallpaper.scrollSpeed);
		assertTrue(wallpaper.showTime);
		assertTrue(wallpaper.useMetric);
		assertFalse(wallpaper.useMyLocation);
		assertEquals(new Date().getMinutes(), wallpaper.currentTime);
		assertTrue(lastQuery().startsWith("q=Reykjavik&"));
		assertEquals("mist", wallpaper.condition);
	}
}
