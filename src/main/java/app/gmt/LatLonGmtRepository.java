/*
 * Fetches a GMT offset over HTTP from a city's coordinates. getGmt checks them and passes
 * latitude, longitude and epoch milliseconds to fetchGmt, which gets a URL from the subclass,
 * downloads the body and hands it to the subclass parser.
 */
package app.gmt;

import com.lorvezo.model.CityInfo;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;

import app.core.HttpUtils;
import app.core.Logger;

abstract public class LatLonGmtRepository implements GmtRepository {
  @Override
  public Float getGmt(CityInfo info, Calendar _cal) throws IOException {
    double lat = info.getLatitude(), lon = info.getLongitude(), timestamp = _cal.getTimeInMillis();

    // Exactly 0,0 is taken as missing coordinates and refused rather than queried.
    if (lat == 0 && lon == 0) {
      Logger.error("GMTLatLonBasedRepository", "Skipping for lat " + lat + " lon " + lon );
      throw new RuntimeException("lat_lon_zero");
    }

    return fetchGmt(lat, lon, timestamp, info.getName());
  }

  public final float fetchGmt(double lat, double lon, double timestamp, String cityName) {
    String url = buildUrl(lat, lon, timestamp, cityName);

    String resultString;
    Logger.info("GMTLatLonBasedRepository", "Querying gmt for lat " + lat + ", lon " + lon + ",  timestamp" + (timestamp / 1000) );
    // Any exception from building the URL or downloading becomes "cannot_get_gmt", so callers see
    // one failure type.
    try {
      resultString = HttpUtils.downloadString (new URL(url), 3 * 1000);
    } catch (Exception e) {
      throw new RuntimeException("cannot_get_gmt");
    }

    return parseOffset(resultString);
  }

  public abstract float parseOffset(String resultString);

  public abstract String buildUrl(double lat, double lon, double timestamp, String cityName);
}
