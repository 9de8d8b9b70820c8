package gallera.apps.weatherlivepaper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import weather.GoogleWeatherHandler;
import weather.WeatherCurrentCondition;
import weather.WeatherSet;

/**
 * Fetches current weather for main.fine_location in the background. It writes formatted strings
 * straight into main's fields from the worker thread, and onPostExecute does nothing.
 */
public class WeatherAsyncTask extends AsyncTask<String, Void, Void> {

	private WeatherWallpaper main;

	public WeatherAsyncTask(WeatherWallpaper ctx) {
		main = ctx;
	}

	@Override
	protected Void doInBackground(String... params) {
		initializeWeather();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

	}

	void initializeWeather() {
		try {
			// A location equal to "No location set", in any case, skips the request, so the
			// settings default "No Location Set" also matches.
			if (!main.fine_location.equalsIgnoreCase("No location set")) {

				// construct query
				String queryString =
						"http://api.openweathermap.org/data/2.5/weather?q="
							+ main.fine_location
							+ "&mode=xml&APPID=YOUR_OPENWEATHERMAP_APP_ID&units=imperial";
				// The same useMetric flag picks the query units and the °C/°F suffix in the
				// setters, so both always agree.
				if(main.useMetric)
					queryString =
					"http://api.openweathermap.org/data/2.5/weather?q="
						+ main.fine_location
						+ "&mode=xml&APPID=YOUR_OPENWEATHERMAP_APP_ID&units=metric";

				// Only spaces are escaped, e.g. "New York" becomes "New%20York". Other characters
				// URI rejects make new URI throw, which is caught below.
				queryString = queryString.replace(" ", "%20");

				// get a SAXParser from the SAXParserFactory
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();

				// get the XmlReader of the SAXParser we created
				XMLReader xr = sp.getXMLReader();
				// never resolve external entities from the downloaded document
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// create a new ContentHandler and apply it to the XML-Reader
				GoogleWeatherHandler gwh = new GoogleWeatherHandler();

				xr.setContentHandler(gwh);
				// parse the xml-data from our URL
				HttpGet request = new HttpGet();
				request.setURI(new URI(queryString));
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(request);
				InputStream is = response.getEntity().getContent();
				// This call blocks until the whole response is read and parsed. The client's
				// connection is shut down afterwards, whether parsing succeeds or fails.
				try {
					xr.parse(new InputSource(is));
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

				// weatherSets returns a WeatherSet-Object with all informations
				// of our
				// xml-file.
				WeatherSet ws = gwh.getWeatherSet();

				// CurrentConditions
				updateWeatherInfoCurrent(ws.getWeatherCurrentCondition());
				// This is reached only when fetch and parse succeed. On any exception the flag is
				// left unchanged.
				main.isTransitioning = true;
			}
		} catch (Exception e) {
			// Network, URI and parse failures all end here. Fields already written keep their
			// values.
			Log.e("WEATHER", "WeatherQueryError", e);
		}
	}


	private void updateWeatherInfoCurrent(WeatherCurrentCondition currentCondition) {

		main.condition = currentCondition.getCondition();

		setTemp(currentCondition.getTemp());
		setMinTemp(currentCondition.getTempMin());
		setMaxTemp(currentCondition.getTempMax());
	}

	/**
	 * With useMetric on, 21 gives "21 °C".
	 */
	public void setTemp(int aTemp) {
		if(main.useMetric)
			main.temp = aTemp + " \u00B0C";
		else
			main.temp = aTemp + " \u00B0F";
		}

	/**
	 * With useMetric off, 15 gives "Min. 15 °F".
	 */
	public void setMinTemp(int tempMin) {
		if(main.useMetric)
			main.minTemp = "Min. " + tempMin + " \u00B0C";
		else
			main.minTemp = "Min. " + tempMin + " \u00B0F";
	}

	public void setMaxTemp(int tempMax) {
		if(main.useMetric)
			main.maxTemp = "Max. " + tempMax + " \u00B0C";
		else
			main.maxTemp = "Max. " + tempMax + " \u00B0F";
	}
}
