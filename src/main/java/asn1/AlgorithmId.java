/*
 * Models an algorithm identifier, an object identifier with optional parameters, that is parsed
 * from a one- or two-element sequence and written back as DER. The hasParameters flag keeps absent
 * parameters apart from present ones, so a parsed one-element sequence re-encodes as one element
 * and a two-element sequence as two. getInstance accepts several input forms and sends sequences
 * to the sequence constructor.
 */
package asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;

public class AlgorithmId extends ASN1Object {
    public AlgorithmId(ASN1ObjectIdentifier algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * The string must be a dotted identifier such as "1.2.3"; the library constructor rejects
     * other forms with an exception.
     */
    public AlgorithmId(String algorithm) {
        this.algorithm = new ASN1ObjectIdentifier(algorithm);
    }

    public AlgorithmId(ASN1ObjectIdentifier algorithm, ASN1Encodable parameters) {
        // Marks parameters as present even if null; toASN1Primitive then encodes an explicit NULL.
        this.hasParameters = true;
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    /**
     * Null comes back as null. Anything that is not an AlgorithmId, identifier or String must
     * convert to a sequence, or ASN1Sequence.getInstance throws.
     */
    public static AlgorithmId getInstance(Object o) {
        if (o == null || o instanceof AlgorithmId) {
            return (AlgorithmId) o;
        }
        if (o instanceof ASN1ObjectIdentifier) {
            return new AlgorithmId((ASN1ObjectIdentifier) o);
        }
        if (o instanceof String) {
            return new AlgorithmId((String) o);
        }
        return new AlgorithmId(ASN1Sequence.getInstance(o));
    }

    public static AlgorithmId getInstanceTagged(ASN1TaggedObject taggedObject, boolean explicit) {
        return getInstance(ASN1Sequence.getInstance(taggedObject, explicit));
    }

    public AlgorithmId(ASN1Sequence seq) {
        if (seq.size() < 1 || seq.size() > 2) {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }
        this.algorithm = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
        if (seq.size() == 2) {
            this.hasParameters = true;
            this.parameters = seq.getObjectAt(1);
        } else {
            this.parameters = null;
        }
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(this.algorithm);
        if (this.hasParameters) {
            if (this.parameters != null) {
                vector.add(this.parameters);
            } else {
                vector.add(DERNull.INSTANCE);
            }
        }
        return new DERSequence(vector);
    }

    public ASN1ObjectIdentifier getAlgorithm() {
        // Builds a fresh identifier from the dotted string, so callers get a separate object
        // rather than the stored field.
        return new ASN1ObjectIdentifier(this.algorithm.getId());
    }

    public ASN1ObjectIdentifier algorithm;
    public ASN1Encodable parameters;
    /**
     * False after the two one-argument constructors and after parsing a one-element sequence; the
     * encoder adds a parameters element only when this is true.
     */
    public boolean hasParameters = false;
}
