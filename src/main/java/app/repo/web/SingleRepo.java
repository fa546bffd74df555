package app.repo.web;

import java.io.IOException;
import java.util.Calendar;

import app.gmt.TimezoneApiRepository;
import com.lorvezo.model.CityInfo;

/**
 * The non-precise offset of a place: the timezone service's answer for the present time, used
 * when the offset on the chart's own date cannot be had.
 */
public class SingleRepo extends TimezoneApiRepository {
    /**
     * Created eagerly when the class loads, and shared by every caller.
     */
    public static final SingleRepo INSTANCE = new SingleRepo();

    public static SingleRepo getInstance() {
        return INSTANCE;
    }

    @Override
    public Float getGmt(CityInfo info, Calendar date) throws IOException {
        // The chart's date is ignored. Every call asks for the offset at the present moment.
        return super.getGmt(info, Calendar.getInstance());
    }
}
