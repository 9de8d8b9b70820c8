/*
 * A SAX handler that builds a WeatherSet from the current-weather XML. A {@code <current>} element
 * starts a fresh condition, and the {@code <temperature>} and {@code <weather>} elements after it
 * fill that condition in. Elements met before any {@code <current>} are skipped, because the
 * condition is still null then.
 */
package weather;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the current-weather answer of the weather server (mode=xml): the temperature, min and max
 * of {@code <temperature>}, rounded to whole degrees, and the text of {@code <weather value>}. An
 * answer without {@code <current>}, such as an error, gives no current condition.
 */
public class GoogleWeatherHandler extends DefaultHandler {

	private final WeatherSet weatherSet = new WeatherSet();

	public WeatherSet getWeatherSet() {
		return weatherSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		WeatherCurrentCondition current = weatherSet.getWeatherCurrentCondition();
		if (qName.equals("current")) {
			// A second {@code <current>} replaces the earlier condition, so whatever had been read
			// into the old one is dropped.
			weatherSet.currentCondition = new WeatherCurrentCondition();
		} else if (current != null && qName.equals("temperature")) {
			current.temp = degrees(attrs.getValue("value"));
			current.tempMin = degrees(attrs.getValue("min"));
			current.tempMax = degrees(attrs.getValue("max"));
		} else if (current != null && qName.equals("weather")) {
			current.condition = attrs.getValue("value");
		}
	}

	private static int degrees(String value) {
		// Math.round on a float rounds half up: 30.49 gives 30 and 28.5 gives 29. A missing
		// attribute makes parseFloat throw a NullPointerException.
		return Math.round(Float.parseFloat(value));
	}
}
