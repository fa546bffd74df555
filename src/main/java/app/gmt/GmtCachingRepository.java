/*
 * Reads and writes GMT offsets in the settings store under a key that each subclass derives from a
 * CityInfo, so putGmt writes under the same key and calendar that getGmt reads.
 */
package app.gmt;

import com.lorvezo.model.CityInfo;

import java.util.Calendar;

import app.diagram.AstroResourcesManager;
import app.core.Logger;

abstract public class GmtCachingRepository implements GmtRepository {
  @Override
  public Float getGmt(CityInfo info, Calendar _cal) {
    if (info == null) throw new RuntimeException("Invalid info");
    String key = cacheKey(info);
    
    if (key == null) throw new RuntimeException("Invalid caching key");

    Float cached = AstroResourcesManager.getSettings().getOffsetForCity(key, _cal);
    // A stored zero counts as a bad entry and throws "recalculate", so callers fetch the offset
    // again. A null, meaning nothing stored, is returned as is, and the null test comes first so
    // unboxing never sees it.
    if (cached != null && cached == 0) {
      Logger.error("GMTCachingRepository", "GMT for " + key + " " + _cal + "is zero; recalculating" );
      throw new RuntimeException("recalculate");
    }

    return cached;
  }

  public abstract String cacheKey(CityInfo info);

  public void putGmt(CityInfo info, Calendar _cal, float offset) {
    if (info == null || info.getName() == null) throw new RuntimeException("cannot_get_gmt");
    String key = cacheKey(info);
    if (key == null) throw new RuntimeException ("cannot_get_gmt");

    AstroResourcesManager.getSettings().setOffsetForCity(key, _cal, offset);
  }
}
