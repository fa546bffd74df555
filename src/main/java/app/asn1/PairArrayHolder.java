/*
 * Wraps an ASN.1 SEQUENCE whose elements are each parsed into a PairSequence and hands equality
 * fallback, hashing and text formatting to a PairArrayStyle. getInstance or a constructor parses
 * the whole sequence up front into the pairs array, and toASN1Primitive encodes that array again
 * as a DER sequence. Each holder keeps its own style; the one-argument constructor uses the shared
 * static default. The style computes the hash code once, and two fields cache it.
 */
package app.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import style.DefaultPairArrayStyle;

public class PairArrayHolder extends ASN1Object implements ASN1Choice {

    /**
     * Shared default read by the one-argument constructor; reassigning it affects only holders
     * built afterwards.
     */
    public static PairArrayStyle defaultCalculator = DefaultPairArrayStyle.INSTANCE;

    /**
     * Returns the argument itself when it is already a holder, parses anything else through
     * ASN1Sequence.getInstance, and maps null to null.
     */
    public static PairArrayHolder getInstance(Object o) {
        if (o instanceof PairArrayHolder) {
            return (PairArrayHolder) o;
        } else if (o != null) {
            return new PairArrayHolder(ASN1Sequence.getInstance(o));
        }

        return null;
    }

    public PairArrayStyle calculator;

    /**
     * The flag, not the value, marks the cache as filled, so a computed hash of zero is still
     * reused.
     */
    public int hashCode;
    public boolean hashCodeCalculated;

    public PairSequence[] pairs;

    public PairArrayHolder(ASN1Sequence seq) {
        this(defaultCalculator, seq);
    }

    public PairArrayHolder(PairArrayStyle calculator, ASN1Sequence seq) {
        this.calculator = calculator;
        // The array is sized from seq.size() and filled in enumeration order, so pairs[i] always
        // matches the i-th sequence element.
        this.pairs = new PairSequence[seq.size()];

        Enumeration en = seq.getObjects();
        int index = 0;
        while (en.hasMoreElements()) {
            this.pairs[index++] = PairSequence.getInstance(en.nextElement());
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        // Encodes the current array, so replacing an entry in pairs changes later encodings and
        // equality results.
        return new DERSequence(this.pairs);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // A plain ASN1Sequence is accepted too and compared through its encoding.
        if (!(o instanceof PairArrayHolder) && !(o instanceof ASN1Sequence)) {
            return false;
        }

        // Equal encodings end the check early; otherwise the other object is rebuilt as a holder
        // using the default style and compared by this holder's style, and any exception from that
        // rebuild or comparison yields false.
        ASN1Primitive derT = ((ASN1Encodable) o).toASN1Primitive();
        ASN1Primitive otherT = this.toASN1Primitive();
        if (otherT.equals(derT)) {
            return true;
        }
        try {
            return calculator.areEqual(this, new PairArrayHolder(ASN1Sequence.getInstance(((ASN1Encodable) o).toASN1Primitive())));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The first call computes and stores the hash; later changes to pairs do not alter the
        // value returned.
        if (!hashCodeCalculated) {
            hashCodeCalculated = true;
            hashCode = calculator.calculateHashCode(this);
        }
        return hashCode;
    }

    public PairSequence[] getPairs() {
        // The returned array is new, but it holds the same PairSequence objects.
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
