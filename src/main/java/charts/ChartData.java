package charts;

import java.util.Calendar;

import app.diagram.AstroResourcesManager;
import app.diagram.Ephemeris;
import astro.model.Planet.PlanetType;
import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.PlanetReturnInfo;

/**
 * How a chart's date picker steps its (GMT) date: by minutes, hours or days, or jumping to the
 * next event of the chart (a planet reaching a longitude, an eclipse, a return). The arrows give
 * offset -1 or +1 (a long press a larger step); 0 snaps a picked date.
 */
public abstract class ChartData {
    /**
     * Lengths in milliseconds. A day is a fixed 24 hours added to the instant, not a calendar day.
     */
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** Current sky, natal: an hour, or a day on a long press. */
    public static final ChartData POSITIONS = new Step(HOUR, DAY);
    /** Transits: a day, or a month on a long press. */
    public static final ChartData TRANSITS = new Step(DAY, 30 * DAY);
    /** Natal correction: a minute, or an hour on a long press. */
    public static final ChartData NATAL_CORRECTION = new Step(MINUTE, HOUR);
    /** Secondary progressions: a day after birth for each year of life. */
    public static final ChartData PROGRESSIONS = new DateMode();
    /** The next time the chosen planet reaches the chosen longitude. */
    public static final ChartData PLANET_IN_POSITION = new ChartData() {
        @Override
        public long shiftDate(long date, int offset, boolean longPress) {
            PlanetReturnInfo target = AstroResourcesManager.getLastPlanetReturn();
            // Offset 0 (snapping a picked date) and no chosen target both leave the date
            // unchanged.
            if (offset == 0 || target == null) {
                return date;
            }
            PlanetType planet = PlanetType.valueOf(target.getPlanet());
            double position = Double.parseDouble(target.getPosition());
            // The picker holds a GMT date; the searches start from its instant.
            Calendar from = calendar(date + offset * HOUR);
            // getGmtOffset gives hours, turned into whole minutes here: 5.5 becomes 330 minutes.
            from.add(Calendar.MINUTE, (int) (Ephemeris.getGmtOffset(from) * 60.0F));
            for (PlanetType other : PlanetType.values()) {
                // Only a destination naming a planet takes this branch; otherwise the longitude
                // search below runs.
                if (other.name().equals(target.getDestination())) {
                    // An aspect with another planet, searched as ChartActivity.onPlanetPositionChosen does.
                    Calendar found = calendar(Ephemeris.findAspectDate(planet, other, from, position, offset > 0).getTime());
                    // Removes the offset added above, so the result is a GMT date again.
                    found.add(Calendar.MINUTE, -(int) (Ephemeris.getGmtOffset(found) * 60.0F));
                    return found.getTimeInMillis();
                }
            }
            return Ephemeris.findPlanetInPosition(planet, position, from.getTime(), offset > 0).getTime();
        }
    };
    /** The next or previous eclipse. */
    public static final ChartData ECLIPSES = new PersonMode();

    /**
     * Default: no stepping, the date stays as it is.
     */
    public long shiftDate(long date, int offset, boolean longPress) {
        return date;
    }

    public long getYear(Calendar date) {
        return date.get(Calendar.YEAR);
    }

    public void setYear(Calendar date, int year) {
        date.set(Calendar.YEAR, year);
    }

    static Calendar calendar(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar;
    }

    static class Step extends ChartData {
        final long step, longStep;

        Step(long step, long longStep) {
            this.step = step;
            this.longStep = longStep;
        }

        @Override
        public long shiftDate(long date, int offset, boolean longPress) {
            // The step is a long, so offset times step is computed in long.
            return date + offset * (longPress ? longStep : step);
        }
    }

    /** Steps that depend on a person: prepared with their birth data before use. */
    public static class BirthMode extends ChartData {
        /**
         * Null until prepare; the subclasses' shiftDate reads it.
         */
        public BirthInfo natal;

        public void prepare(BirthInfo natal) {
            this.natal = natal;
        }
    }

    /** Eclipse stepping for a person. */
    public static class PersonMode extends BirthMode {
        @Override
        public long shiftDate(long date, int offset, boolean longPress) {
            if (offset == 0) {
                return date;
            }
            // Searching from a day away keeps the eclipse at the current date from being found
            // again.
            Calendar from = calendar(date + offset * DAY);
            return (long) Ephemeris.findEclipse(natal, from, offset > 0).distance;
        }
    }

    /** Eclipses that fall on a person's chart. */
    public static class EclipseInfluences extends PersonMode {
    }

    /** Solar or lunar returns of a person: each step goes to the next or previous one. */
    public static class PlanetReturn extends BirthMode {
        public final PlanetType planet;

        public PlanetReturn(PlanetType planet) {
            this.planet = planet;
        }

        @Override
        public long shiftDate(long date, int offset, boolean longPress) {
            // The return up to a date a little past the next (or before the previous) one.
            long period = planet == PlanetType.SUN ? 365 * DAY : 27 * DAY;
            // Forward: the period plus a day ahead, 366 days for the Sun and 28 for the Moon.
            // Back: a day behind. Offset 0: a day ahead.
            Calendar until = calendar(date + (offset > 0 ? period + DAY : offset < 0 ? -DAY : DAY));
            BirthInfo found = planet == PlanetType.SUN ? Ephemeris.solarReturn(natal, until) : Ephemeris.moonReturn(natal, until.getTime());
            return found.getGMTDate().getTimeInMillis();
        }

        @Override
        public void setYear(Calendar date, int year) {
            // The birth date is moved to the given year plus two days. The return is then searched
            // up to one more day later, so for the Sun it is the return near that birthday.
            Calendar until = calendar(natal.getGMTDate().getTimeInMillis());
            until.set(Calendar.YEAR, year);
            until.add(Calendar.DAY_OF_MONTH, 2);
            date.setTimeInMillis(shiftDate(until.getTimeInMillis(), 0, false));
        }
    }

    /** Progressed dates: the year shown is the year of life the progressed day stands for. */
    public static class DateMode extends ChartData {
        public Calendar birth;

        public void prepare(Calendar birth) {
            this.birth = birth;
        }

        @Override
        public long shiftDate(long date, int offset, boolean longPress) {
            // A long press moves ten days, which is ten years of life.
            return date + offset * (longPress ? 10 : 1) * DAY;
        }

        @Override
        public long getYear(Calendar date) {
            // Integer division: each whole day after birth is one year, so 35.5 days after birth
            // shows the birth year plus 35.
            return birth.get(Calendar.YEAR) + (date.getTimeInMillis() - birth.getTimeInMillis()) / DAY;
        }

        @Override
        public void setYear(Calendar date, int year) {
            // Inverse of getYear; keeps the birth's time of day.
            date.setTimeInMillis(birth.getTimeInMillis() + (year - birth.get(Calendar.YEAR)) * DAY);
        }
    }
}
