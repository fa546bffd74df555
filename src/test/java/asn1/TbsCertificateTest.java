/*
 * Builds a TBSCertificate with Bouncy Castle's V3 generator, encodes it to DER, and parses the
 * bytes with TbsCertificate.getInstance. It then checks the serial number, version, issuer,
 * validity times, signature algorithm and public key against the values put in.
 */
package asn1;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Test;

public class TbsCertificateTest {
    @Test
    public void parsesSerialIssuerValidityAndKeyFromDer() throws Exception {
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new org.bouncycastle.asn1.ASN1Integer(4711));
        AlgorithmIdentifier rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        generator.setSignature(rsa);
        generator.setIssuer(new X500Name("CN=Astro CA,O=Meltetro"));
        generator.setSubject(new X500Name("CN=Someone"));
        generator.setStartDate(new org.bouncycastle.asn1.x509.Time(new Date(0)));
        // 86400000 ms is exactly one day after the epoch.
        generator.setEndDate(new org.bouncycastle.asn1.x509.Time(new Date(86_400_000L)));
        // The public key bit string is the three bytes 1, 2 and 3.
        generator.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(rsa, new byte[] {1, 2, 3}));
        byte[] der = generator.generateTBSCertificate().getEncoded();

        TbsCertificate tbs = TbsCertificate.getInstance(der);

        assertEquals(BigInteger.valueOf(4711), tbs.getSerialNumber().getValue());
        // X.509 stores the version as one less than its number, so a v3 certificate reads 2.
        assertEquals(2, tbs.version.getValue().intValue());
        assertEquals("CN=Astro CA,O=Meltetro", tbs.getIssuer().toString());
        // Validity times come back in the library's time-string form: the epoch start, then one
        // day later.
        assertEquals("700101000000GMT+00:00", tbs.notBefore.getTimeString());
        assertEquals("700102000000GMT+00:00", tbs.notAfter.getTimeString());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), tbs.signatureAlgorithm.algorithm.getId());
        // The key bit string must come back with all three bytes.
        assertEquals(3, tbs.getSubjectPublicKeyInfo().value.getOctets().length);
    }
}
