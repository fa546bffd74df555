/*
 * Queries a latitude and longitude time zone service with the key from getApiKey and converts its
 * "gmtOffset" reply from seconds to hours, using the LatLonGmtRepository download path.
 */
package app.gmt;

import java.util.Locale;
import java.util.Map;

import remote.model.RemoteJsonModel;

public class TimezoneDbRepository extends LatLonGmtRepository {
  public static char URL_TEMPLATE_CHARS[] = new char[] {'h', 't', 't', 'p', 's', ':', '/', '/', 'a', 'p', 'i', '.', 't', 'i', 'm',  'e', 'z', 'o', 'n', 'e', 'd', 'b', '.', 'c', 'o', 'm', '/', 'v', '2', '.', '1', '/', 'g', 'e', 't', '-', 't', 'i', 'm', 'e', '-', 'z', 'o', 'n', 'e', '?', 'f', 'o', 'r', 'm', 'a', 't', '=', 'j', 's', 'o', 'n', '&', 'b', 'y', '=', 'p', 'o', 's', 'i', 't', 'i', 'o', 'n', '&', 'l', 'a', 't', '=', '%', '.', '3', 'f', '&', 'l', 'n', 'g', '=', '%', '.', '3', 'f', '&', 't', 'i', 'm', 'e', '=', '%', '.', '0', 'f', '&', 'k', 'e', 'y', '=', '%', 's' };
  public static TimezoneDbRepository INSTANCE = new TimezoneDbRepository();

  public static TimezoneDbRepository getInstance() {
    return INSTANCE;
  }

  public static String getApiKey() {
    return "YOUR_TIMEZONEDB_API_KEY";
  }

  @Override
  public String buildUrl(double lat, double lon, double timestamp, String cityName) {
    String key = getApiKey();
    // The timestamp arrives in milliseconds and is divided by 1000 to get epoch seconds. The key
    // fills the fourth format argument, after latitude, longitude and time.
    return String.format(Locale.ENGLISH, new String(URL_TEMPLATE_CHARS), lat, lon, timestamp/1000, key);
  }

  @Override
  public float parseOffset(String resultString) {
    Map<String, Object> result = RemoteJsonModel.parseJson(resultString);
    if (result.get("gmtOffset") == null) throw new RuntimeException("cannot_get_gmt");
    // offset is returned in seconds; convert to hours
    return (Integer) result.get("gmtOffset") / 60.0f / 60.0f;
  }
}
