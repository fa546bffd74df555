/*
 * Builds year-month-day strings with zero-padded month and day for the current date and for the
 * next day, using the default calendar and time zone.
 */
package app.core;

import java.util.Calendar;

public class SubscriptionKeys {

    public static String today() {
        return formatDate(Calendar.getInstance());
    }

    public static String tomorrow() {
        Calendar cal = Calendar.getInstance();
        // Calendar carries the day over into the next month or year when needed.
        cal.add(Calendar.DATE, +1);
        return formatDate(cal);
    }

    public static String formatDate(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so index 2 becomes 3 and is written "-03"; day 7
        // becomes "-07".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        return year + (month < 10 ? "-0" + month : "-" + month) + (day < 10 ? "-0" + day : "-" + day);
    }
}
