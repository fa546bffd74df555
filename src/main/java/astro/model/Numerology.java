/*
 * Static numerology and configuration helpers. Name and date values are drawn from a BirthInfo as
 * digit or letter strings, then reduced to a single digit or a master value, with letter values
 * taken from the char-numbers table in the numerology-model config map. The other methods read
 * entries such as services, auth providers and the chat model out of the charts settings map and
 * cast them, so a missing or mistyped entry only fails where it is used. buildCycleKey asks
 * Ephemeris for the next Sun–Moon event to decide which cycle year a date belongs to.
 */
package astro.model;

import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.ChatModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.StringUtils;
import app.diagram.AstroResourcesManager;
import app.diagram.Ephemeris;
import codec.Energies;

public class Numerology {

    /**
     * matches() must fit the whole string; the master pattern also accepts 10 and 11, so reduction
     * stops earlier.
     */
    public static Pattern singleDigitPattern = Pattern.compile("[1-9]");
    public static Pattern masterDigitPattern = Pattern.compile("[1-9]|10|11");

    /**
     * Adds each character's value from the char-numbers table, skipping characters absent from it;
     * an empty or wholly unmapped string sums to 0 and comes back as "0".
     */
    public static String sumDigits(String s, Pattern pattern) {

        Map<String, Integer> chars = getCharNumbers();
        int sum = 0;
        for (char ch : s.toCharArray()) {
            Integer charValue = chars.get(String.valueOf(ch));
            if (charValue != null) {
                sum += charValue;
            }
        }
        return reduceDigits(String.valueOf(sum), pattern);
    }

    /**
     * Replaces the number with the sum of its decimal digits until it matches the pattern: with
     * the master pattern "1990" gives 19, then 10, which matches; with the single-digit pattern it
     * goes on to 1.
     */
    public static String reduceDigits(String number, Pattern pattern) {

        // Zero is returned at once because its digit sum stays 0 and would never match either
        // pattern.
        if (number.equals("0")) {
            return number;
        }

        long n = Long.parseLong(number);
        Matcher m = pattern.matcher(number);
        while (!m.matches()) {
            long sum = 0L;
            for (char ch : number.toCharArray()) {

                sum += (ch - '0');
            }
            n = sum;
            number = String.valueOf(n);
            m = pattern.matcher(number);
        }
        return String.valueOf(n);
    }

    /**
     * Divides the position by 5 and truncates, e.g. 37.5 gives 7; positions in the range 0 to 360
     * give 0 to 71.
     */
    public static int getDecanIndex(Planet planet) {

        double pos = planet.getPosition();
        return (int) ((pos / 5d));
    }

    public static AngelOfDay getAngelOfDay(Calendar day) {

        int dow = day.get(Calendar.DAY_OF_WEEK);
        switch (dow) {
            case Calendar.SUNDAY:
                return AngelOfDay.MICHAEL;
            case Calendar.MONDAY:
                return AngelOfDay.JOFIEL;
            case Calendar.TUESDAY:
                return AngelOfDay.CHAMUEL;
            case Calendar.WEDNESDAY:
                return AngelOfDay.GABRIEL;
            case Calendar.THURSDAY:
                return AngelOfDay.RAPHAEL;
            case Calendar.FRIDAY:
                return AngelOfDay.URIEL;
            case Calendar.SATURDAY:
                return AngelOfDay.ZADQUIEL;
        }
        // Reached only if DAY_OF_WEEK holds a value outside Calendar's seven constants.
        throw new IllegalStateException("Invalid day of week " + dow);
    }

    /**
     * Name keys reduce through letter values to one digit, date-cycle reduces to one digit, and
     * any other key may stop at 10 or 11.
     */
    public static String computeReducedValue(String key, BirthInfo bi) {

        String s = computeRawValue(key, bi);
        if (key.startsWith("name-")) {
            return sumDigits(s, Numerology.singleDigitPattern);
        } else if (key.equals("date-cycle")) {
            return reduceDigits(s, Numerology.singleDigitPattern);
        }
        return reduceDigits(s, Numerology.masterDigitPattern);
    }

    public static String getAstroNobelService() {

        return (String) getServices().get("astro-nobel-service");
    }

    public static String getAstroNobelServiceAuth() {

        return (String) getServices().get("astro-nobel-service-auth");
    }

    public static List<String> getAuthProviders() {

        List<String> providers = (List<String>) getConfigMap().get("auth-providers");
        // With no configured list the default is a one-element list holding email.
        return providers == null ? Arrays.asList("email") : providers;
    }

    /**
     * Returns the unreduced string for a key; a name- key other than the three known ones falls
     * through to the date branches, and unknown keys give null.
     */
    public static String computeRawValue(String key, BirthInfo bi) {

        if (key.startsWith("name-")) {
            String name = bi.getName().toLowerCase();
            name = StringUtils.normalizeName(name);
            if (key.equals("name-total")) {
                return name;
            } else if (key.equals("name-inner")) {
                // Removing consonants keeps vowels and any other character left after
                // normalization; y counts as a consonant here.
                return name.replaceAll("[bcdfghjklmnpqrstvwxyz]", "");
            } else if (key.equals("name-outter")) {
                // Removing only a, e, i, o and u keeps consonants and y.
                return name.replaceAll("[aeiou]", "");
            }
        }

        Calendar uiDate = bi.computeUIDate();
        String day = String.valueOf(uiDate.get(Calendar.DAY_OF_MONTH));
        if (key.equals("date-soul")) {
            return day;
        }
        String month = String.valueOf(uiDate.get(Calendar.MONTH) + 1);
        if (key.equals("date-karma")) {
            return month;
        }
        // Year modulo 1000 drops the thousands digit, so a year ending in 005 yields just "5".
        String year = String.valueOf(uiDate.get(Calendar.YEAR) % 1000);
        if (key.equals("date-gift")) {
            return year;
        }
        year = String.valueOf(uiDate.get(Calendar.YEAR));
        if (key.equals("date-destiny")) {
            return year;
        } else if (key.equals("date-life")) {
            // Parts are unpadded, so month 3 and day 9 contribute "3" and "9", not "03" and "09".
            return year + month + day;
        } else if (key.equals("date-cycle")) {
            // Appends the cycle year of the current moment to the birth year.
            return year + Numerology.buildCycleKey(Calendar.getInstance());
        }
        return null;
    }

    public static Map<String, Integer> getCharNumbers() {

        return (Map<String, Integer>) getNumerologyModel().get("char-numbers");
    }

    public static String getChatText() {

        ChatModel cm = getChatModel();
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        return cm.getChatContext().getText(lang);
    }

    public static ChatModel getChatModel() {

        return (ChatModel) getConfigMap().get("chat-model");
    }

    public static String getEncodedCgk() {

        // Takes one random entry from the chat model's cgk map via pickRandomHost and passes it to
        // Energies.encode.
        return Energies.encode(pickRandomHost(getChatModel().getCgk()));
    }

    public static Map getConfigMap() {

        // Every config accessor in this class reads from this map and casts without checks.
        return AstroResourcesManager.getSettings().getCharts();
    }

    public static List<String> getAspects() {

        return (List<String>) getNumerologyModel().get("aspects");
    }

    public static Map getNumerologyModel() {

        return (Map<?, ?>) getConfigMap().get("numerology-model");
    }

    /**
     * Returns the date's own year if it falls before the next Sun–Moon event found from 1
     * September of that year, otherwise the following year.
     */
    public static String buildCycleKey(Calendar date) {

        int yearValue = date.get(Calendar.YEAR);
        int monthValue = date.get(Calendar.MONTH) + 1;
        int dayValue = date.get(Calendar.DAY_OF_MONTH);
        // Zero-padded year, month, day string, so for four-digit years plain string order matches
        // date order.
        String currentDateAsString = yearValue +
                (monthValue < 10 ? "0" : "") + monthValue
                + (dayValue < 10 ? "0" : "") + dayValue;

        // beginning of month of september
        Calendar septemberMoon = Calendar.getInstance();
        // Only the instant is copied, so setting fields below leaves the caller's calendar
        // untouched.
        septemberMoon.setTime(date.getTime());

        // 0-indexed month
        septemberMoon.set(Calendar.MONTH, 8);
        septemberMoon.set(Calendar.DAY_OF_MONTH, 1);
        septemberMoon.set(Calendar.HOUR_OF_DAY, 0);
        septemberMoon.set(Calendar.MINUTE, 0);
        septemberMoon.set(Calendar.SECOND, 0);
        septemberMoon.set(Calendar.MILLISECOND, 0);

        // The search starts at midnight on 1 September, and its result replaces the calendar's
        // time.
        septemberMoon.setTime(Ephemeris.findNextEvent(Planet.PlanetType.SUN,
                Planet.PlanetType.MOON, septemberMoon, 0d, true));
        int moonYear = septemberMoon.get(Calendar.YEAR);
        int moonMonth = septemberMoon.get(Calendar.MONTH) + 1;
        int moonDay = septemberMoon.get(Calendar.DAY_OF_MONTH);
        String septemberMoonAsString = moonYear +
                (moonMonth < 10 ? "0" : "") + moonMonth
                + (moonDay < 10 ? "0" : "") + moonDay;

        // Comparison is per calendar day; a date equal to the event day already yields yearValue +
        // 1.
        return currentDateAsString.compareTo(septemberMoonAsString) < 0 ?
                String.valueOf(yearValue) : String.valueOf(yearValue + 1);
    }

    public static Map getServices() {
        return (Map) getConfigMap().get("services");
    }

    public static String pickRandomHost(Map deps) {

        List<String> hosts = (List<String>) deps.get("s" + "h" + "a" + 256);
        // Math.random() times size truncates to an index from 0 to size - 1, and the chosen entry
        // is prefixed with 9.
        return "9" + hosts.get((int) (Math.random() * hosts.size()));
    }

    public static String getTimezoneService() {

        return (String) getServices().get("timezone-service");
    }

}
