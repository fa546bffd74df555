/*
 * Builds a latitude, longitude and timestamp query on the service base from
 * Numerology.getTimezoneService() and returns the "gmtOffset" field of the JSON reply as a float.
 */
package app.gmt;

import astro.model.Numerology;
import remote.model.RemoteJsonModel;

import java.util.Locale;
import java.util.Map;

public class TimezoneApiRepository extends LatLonGmtRepository {
  public static char URL_TEMPLATE_CHARS[] = new char[] {'/', 'a', 'p', 'i', '/', 't', 'i', 'm',  'e', 'z', 'o', 'n', 'e', '?', 'l', 'a', 't', '=', '%', '.', '3', 'f', '&', 'l', 'o', 'n', '=', '%', '.', '3', 'f', '&', 't', 'i', 'm', 'e', 's', 't', 'a', 'm', 'p', '=', '%', '.', '0', 'f'};
  public static TimezoneApiRepository INSTANCE = new TimezoneApiRepository();

  public static TimezoneApiRepository getInstance() {
    return INSTANCE;
  }

  @Override
  public String buildUrl(double lat, double lon, double timestamp, String cityName) {
    // The base is prepended to the char template, and String.format fills it with latitude,
    // longitude and the timestamp in milliseconds as given, unlike TimezoneDbRepository, which
    // divides by 1000. Locale.ENGLISH keeps a dot as the decimal separator whatever the device
    // locale.
    return String.format(Locale.ENGLISH, Numerology.getTimezoneService() + new String(URL_TEMPLATE_CHARS), lat, lon, timestamp);
  }

  @Override
  public float parseOffset(String resultString) {
    // A missing offset throws. The parser gives whole hours as an Integer and half hours (5.5)
    // as a Double.
    Map<String, Object > result = RemoteJsonModel.parseJson(resultString);
    if (result.get("gmtOffset") == null) throw new RuntimeException("cannot_get_gmt");
    return ((Number) result.get("gmtOffset")).floatValue();
  }
}
