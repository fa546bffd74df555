/*
 * Wraps a byte array and encodes it as a DER OCTET STRING.
 */
package asn1;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class OctetStringValue extends ASN1Object {
    public byte[] bytes;

    @Override
    public ASN1Primitive toASN1Primitive() {
        return new DEROctetString(bytes);
    }
}
