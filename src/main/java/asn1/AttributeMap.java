package asn1;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import asn1core.EncodableObject;
import asn1core.EncodableVector;
import asn1core.ObjectIdentifier;
import asn1core.PrimitiveObject;
import asn1core.DerSequence;

/**
 * Only keys listed in keyOrder are encoded, in that order, regardless of valuesByKey iteration
 * order.
 */
public class AttributeMap extends EncodableObject {
    public Hashtable valuesByKey;
    public Vector keyOrder;

    // encodes the values in key order
    @Override
    public PrimitiveObject toPrimitive() {
        EncodableVector all = new EncodableVector();
        Enumeration enumeration = keyOrder.elements();
        while (enumeration.hasMoreElements()) {
            // keyOrder must hold ObjectIdentifiers and valuesByKey must hold Attributes, or these
            // casts throw.
            ObjectIdentifier key = (ObjectIdentifier) enumeration.nextElement();
            Attribute enc = (Attribute) valuesByKey.get(key);
            all.add(enc);
        }
        return new DerSequence(all);
    }
}
