/*
 * Describes a named place by latitude, longitude and time offset, all kept as strings. The numeric
 * getters parse those strings and return zero for an unset one. The numeric setters store the
 * String.valueOf form. copyValues copies the strings as they are, while populateFrom goes through
 * the numeric getters. Cities sort by the collation key of their lowercased names.
 */
package com.lorvezo.model;

import app.core.StringUtils;

public class CityInfo implements Comparable {
    private String name;
    private String latitude;
    private String longitude;
    private String gmt;

    public CityInfo() {
    }

    public CityInfo(CityInfo from) {
        copyValues(from);
    }

    @Override
    public int compareTo(Object o) {
        CityInfo cityInfo = (CityInfo) o;
        return StringUtils.collationKey(name.toLowerCase()).compareTo(StringUtils.collationKey(cityInfo.name.toLowerCase()));
    }

    public void copyValues(CityInfo from) {
        // A null source leaves this object as it is, so new CityInfo(null) gives an empty city.
        if (from == null)
            return;

        this.name = from.name;
        this.longitude = from.longitude;
        this.latitude = from.latitude;
        this.gmt = from.gmt;
    }

    public float getGmt() {
        // An unset offset reads as 0, which means no shift in BirthInfo.computeUIDate; text that
        // is not a number throws NumberFormatException.
        return gmt == null ? 0f : Float.parseFloat(gmt);
    }

    public String getGmtString() {
        return gmt;
    }

    public double getLatitude() {
        return latitude == null ? 0f : Double.parseDouble(latitude);
    }

    public String getLatitudeString() {
        return latitude;
    }

    public double getLongitude() {
        return longitude == null ? 0f : Double.parseDouble(longitude);
    }

    public String getLongitudeString() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public void populateFrom(CityInfo from) {
        // Unlike copyValues, unset values come out as text: a null gmt reads as 0f and is stored
        // as "0.0". A null source throws here.
        setGmt(from.getGmt());
        setName(from.getName());
        setLongitude(from.getLongitude());
        setLatitude(from.getLatitude());
    }

    public void setGmt(float gmt) {
        setGmt(String.valueOf(gmt));
    }

    public void setGmt(String gmt) {
        this.gmt = gmt;
    }

    public void setLatitude(double latitude) {
        setLatitude(String.valueOf(latitude));
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        setLongitude(String.valueOf(longitude));
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
