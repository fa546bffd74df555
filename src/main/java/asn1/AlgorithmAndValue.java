package asn1;

import java.util.Enumeration;

import asn1core.BitString;
import asn1core.EncodableObject;
import asn1core.EncodableVector;
import asn1core.PrimitiveObject;
import asn1core.Sequence;
import asn1core.DerSequence;

public class AlgorithmAndValue extends EncodableObject {
    public AlgorithmId algorithm;
    public BitString value;

    /**
     * Exactly two elements are expected, the algorithm identifier and then the bit string value.
     * Any other count throws.
     */
    public AlgorithmAndValue(Sequence keySeq) {
        if (keySeq.size() != 2) {
            throw new IllegalArgumentException("Bad sequence size: " + keySeq.size());
        }

        Enumeration e = keySeq.getObjects();
        this.algorithm = AlgorithmId.getInstance(e.nextElement());
        this.value = BitString.getInstance(e.nextElement());
    }

    /**
     * Null gives null and an instance is returned as is; anything else is parsed as a sequence.
     */
    public static AlgorithmAndValue getInstance(Object key) {
        if (key instanceof AlgorithmAndValue) {
            return (AlgorithmAndValue) key;
        }
        if (key != null) {
            return new AlgorithmAndValue(Sequence.getInstance(key));
        }
        return null;
    }

    @Override
    public PrimitiveObject toPrimitive() {
        // Encodes in the order the constructor reads, algorithm then value.
        EncodableVector v = new EncodableVector();
        v.add(this.algorithm);
        v.add(this.value);
        return new DerSequence(v);
    }

    public AlgorithmId getAlgorithm() {
        return algorithm;
    }
}
