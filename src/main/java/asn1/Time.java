package asn1;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

/**
 * Holds exactly one UTC or generalized time, because the constructor rejects anything else.
 * getTimeString relies on this for its unchecked cast.
 */
public class Time extends ASN1Object implements ASN1Choice {
    public ASN1Primitive timeValue;

    public String getTimeString() {
        if (timeValue instanceof ASN1UTCTime) {
            return ((ASN1UTCTime) timeValue).getTime();
        }

        return ((ASN1GeneralizedTime) timeValue).getTime();
    }

    /**
     * Wraps a UTC or generalized time value.
     *
     * @param time the time value
     */
    public Time(ASN1Primitive time) {
        if (!(time instanceof ASN1UTCTime) && !(time instanceof ASN1GeneralizedTime)) {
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
        } else if (obj instanceof ASN1UTCTime) {
            return new Time((ASN1UTCTime) obj);
        } else if (obj instanceof ASN1GeneralizedTime) {
            return new Time((ASN1GeneralizedTime) obj);
        }

        // obj is non-null here, so getClass() cannot throw.
        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    
    @Override 
    public ASN1Primitive toASN1Primitive() {
        // As a choice, this encodes as the wrapped time value itself, with no surrounding
        // structure.
        return timeValue;
    }

    @Override
    public String toString() {
        return getTimeString();
    }

}
