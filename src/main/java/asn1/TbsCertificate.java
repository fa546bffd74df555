package asn1;

import asn1core.BitString;
import asn1core.DerTaggedObject;
import asn1core.EncodableObject;
import asn1core.IntegerValue;
import asn1core.PrimitiveObject;
import asn1core.Sequence;
import asn1core.TaggedObject;

import app.asn1.PairArrayHolder;
import certs.CertificateConstants;

public class TbsCertificate extends EncodableObject implements Canvas2, CertificateConstants {

    public CertificateExtensions extensions;

    public IntegerValue version;

    public IntegerValue getSerialNumber() {
        return serialNumber;
    }

    public IntegerValue serialNumber;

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

    public Sequence sequence;

    @Override
    public PrimitiveObject toPrimitive() {
        // Returns the sequence this was parsed from, so changes to the fields after construction
        // never reach the encoding.
        return sequence;
    }

    public TbsCertificate(Sequence seq) {
        this.sequence = seq;

        // the tagged version is optional; without it the following fields shift by one
        int offset;
        if (seq.getObjectAt(0) instanceof DerTaggedObject) {
            this.version = IntegerValue.getInstanceTagged((TaggedObject) seq.getObjectAt(0), true);
            offset = 0;
        } else {
            this.version = new IntegerValue(0L);
            // With offset -1, offset + 1 reads index 0, so the serial number becomes the first
            // element. The version defaults to 0.
            offset = -1;
        }

        this.serialNumber = IntegerValue.getInstance(seq.getObjectAt(offset + 1));
        this.signatureAlgorithm = AlgorithmId.getInstance(seq.getObjectAt(offset + 2));
        this.issuer = PairArrayHolder.getInstance(seq.getObjectAt(offset + 3));
        // Validity is a two-element sequence holding not-before and then not-after.
        Sequence time = (Sequence) seq.getObjectAt(offset + 4);
        this.notBefore = Time.getInstance(time.getObjectAt(0));
        this.notAfter = Time.getInstance(time.getObjectAt(1));

        this.subject = PairArrayHolder.getInstance(seq.getObjectAt(offset + 5));
        // Now indexes the public key info: 6 with a version tag, 5 without.
        offset += 6;

        this.publicKeyInfo = AlgorithmAndValue.getInstance(seq.getObjectAt(offset));

        // we might also have unique IDs
        int extras = seq.size() - offset - 1;

        // Elements after the public key are visited from the last back to the first, and each must
        // be a tagged object. Tag 1 is the issuer ID, 2 the subject ID, 3 the extensions; other
        // tags are ignored.
        for (; extras > 0; extras--) {
            DerTaggedObject extra = (DerTaggedObject) seq.getObjectAt(offset + extras);

            switch (extra.getTagNo()) {
                case 1:
                    // The unique IDs are implicitly tagged, unlike the explicitly tagged version.
                    issuerUniqueId = BitString.getInstanceTagged(extra, false);
                    break;

                case 2:
                    subjectUniqueId = BitString.getInstanceTagged(extra, false);
                    break;

                case 3:
                    this.extensions = CertificateExtensions.getInstance(extra);
                    break;

            }
        }
    }

    /**
     * Null gives null; an existing instance is returned unchanged.
     */
    public static TbsCertificate getInstance(Object o) {
        if (o instanceof TbsCertificate) {
            return (TbsCertificate) o;
        }
        if (o != null) {
            return new TbsCertificate(Sequence.getInstance(o));
        }
        return null;
    }

    public BitString subjectUniqueId;
    public BitString issuerUniqueId;

}
