/*
 * Plain holder for a planet, a position and a destination as strings, plus a date, with no checks.
 * The Calendar is stored and returned as the same object, so a caller's later changes show
 * through.
 */
package com.lorvezo.model;

import java.util.Calendar;

public class PlanetReturnInfo {

    private String planet;
    private String position;
    private String destination;
    private Calendar date;

    public PlanetReturnInfo() {
    }

    public Calendar getDate() {
        return date;
    }

    public String getDestination() {
        return destination;
    }

    public String getPlanet() {
        return planet;
    }

    public String getPosition() {
        return position;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setPlanet(String planet) {
        this.planet = planet;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
