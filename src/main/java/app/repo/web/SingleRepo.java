package app.repo.web;

import java.util.Calendar;

import app.gmt.GmtRepository;
import com.lorvezo.model.CityInfo;

/**
 * The non-precise offset of a place: its mean solar time zone, one hour for each 15 degrees of
 * longitude, the same on every date.
 */
public class SingleRepo implements GmtRepository {
    public static final SingleRepo INSTANCE = new SingleRepo();

    public static SingleRepo getInstance() {
        return INSTANCE;
    }

    @Override
    public Float getGmt(CityInfo info, Calendar date) {
        if (info == null) {
            throw new RuntimeException("cannot_get_gmt");
        }
        return (float) Math.round(info.getLongitude() / 15);
    }
}
