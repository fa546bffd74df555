/*
 * Wraps an ASN.1 SET and returns that set unchanged as its encoding. Each accessor call parses the
 * set's elements into SequencePair objects again, and nothing is cached.
 */
package app.asn1;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Primitive;

public class PairSequence
        extends ASN1Object
{
    public ASN1Set sequence;

    /**
     * Same object when already a PairSequence, otherwise parsed through ASN1Set.getInstance; null
     * yields null.
     */
    public static PairSequence getInstance(Object obj)
    {
        if (obj instanceof PairSequence)
        {
            return (PairSequence)obj;
        }
        else if (obj != null)
        {
            return new PairSequence(ASN1Set.getInstance(obj));
        }

        return null;
    }

    public PairSequence(ASN1Set seq)
    {
        this.sequence = seq;
    }

    @Override
    public ASN1Primitive toASN1Primitive()
    {
        return sequence;
    }

    public SequencePair getFirstPair()
    {
        // An empty set gives null here rather than an exception.
        if (sequence.size() == 0)
        {
            return null;
        }
        return SequencePair.getInstance(sequence.getObjectAt(0));
    }

    public SequencePair[] getPairs()
    {
        // A fresh array on every call; a malformed element makes SequencePair throw.
        SequencePair[] pairs = new SequencePair[sequence.size()];
        for (int i = 0; i != pairs.length; i++)
        {
            pairs[i] = SequencePair.getInstance(sequence.getObjectAt(i));
        }
        return pairs;
    }

    public boolean hasMultiplePairs()
    {
        // True only for two or more elements.
        return sequence.size() > 1;
    }
}
