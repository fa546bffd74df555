/*
 * Holds an object identifier and a companion value taken from the first two positions of an ASN.1
 * SEQUENCE and encodes them back as a two-element DER sequence. Only those two elements are kept,
 * so an input with more elements encodes back shorter.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class SequencePair extends ASN1Object
{
    public ASN1ObjectIdentifier algorithm;
    public ASN1Encodable parameters;

    public static SequencePair getInstance(Object o)
    {
        if (o instanceof SequencePair)
        {
            return (SequencePair)o;
        }
        else if (o != null)
        {
            return new SequencePair(ASN1Sequence.getInstance(o));
        }

        // Unlike the getInstance methods of PairSequence and PairArrayHolder, null is rejected
        // with an exception here.
        throw new IllegalArgumentException("null value in getInstance()");
    }

    public SequencePair(ASN1Sequence seq)
    {
        // Throws ClassCastException if the first element is not an ASN1ObjectIdentifier.
        algorithm = (ASN1ObjectIdentifier)seq.getObjectAt(0);
        // The second element is stored as given, with no type check.
        parameters = seq.getObjectAt(1);
    }

    public ASN1ObjectIdentifier getAlgorithm()
    {
        return algorithm;
    }

    public ASN1Encodable getParameters()
    {
        return parameters;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(algorithm);
        v.add(parameters);

        return new DERSequence(v);
    }
}
