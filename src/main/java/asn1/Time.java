package asn1;

import asn1core.ChoiceMarker;
import asn1core.EncodableObject;
import asn1core.GeneralizedTime;
import asn1core.PrimitiveObject;
import asn1core.UtcTime;

/**
 * Holds exactly one UTC or generalized time, because the constructor rejects anything else.
 * getTimeString relies on this for its unchecked cast.
 */
public class Time extends EncodableObject implements ChoiceMarker {
    public PrimitiveObject timeValue;

    public String getTimeString() {
        if (timeValue instanceof UtcTime) {
            return ((UtcTime) timeValue).getTime();
        }

        return ((GeneralizedTime) timeValue).getTime();
    }

    /**
     * Wraps a UTC or generalized time value.
     *
     * @param time the time value
     */
    public Time(PrimitiveObject time) {
        if (!(time instanceof UtcTime) && !(time instanceof GeneralizedTime)) {
            throw new IllegalArgumentException("unknown object passed to Time");
        }

        this.timeValue = time;
    }

    /**
     * return a time object from the given object.
     *
     * @param obj a Time, UTC time or generalized time
     * @exception IllegalArgumentException if the object cannot
     * be converted.
     */
    public static Time getInstance(
        Object obj) {
        // Null passes through as null.
        if (obj == null || obj instanceof Time) {
            return (Time) obj;
        } else if (obj instanceof UtcTime) {
            return new Time((UtcTime) obj);
        } else if (obj instanceof GeneralizedTime) {
            return new Time((GeneralizedTime) obj);
        }

        // obj is non-null here, so getClass() cannot throw.
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    
    @Override 
    public PrimitiveObject toPrimitive() {
        // As a choice, this encodes as the wrapped time value itself, with no surrounding
        // structure.
        return timeValue;
    }

    @Override
    public String toString() {
        return getTimeString();
    }

}
