/*
 * Parses and re-encodes a two-element ASN.1 sequence: an AlgorithmId followed by a BIT STRING, the
 * shape TbsCertificate reads as its public key info. getInstance passes existing instances
 * through, returns null for null, and otherwise builds one from a sequence. toASN1Primitive writes
 * both fields back out as DER in the same order.
 */
package asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class AlgorithmAndValue extends ASN1Object {
    public AlgorithmId algorithm;
    public ASN1BitString value;

    public AlgorithmAndValue(ASN1Sequence keySeq) {
        // Exactly two elements are required, so a sequence of one or three throws before any field
        // is set.
        if (keySeq.size() != 2) {
            throw new IllegalArgumentException("Bad sequence size: " + keySeq.size());
        }

        Enumeration e = keySeq.getObjects();
        this.algorithm = AlgorithmId.getInstance(e.nextElement());
        this.value = ASN1BitString.getInstance(e.nextElement());
    }

    public static AlgorithmAndValue getInstance(Object key) {
        if (key instanceof AlgorithmAndValue) {
            return (AlgorithmAndValue) key;
        }
        if (key != null) {
            return new AlgorithmAndValue(ASN1Sequence.getInstance(key));
        }
        return null;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.algorithm);
        v.add(this.value);
        return new DERSequence(v);
    }

    public AlgorithmId getAlgorithm() {
        return algorithm;
    }
}
