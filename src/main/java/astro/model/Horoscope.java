/*
 * Holds one computed chart: the four angle houses, the list of house cusps and the list of
 * planets, with lookups by house number and planet type. Lists set through setHouses and
 * setPlanets are fixed-size views over the arrays passed in.
 */
package astro.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import astro.model.House.HouseNumber;
import astro.model.Planet.PlanetType;

public class Horoscope {

	public House ascendant;
	public House descendant;
	public House midheaven;
	public House imumCoeli;
	public List<House> houses;
	public List<Planet> planets;

	public House getAscendant() {
		return ascendant;
	}

	/**
	 * Collects planets whose type name is in names, in planet-list order, then appends every house
	 * in houseSet unfiltered; planets must be set before calling.
	 */
	public List<Point> selectBodies(Set<String> names, List<House> houseSet) {

		List<Point> input = new ArrayList<>();
		for (int i = 0; i < planets.size(); i++) {
			boolean approved = names.contains(planets.get(i).getType().name());
			if (approved) {
				input.add(planets.get(i));
			}
		}
		input.addAll(houseSet);
		return input;
	}

	public House getDescendant() {
		return descendant;
	}

	/**
	 * ASC, IC, DESC and MC return their own fields even though they share values with I, IV, VII
	 * and X; other numbers are searched in houses by identity, giving null when absent.
	 */
	public House getHouseByNumber(HouseNumber n) {

		if (n.equals(HouseNumber.ASC)) {
			return ascendant;
		} else
		if (n.equals(HouseNumber.IC)) {
			return imumCoeli;
		} else
		if (n.equals(HouseNumber.DESC)) {
			return descendant;
		} else
		if (n.equals(HouseNumber.MC)) {
			return midheaven;
		} else {
			for (House h : houses) {
				if (h.getNumber() == n) {
					return h;
				}
			}
		}
		return null;
	}

	public House[] getHouseArray() {
		// Returns a new array, so changing it leaves the list untouched.
		return houses.toArray(new House[0]);
	}

	public House getImumCoeli() {
		return imumCoeli;
	}

	public House getMidheaven() {
		return midheaven;
	}

	public Planet getPlanetByType(PlanetType pt) {
		for (Planet p : planets) {
			if (p.getType() == pt) {
				return p;
			}
		}
		return null;
	}

	public Planet[] getPlanetArray() {
		return planets.toArray(new Planet[0]);
	}

	public void setAscendant(House ascendant) {
		this.ascendant = ascendant;
	}

	public void setDescendant(House descendant) {
		this.descendant = descendant;
	}

	/**
	 * The view writes through to the caller's array; index 0 is then overwritten with the last
	 * element, so that House sits in two slots.
	 */
	public void setHouses(House[] houses) {
		this.houses = Arrays.asList(houses);
		this.houses.set(0, this.houses.get(this.houses.size() - 1));
	}

	public void setImumCoeli(House imumCoeli) {
		this.imumCoeli = imumCoeli;
	}

	public void setMidheaven(House midheaven) {
		this.midheaven = midheaven;
	}

	public void setPlanets(Planet[] planets) {
		// Fixed-size view over the array; add or remove on planets throws.
		this.planets = Arrays.asList(planets);
	}

}
