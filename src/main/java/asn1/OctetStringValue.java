package asn1;

import asn1core.EncodableObject;
import asn1core.PrimitiveObject;
import asn1core.DerOctetString;

public class OctetStringValue extends EncodableObject {
    public byte[] bytes;

    @Override
    public PrimitiveObject toPrimitive() {
        // Wraps the current bytes in a DER octet string on every call.
        return new DerOctetString(bytes);
    }
}
