package asn1;

import asn1core.Encodable;
import asn1core.EncodableObject;
import asn1core.EncodableVector;
import asn1core.ObjectIdentifier;
import asn1core.PrimitiveObject;
import asn1core.Sequence;
import asn1core.NullValue;
import asn1core.TaggedObject;
import asn1core.DerSequence;

public class AlgorithmId extends EncodableObject {
    public AlgorithmId(ObjectIdentifier algorithm) {
        this.algorithm = algorithm;
    }

    public AlgorithmId(String algorithm) {
        this.algorithm = new ObjectIdentifier(algorithm);
    }

    public AlgorithmId(ObjectIdentifier algorithm, Encodable parameters) {
        // Marks parameters as present even if null; toPrimitive then encodes an explicit NULL.
        this.hasParameters = true;
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    /**
     * Null and existing instances pass through unchanged, and strings become identifiers. Anything
     * else must parse as a sequence.
     */
    public static AlgorithmId getInstance(Object o) {
        if (o == null || o instanceof AlgorithmId) {
            return (AlgorithmId) o;
        }
        if (o instanceof ObjectIdentifier) {
            return new AlgorithmId((ObjectIdentifier) o);
        }
        if (o instanceof String) {
            return new AlgorithmId((String) o);
        }
        return new AlgorithmId(Sequence.getInstance(o));
    }

    public static AlgorithmId getInstanceTagged(TaggedObject taggedObject, boolean explicit) {
        return getInstance(Sequence.getInstanceTagged(taggedObject, explicit));
    }

    public AlgorithmId(Sequence seq) {
        // The sequence holds the algorithm OID, optionally followed by a single parameters
        // element; any other size throws.
        if (seq.size() < 1 || seq.size() > 2) {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        this.algorithm = ObjectIdentifier.getInstance(seq.getObjectAt(0));
        if (seq.size() == 2) {
            this.hasParameters = true;
            this.parameters = seq.getObjectAt(1);
        } else {
            this.parameters = null;
        }
    }

    @Override
    public PrimitiveObject toPrimitive() {
        EncodableVector vector = new EncodableVector();
        vector.add(this.algorithm);
        // With the flag, null parameters are encoded as NULL. Without the flag, the element is
        // omitted entirely, which gives a different encoding.
        if (this.hasParameters) {
            if (this.parameters != null) {
                vector.add(this.parameters);
            } else {
                vector.add(NullValue.INSTANCE);
            }
        }
        return new DerSequence(vector);
    }

    public ObjectIdentifier getAlgorithm() {
        // Builds a new identifier from the ID string instead of returning the stored field.
        return new ObjectIdentifier(this.algorithm.getId());
    }

    public ObjectIdentifier algorithm;
    public Encodable parameters;
    public boolean hasParameters = false;
}
