package app.asn1;

import java.util.Enumeration;

import asn1.Encodable;
import asn1.EncodableChoice;
import asn1.EncodableObject;
import asn1.EncodedSequence;
import asn1.PrimitiveValue;
import asn1.Sequence;
import style.DefaultPairArrayStyle;

/**
 * A sequence of PairSequence entries. Equality, hashing and text are delegated to a
 * PairArrayStyle.
 */
public class PairArrayHolder extends EncodableObject implements EncodableChoice {

    /**
     * Only holders built after this field is changed pick up the new style.
     */
    public static PairArrayStyle defaultCalculator = DefaultPairArrayStyle.INSTANCE;

    public static PairArrayHolder getInstance(Object o) {
        if (o instanceof PairArrayHolder) {
            return (PairArrayHolder) o;
        } else if (o != null) {
            return new PairArrayHolder(Sequence.getInstance(o));
        }

        return null;
    }

    public PairArrayStyle calculator;

    public int hashCode;
    public boolean hashCodeCalculated;

    public PairSequence[] pairs;

    public PairArrayHolder(Sequence seq) {
        this(defaultCalculator, seq);
    }

    public PairArrayHolder(PairArrayStyle calculator, Sequence seq) {
        this.calculator = calculator;
        // Sized from seq.size() and filled in enumeration order. A null element stays null,
        // because PairSequence.getInstance returns null for null.
        this.pairs = new PairSequence[seq.size()];

        Enumeration en = seq.getObjects();
        int index = 0;
        while (en.hasMoreElements()) {
            this.pairs[index++] = PairSequence.getInstance(en.nextElement());
        }
    }

    @Override
    public PrimitiveValue toPrimitive() {
        return new EncodedSequence(this.pairs);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // A plain Sequence is accepted too and compared through its encoding.
        if (!(o instanceof PairArrayHolder) && !(o instanceof Sequence)) {
            return false;
        }

        PrimitiveValue derT = ((Encodable) o).toPrimitive();
        PrimitiveValue otherT = this.toPrimitive();
        // Fast path: identical encodings are equal without consulting the style.
        if (otherT.equals(derT)) {
            return true;
        }
        try {
            // Otherwise the style decides. Any exception, such as a failed conversion, counts as
            // not equal.
            return calculator.areEqual(this, new PairArrayHolder(Sequence.getInstance(((Encodable) o).toPrimitive())));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Computed once on first use and cached, so the style's result must not change for this
        // holder.
        if (!hashCodeCalculated) {
            hashCodeCalculated = true;
            hashCode = calculator.calculateHashCode(this);
        }
        return hashCode;
    }

    public PairSequence[] getPairs() {
        // Returns a copy of the array, so callers cannot swap entries. The PairSequence objects
        // themselves are shared.
        PairSequence[] local = pairs;
        PairSequence[] dup = new PairSequence[local.length];
        System.arraycopy(local, 0, dup, 0, dup.length);
        return dup;
    }

    @Override
    public String toString() {
        return calculator.format(this);
    }

}
