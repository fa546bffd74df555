/*
 * Parses the to-be-signed part of an X.509 certificate from an ASN.1 sequence into public fields.
 * The constructor walks the elements by position and shifts every index when the optional tagged
 * version is missing. Trailing tagged elements fill the unique IDs and extensions. The input
 * sequence is kept and returned by toASN1Primitive, so encoding reproduces the parsed input and
 * ignores any later changes to the fields.
 */
package asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

import app.asn1.PairArrayHolder;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

public class TbsCertificate extends ASN1Object implements X509ObjectIdentifiers, PKCSObjectIdentifiers {

    /**
     * Stays null unless the sequence carries an element tagged 3.
     */
    public X509Extensions extensions;

    public ASN1Integer version;

    public ASN1Integer getSerialNumber() {
        return serialNumber;
    }

    public ASN1Integer serialNumber;

    public AlgorithmId signatureAlgorithm;

    public PairArrayHolder getIssuer() {
        return issuer;
    }

    // issuer
    public PairArrayHolder issuer;

    public Time notBefore;
    public Time notAfter;

    public PairArrayHolder subject;

    // publicKey
    public AlgorithmAndValue getSubjectPublicKeyInfo() {

        return publicKeyInfo;
    }

    public AlgorithmAndValue publicKeyInfo;

    public ASN1Sequence sequence;

    @Override
    public ASN1Primitive toASN1Primitive() {
        return sequence;
    }

    public TbsCertificate(ASN1Sequence seq) {
        this.sequence = seq;

        // the tagged version is optional; without it the following fields shift by one
        int offset;
        if (seq.getObjectAt(0) instanceof ASN1TaggedObject) {
            this.version = ASN1Integer.getInstance((ASN1TaggedObject) seq.getObjectAt(0), true);
            offset = 0;
        } else {
            // A missing version defaults to 0, and an offset of -1 moves every later index down by
            // one: the serial sits at 0 instead of 1, and the public key at 5 instead of 6.
            this.version = new ASN1Integer(0L);
            offset = -1;
        }

        this.serialNumber = ASN1Integer.getInstance(seq.getObjectAt(offset + 1));
        this.signatureAlgorithm = AlgorithmId.getInstance(seq.getObjectAt(offset + 2));
        this.issuer = PairArrayHolder.getInstance(seq.getObjectAt(offset + 3));
        // The element after the issuer must be a sequence whose first two elements are notBefore
        // and notAfter; any other type throws ClassCastException.
        ASN1Sequence time = (ASN1Sequence) seq.getObjectAt(offset + 4);
        this.notBefore = Time.getInstance(time.getObjectAt(0));
        this.notAfter = Time.getInstance(time.getObjectAt(1));

        this.subject = PairArrayHolder.getInstance(seq.getObjectAt(offset + 5));
        offset += 6;

        this.publicKeyInfo = AlgorithmAndValue.getInstance(seq.getObjectAt(offset));

        // we might also have unique IDs
        int extras = seq.size() - offset - 1;

        // Trailing elements are read from last to first. With a version and ten elements, offset
        // is 6 and extras is 3, so indexes 9, 8 and 7 are read. Each must be a tagged object, and
        // tags other than 1, 2 and 3 are skipped.
        for (; extras > 0; extras--) {
            ASN1TaggedObject extra = (ASN1TaggedObject) seq.getObjectAt(offset + extras);

            switch (extra.getTagNo()) {
                case 1:
                    issuerUniqueId = ASN1BitString.getInstance(extra, false);
                    break;

                case 2:
                    subjectUniqueId = ASN1BitString.getInstance(extra, false);
                    break;

                case 3:
                    this.extensions = X509Extensions.getInstance(extra);
                    break;

            }
        }
    }

    public static TbsCertificate getInstance(Object o) {
        if (o instanceof TbsCertificate) {
            return (TbsCertificate) o;
        }
        if (o != null) {
            return new TbsCertificate(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    public ASN1BitString subjectUniqueId;
    public ASN1BitString issuerUniqueId;

}
