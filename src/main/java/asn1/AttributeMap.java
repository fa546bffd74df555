/*
 * Holds attributes keyed by object identifier in a hashtable, with a separate vector that fixes
 * the order in which they are written as a DER sequence.
 */
package asn1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.x509.Attribute;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class AttributeMap extends ASN1Object {
    public Hashtable valuesByKey;
    public Vector keyOrder;

    // encodes the values in key order
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector all = new ASN1EncodableVector();
        Enumeration enumeration = keyOrder.elements();
        while (enumeration.hasMoreElements()) {
            ASN1ObjectIdentifier key = (ASN1ObjectIdentifier) enumeration.nextElement();
            // Each entry in keyOrder must be an ASN1ObjectIdentifier that maps to an Attribute;
            // any other type fails the casts with ClassCastException.
            Attribute enc = (Attribute) valuesByKey.get(key);
            all.add(enc);
        }
        return new DERSequence(all);
    }
}
