/*
 * Keys cached GMT offsets by the full city name; a null name makes the base class throw instead of
 * caching.
 */
package app.gmt;

import com.lorvezo.model.CityInfo;

public class DirectNameGmtRepository extends GmtCachingRepository {
  public static DirectNameGmtRepository INSTANCE = new DirectNameGmtRepository();

  public static DirectNameGmtRepository getInstance() {
    return INSTANCE;
  }

  @Override
  public String cacheKey(CityInfo info) {
    return info.getName();
  }
}
