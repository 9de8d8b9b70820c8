/*
 * One reading. The handler writes the package fields directly and callers read them through the
 * getters; temperatures never set stay 0.
 */
package weather;

/** Current weather: condition text and temperatures in whole degrees of the requested units. */
public class WeatherCurrentCondition {

	String condition;
	int temp;
	int tempMin;
	int tempMax;

	public String getCondition() {
		return condition;
	}

	public int getTemp() {
		return temp;
	}

	public int getTempMin() {
		return tempMin;
	}

	public int getTempMax() {
		return tempMax;
	}
}
