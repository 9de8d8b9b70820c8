/*
 * Runs an Android live wallpaper that draws a weather background bitmap with drifting lines of
 * text for temperature, min/max, place name, condition and an optional clock. The outer service's
 * public fields hold the shared state: the engine draws from them and hands the service to each
 * WeatherAsyncTask it starts. Settings come from a private SharedPreferences file and are
 * reapplied whenever one changes. A place name comes either from a saved preference or from
 * reverse-geocoding GPS or network fixes. drawFrame reposts itself through a Handler every
 * lapseTime milliseconds while visible, and on each frame it checks whether the chosen refresh
 * interval has passed before drawing.
 */
package gallera.apps.weatherlivepaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class WeatherWallpaper extends WallpaperService {

    /**
     * Set on each onCreateEngine call, so it refers only to the most recently created engine.
     */
    public CubeEngine cubeEngine;

    /**
     * Name of the private preferences file the engine reads; the constants below are the keys
     * inside it.
     */
    public static final String SHARED_PREFS_NAME = "weather_settings";
    public static final String PREFERENCE_METRIC_VALUE = "metric";
    public static final String PREFERENCE_LOCATION_VALUE = "location";
    public static final String PREFERENCE_MY_LOCATION_VALUE = "mylocation";
    /**
     * Key for the refresh interval, stored as a string. drawFrame recognises "1" (minute changed),
     * "10" (more than ten minutes elapsed) and "60" (hour changed).
     */
    public static final String PREFERENCE_INTERVAL_VALUE = "interval";
    public static final String PREFERENCE_SHOWTIME_VALUE = "showtime";
    public static final String PREFERENCE_SCROLL_SPEED_VALUE = "scrollspeed";

    public LocationManager locationManager;

    public Paint mCurrentLocationPaint = new Paint();
    public Paint mConditionPaint = new Paint();
    public Paint mMinMaxPaint = new Paint();
    public Paint mClockTimePaint = new Paint();
    public Paint mCurrentTempPaint = new Paint();

    public Paint mBackgroundPaint = new Paint();

    public SharedPreferences mPrefs;

    public boolean useMetric;

    /**
     * "??" placeholders stay on screen until something assigns real values to these shared fields.
     */
    public String temp = "??";
    public String minTemp = "??";
    public String maxTemp = "??";
    public String condition = "??";
    public String location = "??";
    public String fine_location = "??";
    public String current_time = "??";

    /**
     * Captured once in the constructor and used only to seed currentTime there.
     */
    public Date currentDate;

    public Bitmap backgroundBitmap;

    public float backgroundY = 0;
    /**
     * Current alpha of mBackgroundPaint during a fade. It moves by 5 per frame, so 255 to 0 takes
     * 51 frames, about 2 seconds at the 40 ms frame delay.
     */
    public int alphaChange = 255;
    // scroll positions of the text
    public float scrollCurrentTempX = 300;
    /**
     * Starting x positions in pixels. The y baselines are fixed in drawCube, and each value wraps
     * between -300 and 700 as the text drifts.
     */
    public float scrollMaxTempX = 250;
    public float scrollMinTempX = 80;
    public float scrollConditionX = 100;
    public float scrollLocationX = 20;
    public float scrollTimeX = 60;
    // redraw speed
    public long lapseTime = 40;
    /**
     * Horizontal offset of the background bitmap, bounced between 0 and minus half the bitmap
     * width by drawCube.
     */
    public float scrollBackgroundX = 0;
    /**
     * True while the background moves right (x increasing); false while it moves left.
     */
    public boolean changeDirection = false;
    /**
     * Selects 0.3 instead of 0.5 pixels per speed unit near the ends of the background's travel.
     */
    public boolean slowDown = false;
    /**
     * isTransitioning starts the fade; isInTemp is false while fading out and true while fading
     * the new bitmap back in.
     */
    public boolean isTransitioning = false;
    public boolean isInTemp = false;


    public boolean showTime = false;
    public boolean useMyLocation = false;
    /**
     * Minute or hour of the last weather refresh, depending on the interval setting; drawFrame
     * compares it with the clock.
     */
    public int currentTime = 0;
    /**
     * Multiplier for every text and background drift step in drawCube; read from preferences with
     * a default of 1.
     */
    public int scrollSpeed = 1;

    /**
     * Handler bound to the thread that creates the service; mDrawCube runs on that thread's
     * looper.
     */
    private final Handler mHandler = new Handler();

    /*
        Create the engine for use by our live wallpaper
     */
    @Override
    public Engine onCreateEngine() {
        // Stored in cubeEngine as well as returned, so the outer class keeps a reference to it.
        cubeEngine = new CubeEngine();
        return cubeEngine;
    }


    /*
        Engine that draws the wallpaper and reacts to preference changes
     */
    class CubeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Frame-loop task: drawFrame reposts it after each frame, and the lifecycle callbacks
         * remove it to stop the loop.
         */
        private final Runnable mDrawCube = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        /**
         * Kept in sync by onVisibilityChanged and onSurfaceDestroyed; drawFrame posts the next
         * frame only while it is true.
         */
        private boolean mVisible;

        /**
         * Order matters: paints are configured first, then preferences are loaded and the listener
         * is registered, so later changes arrive through onSharedPreferenceChanged.
         */
        CubeEngine() {
            setUpPaints();
            // get app preferences saved onto device
            mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            // listen for preference changes
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // The listener ignores its key, so calling it directly with null loads every setting
            // once and starts an initial weather task.
            onSharedPreferenceChanged(mPrefs, null);

            // get current date and time
            currentDate = new Date();

            // get clock setting
            showTime = mPrefs.getBoolean(PREFERENCE_SHOWTIME_VALUE, false);

            // get user's coordinate setting
            useMyLocation = mPrefs.getBoolean(PREFERENCE_MY_LOCATION_VALUE, true);

            // get scroll speed preferences
            scrollSpeed = mPrefs.getInt(PREFERENCE_SCROLL_SPEED_VALUE, 1);

            // get measurement settings
            useMetric = mPrefs.getBoolean(PREFERENCE_METRIC_VALUE, false);

            // Any failure in this block, such as requestLocationUpdates throwing without location
            // permission, falls to the catch. The catch still seeds currentTime and
            // backgroundBitmap, so drawCube never draws a null bitmap.
            try {
                // get interval settings
                String interval = mPrefs.getString(PREFERENCE_INTERVAL_VALUE, "1");

                // set up wallpaper to refresh appropriate amount of time
                if (interval.equals("1"))
                    currentTime = currentDate.getMinutes();
                // "1" and "10" both track the minute; only "60" tracks the hour.
                if (interval.equals("10"))
                    currentTime = currentDate.getMinutes();
                if (interval.equals("60"))
                    currentTime = currentDate.getHours();

                // Initialize the location manager
                if (useMyLocation) {
                    // GPS updates are requested with a minimum of 2000 ms and 10 m between fixes.
                    // The place name stays on the placeholder until a fix is geocoded.
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    location = "No Location Set";
                    fine_location = location;
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
                } else
                    location = mPrefs.getString(PREFERENCE_LOCATION_VALUE, "No Location Set");
                fine_location = location;

                // set default background to start
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_01);

                // update weather data
                WeatherAsyncTask weatherTask = new WeatherAsyncTask(WeatherWallpaper.this);
                // Starts a fetch after the location and background are set up. This is in addition
                // to the one already started by the direct listener call above.
                weatherTask.execute();
            } catch (Exception e) {
                // Recovery path: repeats the interval seeding and the default background so the
                // frame loop can run.
                e.printStackTrace();
                String interval = mPrefs.getString(PREFERENCE_INTERVAL_VALUE, "1");
                if (interval.equals("1"))
                    currentTime = currentDate.getMinutes();
                if (interval.equals("10"))
                    currentTime = currentDate.getMinutes();
                if (interval.equals("60"))
                    currentTime = currentDate.getHours();
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_01);
            }
        }

        // set up all the paints used to draw the wallpaper text and background
        private void setUpPaints() {
            // Condition and current-temperature text share one style: 64 px bold white with a
            // black shadow (radius 5, offset 3,3).
            mConditionPaint.setColor(Color.WHITE);
            mConditionPaint.setAntiAlias(true);
            mConditionPaint.setTextSize(64);
            mConditionPaint.setStrokeWidth(10);
            mConditionPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mConditionPaint.setShadowLayer(5, 3, 3, Color.BLACK);
            mConditionPaint.setStrokeCap(Paint.Cap.SQUARE);
            mConditionPaint.setStyle(Paint.Style.FILL);

            mCurrentTempPaint.setColor(Color.WHITE);
            mCurrentTempPaint.setAntiAlias(true);
            mCurrentTempPaint.setTextSize(64);
            mCurrentTempPaint.setStrokeWidth(10);
            mCurrentTempPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mCurrentTempPaint.setShadowLayer(5, 3, 3, Color.BLACK);
            mCurrentTempPaint.setStrokeCap(Paint.Cap.SQUARE);
            mCurrentTempPaint.setStyle(Paint.Style.FILL);

            mCurrentLocationPaint.setColor(Color.WHITE);
            mCurrentLocationPaint.setAntiAlias(true);
            mCurrentLocationPaint.setStrokeWidth(4);
            mCurrentLocationPaint.setTextSize(28);
            mCurrentLocationPaint.setStrokeCap(Paint.Cap.ROUND);
            mCurrentLocationPaint.setStyle(Paint.Style.FILL);

            mBackgroundPaint.setColor(Color.WHITE);
            mBackgroundPaint.setAntiAlias(true);

            mMinMaxPaint.setColor(Color.WHITE);
            mMinMaxPaint.setAntiAlias(true);
            mMinMaxPaint.setStrokeWidth(4);
            mMinMaxPaint.setTextSize(20);
            mMinMaxPaint.setStrokeCap(Paint.Cap.SQUARE);
            mMinMaxPaint.setStyle(Paint.Style.FILL);

            mClockTimePaint.setColor(Color.WHITE);
            mClockTimePaint.setAntiAlias(true);
            mClockTimePaint.setStrokeWidth(2);
            mClockTimePaint.setTextSize(28);
            mClockTimePaint.setStrokeCap(Paint.Cap.SQUARE);
            mClockTimePaint.setStyle(Paint.Style.FILL);
        }

        /* hook up the function with the LocationManager to start
         * receiving location updates when needed
         */
        private final LocationListener locationListener = new LocationListener() {
            // Each fix goes straight to updateWithNewLocation on the thread delivering location
            // callbacks.
            public void onLocationChanged(android.location.Location location) {
                // when a location event is received
                updateWithNewLocation(location);
            }

            public void onProviderDisabled(String provider) {
                // when the provider is disabled
            }

            public void onProviderEnabled(String provider) {
                // when the provider is enabled
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                // if the status has changed
            }
        };

        /**
         * Handle changes coming from location updates
         *
         * @param newLocation location update given to us
         */
        protected void updateWithNewLocation(android.location.Location newLocation) {
            // A null fix resets only the coarse name; fine_location keeps its previous value.
            if (newLocation == null) {
                location = "No Location Set";
            } else {
                // change location data to coordinates
                double lat = newLocation.getLatitude();
                double lng = newLocation.getLongitude();

                // set up to reverse geocode to get the address from longitude and latitude
                int maxResults = 1;
                // getFromLocation performs a synchronous lookup on the calling thread and asks for
                // at most one address.
                Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
                try {
                    // get the address
                    List<Address> addresses = gcd.getFromLocation(lat, lng, maxResults);
                    // Only an exactly-one-result answer updates the names and triggers a weather
                    // fetch. An empty list or an IOException leaves the previous place name
                    // unchanged.
                    if (addresses.size() == 1) {
                        // set the address line and locality to location vars
                        fine_location = addresses.get(0).getAddressLine(1);
                        location = addresses.get(0).getLocality();
                        // A fix outside any locality has none; show the placeholder, not null.
                        if (location == null)
                            location = "No Location Set";
                        // update weather data
                        WeatherAsyncTask weatherTask = new WeatherAsyncTask(WeatherWallpaper.this);
                        weatherTask.execute();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDestroy() {
            // super.onDestroy runs first; the three teardown steps are independent of each other.
            super.onDestroy();
            // Stops the frame loop, the settings listener and the location updates when the
            // engine goes away.
            mHandler.removeCallbacks(mDrawCube);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            if (locationManager != null)
                locationManager.removeUpdates(locationListener);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Becoming visible restarts the loop immediately. Becoming hidden drops the pending
            // frame, and because mVisible is now false, no new frame is posted.
            mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawCube);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                                     int height) {
            // Nothing is sized from width or height; drawing uses fixed pixel coordinates whatever
            // the surface size.
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawCube);
        }

        /**
         * Home-screen page offsets are ignored, so swiping pages does not move the background;
         * only drawCube's own drift does.
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
        }

        /*
         * Draw one frame of the animation. This method gets called repeatedly
         * by posting a delayed Runnable.
         */
        void drawFrame() {
            // The interval preference is re-read on every frame, so a changed setting takes effect
            // on the next frame.
            final SurfaceHolder holder = getSurfaceHolder();

            // Mode "1": refresh whenever the minute value differs from the stored one, at most
            // once per minute.
            if (mPrefs.getString(PREFERENCE_INTERVAL_VALUE, "1").equals("1")) {
                if (currentTime != new Date().getMinutes()) {
                    try {
                        // Failures here are caught and printed so a location problem cannot stop
                        // the weather fetch or the frame from drawing.
                        if (useMyLocation)
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentTime = new Date().getMinutes();
                    // update weather data
                    WeatherAsyncTask weatherTask = new WeatherAsyncTask(WeatherWallpaper.this);
                    weatherTask.execute();
                }
            } else if (mPrefs.getString(PREFERENCE_INTERVAL_VALUE, "1").equals("10")) {
                // minutes elapsed since the last update, wrapping around the hour
                if ((new Date().getMinutes() - currentTime + 60) % 60 > 10) {
                    try {
                        if (useMyLocation)
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentTime = new Date().getMinutes();
                    // update weather data
                    WeatherAsyncTask weatherTask = new WeatherAsyncTask(WeatherWallpaper.this);
                    weatherTask.execute();
                }
            }
            // Plain if rather than else-if. Because the interval has a single value, at most one
            // of the three branches applies per frame.
            if (mPrefs.getString(PREFERENCE_INTERVAL_VALUE, "1").equals("60")) {
                // Mode "60": refresh when the hour of day changes.
                if (currentTime != new Date().getHours()) {
                    try {
                        if (useMyLocation)
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    currentTime = new Date().getHours();
                    // update weather data
                    WeatherAsyncTask weatherTask = new WeatherAsyncTask(WeatherWallpaper.this);
                    weatherTask.execute();
                }
            }

            // lockCanvas returns null when the surface is not ready, and then the frame is
            // skipped. The finally block posts a locked canvas even if drawCube throws.
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    drawCube(c);
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            // Removing first keeps at most one pending frame when drawFrame is also called
            // directly from onVisibilityChanged.
            mHandler.removeCallbacks(mDrawCube);
            if (mVisible) {
                mHandler.postDelayed(mDrawCube, lapseTime);
            }
        }


        /**
         * Draw the cube.
         */
        void drawCube(Canvas c) {
            // Draws the current state, then advances all positions and the fade, so changes show
            // on the next frame.
            c.save();
            // clear the widget
            c.drawColor(Color.BLACK);

            // draw background
            c.drawBitmap(backgroundBitmap, scrollBackgroundX, backgroundY, mBackgroundPaint);

            // draw the menu text and location
            c.drawText(temp, scrollCurrentTempX, 300, mCurrentTempPaint);
            // Fixed baselines from the top: location 250, temperature 300, min 360, max 410,
            // condition 460, clock 500.
            c.drawText(minTemp, scrollMinTempX, 360, mMinMaxPaint);
            c.drawText(maxTemp, scrollMaxTempX, 410, mMinMaxPaint);
            c.drawText(location, scrollLocationX, 250, mCurrentLocationPaint);
            c.drawText(condition, scrollConditionX, 460, mConditionPaint);

            if (showTime) {
                // The clock string is rebuilt on every frame from the device's locale format.
                current_time = new Date().toLocaleString();
                c.drawText(current_time, scrollTimeX, 500, mClockTimePaint);
            }
            c.restore();

            // At scrollSpeed 1, per frame: condition 1 px left, temperature 0.37 left, max 0.5
            // left, clock 1.2 right, location 1 right, min 0.5 right.
            scrollConditionX -= scrollSpeed * 1;
            scrollCurrentTempX -= .37 * scrollSpeed;
            scrollMaxTempX -= scrollSpeed * .5;
            scrollTimeX += 1.2 * scrollSpeed;
            scrollLocationX += scrollSpeed * 1;
            scrollMinTempX += scrollSpeed * .5;

            // Leftward text jumps back to x 700 after passing its left limit; rightward text jumps
            // to -300 after passing 700.
            if (scrollConditionX < -700)
                scrollConditionX = 700;

            // The background ping-pongs: moving right while changeDirection is set, left
            // otherwise, at 0.3 or 0.5 times scrollSpeed.
            if (changeDirection) {
                if (slowDown)
                    scrollBackgroundX += .3 * scrollSpeed;
                else
                    scrollBackgroundX += .5 * scrollSpeed;
            } else {
                if (slowDown)
                    scrollBackgroundX -= .30 * scrollSpeed;
                else
                    scrollBackgroundX -= .5 * scrollSpeed;
            }

            // Slow zone is outside [-w/2 - 4, -4], with w/2 in integer division. Example w = 1000:
            // slow when x > -4 or x < -504, normal speed in between.
            if (scrollBackgroundX < -(backgroundBitmap.getWidth() / 2) - 4 || scrollBackgroundX > (-4))
                slowDown = true;
            if (scrollBackgroundX <= (-4) && scrollBackgroundX >= -(backgroundBitmap.getWidth() / 2) - 4)
                slowDown = false;


            // Turns around just past the ends. With w = 1000 it heads right once x < -500 and
            // heads left once x > 0, so at most the left half plus the screen width is shown.
            if (scrollBackgroundX < -(backgroundBitmap.getWidth() / 2))
                changeDirection = true;
            if (scrollBackgroundX > 0)
                changeDirection = false;

            if (scrollMaxTempX < -300)
                scrollMaxTempX = 700;
            if (scrollCurrentTempX < -200)
                scrollCurrentTempX = 700;
            if (scrollMinTempX > 700)
                scrollMinTempX = -300;
            if (scrollTimeX > 700)
                scrollTimeX = -300;
            if (scrollLocationX > 700)
                scrollLocationX = -300;

            // Fade-out lowers alpha by 5, the bitmap is swapped while invisible, then fade-in
            // raises alpha back to 255 and the transition ends.
            if (isTransitioning) {
                if (!isInTemp) {
                    alphaChange -= 5;
                    mBackgroundPaint.setAlpha(alphaChange);
                } else {
                    alphaChange += 5;
                    mBackgroundPaint.setAlpha(alphaChange);
                }
                // Exact 0 is reached because 255 is 51 steps of 5. The new bitmap replaces the old
                // one while nothing is visible.
                if (mBackgroundPaint.getAlpha() == 0 && !isInTemp) {
                    backgroundBitmap = createTempBitmap();
                    isInTemp = true;
                }
                // Resets alpha to exactly 255 and clears both flags so the next transition starts
                // from a fully shown image.
                if (mBackgroundPaint.getAlpha() >= 255 && isInTemp) {
                    isTransitioning = false;
                    alphaChange = 255;
                    isInTemp = false;
                    mBackgroundPaint.setAlpha(alphaChange);
                }
            }
        }

        /**
         * Builds a replacement background from the condition text and the hour. Night means hour
         * above 19 or below 7, that is 20:00 to 06:59.
         */
        public Bitmap createTempBitmap() {
            Bitmap tempImage = null;
            boolean isNight = false;

            // Keywords are tested in order and the first match wins. For example, "Cloudy with
            // Rain" takes the cloud branch, and "Sunny" matches via "SUN".
            if (new Date().getHours() > 19 || new Date().getHours() < 7)
                isNight = true;

            /* Choose background based on current weather condition */
            if (condition.toUpperCase().contains("CLOUDY") || condition.toUpperCase().contains("CLOUD")) {
                // pick a random background for clouds
                Random randomNo = new Random();
                // pick a background based on sunrise/sunset
                if (isNight) {
                    // nextInt(2) yields 0 or 1, picking each of the two night images half the
                    // time.
                    int randNo = randomNo.nextInt(2);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_night_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_night_02);
                    }
                } else {
                    // nextInt(3) yields 0 to 2. 0 picks cloud_01 and both 1 and 2 pick cloud_02,
                    // so the split is one third to two thirds.
                    int randNo = randomNo.nextInt(3);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_02);
                    }
                }
            } else if (condition.toUpperCase().contains("RAIN")) { // check for specific weather keywords
                // pick a random background for rain
                Random randomNo = new Random();
                // pick a background based on sunrise/sunset
                if (isNight) {
                    // Rain at night reuses the cloudy night images; only daytime rain has its own
                    // pictures.
                    int randNo = randomNo.nextInt(2);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_night_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_night_02);
                    }
                } else {
                    int randNo = randomNo.nextInt(3);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.rain_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.rain_02);
                    }
                }
            } else if (condition.toUpperCase().contains("SHOWERS") || condition.toUpperCase().contains("SHOWER")) { // check for specific weather keywords
                // pick a random background for showers
                Random randomNo = new Random();
                // pick a background based on sunrise/sunset
                if (isNight) {
                    // Showers at night also fall back to the cloudy night images.
                    int randNo = randomNo.nextInt(2);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_night_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_night_02);
                    }
                } else {
                    int randNo = randomNo.nextInt(3);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.showers_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.showers_02);
                    }
                }
            } else if (condition.toUpperCase().contains("SUNNY") || condition.toUpperCase().contains("SUN")) { // check for specific weather keywords
                // determine random number for 2 background choices for sunny
                Random randomNo = new Random();
                // Sunny ignores the hour and picks one of two images with equal chance.
                int randNo = randomNo.nextInt(2);
                if (randNo == 0) {
                    tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.sunny_01);
                } else {
                    tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.sunny_02);
                }
            } else if (condition.toUpperCase().contains("CLEAR")) { // check for specific weather keywords
                // pick a random background for clear
                Random randomNo = new Random();
                // pick a background based on sunrise/sunset
                if (isNight) {
                    // Clear nights pick clear_01 one third of the time and clear_02 two thirds; a
                    // clear day uses the default image.
                    int randNo = randomNo.nextInt(3);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.clear_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.clear_02);
                    }
                } else {
                    tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_01);
                }
            } else if (condition.toUpperCase().contains("SNOW")) { // check for specific weather keywords
                // determine random number for 2 background choices for snow
                Random randomNo = new Random();
                // pick a background based on sunrise/sunset
                if (isNight) {
                    // Snow is the only condition with distinct night and day pairs, each chosen
                    // 50/50.
                    int randNo = randomNo.nextInt(2);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.snow_night_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.snow_night_02);
                    }
                } else {
                    int randNo = randomNo.nextInt(2);
                    if (randNo == 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.snow_01);
                    } else if (randNo > 0) {
                        tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.snow_02);
                    }
                }
            } else {
                // Unmatched conditions, including the "??" placeholder, get clear_01 at night and
                // default_01 by day.
                if (isNight)
                    tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.clear_01);
                else
                    tempImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_01);
            }
            // Each call decodes a fresh bitmap from resources; drawCube assigns it to
            // backgroundBitmap in place of the old one.
            return tempImage;
        }

        /**
         * The key argument is ignored: every change reloads all settings, restarts interval
         * counting from now, and starts a weather fetch.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // The interval is read from mPrefs while the other settings come from the argument.
            // These are the same object when called from the constructor or from the listener
            // registered on mPrefs.
            String interval = mPrefs.getString(PREFERENCE_INTERVAL_VALUE, "1");
            if (interval.equals("1"))
                currentTime = new Date().getMinutes();
            if (interval.equals("10"))
                currentTime = new Date().getMinutes();
            if (interval.equals("60"))
                currentTime = new Date().getHours();

            showTime = sharedPreferences.getBoolean(PREFERENCE_SHOWTIME_VALUE, false);
            useMyLocation = sharedPreferences.getBoolean(PREFERENCE_MY_LOCATION_VALUE, true);
            useMetric = sharedPreferences.getBoolean(PREFERENCE_METRIC_VALUE, false);

            // Turning on device location resets the name to the placeholder until the listener
            // receives and geocodes a fix.
            if (useMyLocation) {
                // Initialize the location manager
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                location = "No Location Set";
                fine_location = location;
                // A missing location permission throws here; the settings below still apply.
                try {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With device location off, the saved place name is shown directly and used for
                // both the coarse and fine fields.
                location = mPrefs.getString(PREFERENCE_LOCATION_VALUE, "No Location Set");
                fine_location = location;
            }
            // The new speed applies from the next drawCube step without resetting any positions.
            scrollSpeed = sharedPreferences.getInt(PREFERENCE_SCROLL_SPEED_VALUE, 1);

            // update weather data
            WeatherAsyncTask weatherTask = new WeatherAsyncTask(WeatherWallpaper.this);
            // Runs last, so the fetch sees the metric and location values set above.
            weatherTask.execute();
        }
    }
}
