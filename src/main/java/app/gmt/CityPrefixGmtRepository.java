/*
 * Keys cached GMT offsets by the text after the first ", " in a city name, using the storage and
 * checks of GmtCachingRepository.
 */
package app.gmt;

import com.lorvezo.model.CityInfo;

public class CityPrefixGmtRepository extends GmtCachingRepository {
  public static CityPrefixGmtRepository INSTANCE = new CityPrefixGmtRepository();

  public static String extractAfterComma(String name){
    if (name == null) throw new RuntimeException("cannot_get_gmt");
    int index = name.indexOf(", ");
    if (index < 0) throw new RuntimeException("cannot_get_gmt");

    // Skips both separator characters, so "Paris, France" gives "France".
    return name.substring(index + 2);
  }

  public static CityPrefixGmtRepository getInstance() {
    return INSTANCE;
  }

  @Override
  public String cacheKey(CityInfo info) {
    String name = info.getName();
    return extractAfterComma(name);
  }
}
