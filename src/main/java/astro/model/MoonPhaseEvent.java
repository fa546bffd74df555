/*
 * Records a lunar phase together with its timestamp and a Planet position. Sorting, equality and
 * hashing all use only the timestamp, so two events at the same instant count as equal and one
 * replaces the other in a set or as a map key.
 */
package astro.model;

import java.util.Objects;

public class MoonPhaseEvent implements Comparable<MoonPhaseEvent> {
    public enum Phase {
        NEW(0), FIRST_QUARTER(90), FULL(180), LAST_QUARTER(270);

        public int angle;

        Phase(int angle) {
            this.angle = angle;
        }
    }

    public Phase phase;
    public long timestamp;
    public Planet position;

    @Override
    public int compareTo(MoonPhaseEvent other) {
        return Long.compare(timestamp, other.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MoonPhaseEvent that = (MoonPhaseEvent) o;

        return timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp);
    }
}
