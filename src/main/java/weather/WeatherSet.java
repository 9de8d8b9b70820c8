/*
 * The handler fills it; currentCondition stays null until a {@code <current>} element is read.
 */
package weather;

/** What one weather answer holds: its current condition, or null when it has none. */
public class WeatherSet {

	WeatherCurrentCondition currentCondition;

	public WeatherCurrentCondition getWeatherCurrentCondition() {
		return currentCondition;
	}
}
