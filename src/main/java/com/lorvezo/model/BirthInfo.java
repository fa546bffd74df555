/*
 * Holds the date and time of a named person or event as separate decimal strings (year, 1-based
 * month, day, hour, minute), along with a birth city, a residence city, deleted and last-updated
 * marks, and a list of attached life events. setGMTDate splits a Calendar into those strings, and
 * getGMTDate builds a fresh Calendar from them on each call. computeUIDate shifts that time by the
 * city's offset in hours to give the clock time at the city. The twelve o'clock checks use that
 * clock time to tell a recorded noon from an unknown one. Equality and hashing go by name only,
 * while areTheSame compares every date field and the city name.
 */
package com.lorvezo.model;

import app.core.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class BirthInfo implements Comparable {

    private String name;
    private String day;
    private String month;
    private String year;
    private String hour;
    private String minute;

    private CityInfo city;
    private CityInfo residence;

    private boolean real12Time;
    private boolean deleted;

    private long lastUpdated;

    private List<BirthInfo> lifeEvents = new ArrayList<>();

    public BirthInfo() {
    }

    /**
     * The date is re-derived through getGMTDate and setGMTDate; real12Time, deleted, lastUpdated
     * and the life events are not carried into the copy.
     */
    public BirthInfo(BirthInfo from) {
        // The copy gets its own cities: callers change a copy's offset for another date.
        this(from.name, from.getGMTDate(), from.city == null ? null : new CityInfo(from.city),
                from.residence == null ? null : new CityInfo(from.residence));
    }

    public BirthInfo(String name, Calendar date, CityInfo city, CityInfo residence) {
        setName(name);
        setGMTDate(date);
        setCity(city);
        setResidence(residence);
    }

    /**
     * Needs a non-null city; a city with no offset counts as zero. Example: a stored 10:30 with
     * offset 1.5 moves by 90 minutes to 12:00, so the flag becomes true unless isCustomTime is
     * set.
     */
    public static void calculateIsReal12Time(BirthInfo birthInfo, boolean isCustomTime) {
        Calendar date = computeUIDate(birthInfo.getGMTDate(), birthInfo.city.getGmt());
        birthInfo.setReal12Time(!isCustomTime && date.get(Calendar.HOUR_OF_DAY) == 12 && date.get(Calendar.MINUTE) == 0);
    }

    /**
     * True when the clock time at the city reads exactly 12:00 but the flag from
     * calculateIsReal12Time is false.
     */
    public static boolean isUnknown12Time(BirthInfo birthInfo) {
        Calendar date = computeUIDate(birthInfo.getGMTDate(), birthInfo.city.getGmt());
        return !birthInfo.isReal12Time() && (date.get(Calendar.HOUR_OF_DAY) == 12 && date.get(Calendar.MINUTE) == 0);
    }

    /**
     * month is Calendar's 0-based month. Milliseconds are cleared so two calendars built from the
     * same fields compare equal, as the life-event sort relies on.
     */
    public static void setCalendarFields(Calendar cal, int year, int month, int day, int hour, int minutes, int sec) {
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private void setDay(String day) {
        this.day = day;
    }

    private void setHour(String hour) {
        this.hour = hour;
    }

    private void setMinute(String minute) {
        this.minute = minute;
    }

    private void setMonth(String month) {
        this.month = month;
    }

    private void setYear(String year) {
        this.year = year;
    }

    public boolean addLifeEvent(BirthInfo le) {
        return lifeEvents.add(le);
    }

    /**
     * All five date strings and the name must be non-null here. Two entries without cities are
     * never the same, and residence plays no part.
     */
    public boolean areTheSame(BirthInfo other) {
        return name.equals(other.name) && year.equals(other.year) && month.equals(other.month) && day.equals(other.day) && hour.equals(other.hour)
                && minute.equals(other.minute) && city != null && other.getCity() != null && city.getName().equals(other.getCity().getName());
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything but a BirthInfo; orders by the StringUtils
        // collation key of the lowercased names.
        BirthInfo other = (BirthInfo) o;
        return StringUtils.collationKey(name.toLowerCase()).compareTo(StringUtils.collationKey(other.name.toLowerCase()));
    }

    public Calendar computeUIDate() {
        return computeUIDate(getGMTDate(), getCity().getGmt());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BirthInfo birthInfo = (BirthInfo) o;
        // Two entries with the same name but different dates are equal, so removeLifeEvent drops
        // the first event with a matching name.
        return Objects.equals(name, birthInfo.name);
    }

    public CityInfo getCity() {
        return city;
    }

    public Calendar getGMTDate() {
        // Uses the default-zone Calendar and overwrites its fields. The month string is 1-based,
        // so "3" becomes Calendar.MARCH (2). A field that was never set makes parseInt throw
        // NumberFormatException.
        Calendar cal = Calendar.getInstance();
        setCalendarFields(cal, Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), 0);
        return cal;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public List<BirthInfo> getLifeEvents() {
        // Works on a copy sorted by date, earliest first, so callers cannot reorder or change the
        // stored list.
        List<BirthInfo> result = new ArrayList<>(lifeEvents);

        Collections.sort(result, new Comparator<BirthInfo>() {
            @Override
            public int compare(BirthInfo lhs, BirthInfo rhs) {
                return lhs.getGMTDate().compareTo(rhs.getGMTDate());
            }
        });

        return result;
    }

    public String getName() {
        return name;
    }

    public CityInfo getResidence() {
        // With no residence, a copy of the birth city is created and kept, so later edits to it
        // leave the city alone. A null city gives an empty CityInfo, because copyValues skips a
        // null source.
        if (residence == null)
            residence = new CityInfo(city);

        return residence;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with the name-only equals for any name, null included.
        return 0;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isReal12Time() {
        return real12Time;
    }

    public boolean removeLifeEvent(BirthInfo le) {
        return lifeEvents.remove(le);
    }

    public void setCity(CityInfo city) {
        this.city = city;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setGMTDate(Calendar date) {
        // Stored as a 1-based month to match the minus one in getGMTDate; seconds and milliseconds
        // are dropped.
        setYear(String.valueOf(date.get(Calendar.YEAR)));
        setMonth(String.valueOf(date.get(Calendar.MONTH) + 1));
        setDay(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
        setHour(String.valueOf(date.get(Calendar.HOUR_OF_DAY)));
        setMinute(String.valueOf(date.get(Calendar.MINUTE)));
    }

    public void setGMTDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        setGMTDate(cal);
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReal12Time(boolean isReal12Time) {
        this.real12Time = isReal12Time;
    }

    public void setResidence(CityInfo residence) {
        this.residence = residence;
    }

    @Override
    public String toString() {
        return name;
    }

    public static Calendar computeUIDate(Calendar realCalendar, float offset) {
        // Works on a new Calendar so the caller's calendar is left unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTime(realCalendar.getTime());
        // Hours become minutes, truncated toward zero: 5.5 gives 330, -3.75 gives -225, and 0.01
        // gives 0.
        cal.add(Calendar.MINUTE, (int) (60f * offset));
        return cal;
    }
}
