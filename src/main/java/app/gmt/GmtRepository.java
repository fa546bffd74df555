/*
 * Contract that gives a GMT offset for a city at a calendar moment.
 */
package app.gmt;

import com.lorvezo.model.CityInfo;

import java.io.IOException;
import java.util.Calendar;

public interface GmtRepository {
  Float getGmt(CityInfo info, Calendar _cal) throws IOException;
}
