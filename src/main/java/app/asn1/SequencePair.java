package app.asn1;

import asn1.Encodable;
import asn1.EncodableObject;
import asn1.EncodableVector;
import asn1.EncodedSequence;
import asn1.ObjectIdentifier;
import asn1.PrimitiveValue;
import asn1.Sequence;

/**
 * A two-element sequence made of an object identifier followed by its parameters.
 */
public class SequencePair extends EncodableObject
{
    public ObjectIdentifier algorithm;
    public Encodable parameters;

    public static SequencePair getInstance(Object o)
    {
        if (o instanceof SequencePair)
        {
            return (SequencePair)o;
        }
        else if (o != null)
        {
            return new SequencePair(Sequence.getInstance(o));
        }

        // Null throws here, whereas PairSequence and PairArrayHolder return null.
        throw new IllegalArgumentException("null value in getInstance()");
    }

    public SequencePair(Sequence seq)
    {
        // Throws ClassCastException if the first element is not an ObjectIdentifier.
        algorithm = (ObjectIdentifier)seq.getObjectAt(0);
        parameters = seq.getObjectAt(1);
    }

    public ObjectIdentifier getAlgorithm()
    {
        return algorithm;
    }

    public Encodable getParameters()
    {
        return parameters;
    }

    @Override
    public PrimitiveValue toPrimitive()
    {
        EncodableVector v = new EncodableVector();

        // Written in the same order the constructor reads, so decoding and re-encoding round-trip.
        v.add(algorithm);
        v.add(parameters);

        return new EncodedSequence(v);
    }
}
