/*
 * Compares, hashes and formats PairArrayHolder values by reading each one's ASN.1 form as an X.500
 * name and passing it to BouncyCastle's BCStyle. Equality and hashing use the same style, so
 * holders that compare equal also hash alike.
 */
package style;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import app.asn1.PairArrayHolder;
import app.asn1.PairArrayStyle;

/**
 * The default style: BouncyCastle's BCStyle applied to the holder read as an X.500 name.
 */
public class DefaultPairArrayStyle implements PairArrayStyle {
    public static final PairArrayStyle INSTANCE = new DefaultPairArrayStyle();

    @Override
    public boolean areEqual(PairArrayHolder first, PairArrayHolder second) {
        return BCStyle.INSTANCE.areEqual(toName(first), toName(second));
    }

    @Override
    public int calculateHashCode(PairArrayHolder holder) {
        return BCStyle.INSTANCE.calculateHashCode(toName(holder));
    }

    @Override
    public String format(PairArrayHolder holder) {
        return BCStyle.INSTANCE.toString(toName(holder));
    }

    private static X500Name toName(PairArrayHolder holder) {
        // The holder's primitive must parse as an X.500 name. Every method of this style goes
        // through this conversion.
        return X500Name.getInstance(holder.toASN1Primitive());
    }
}
