package app.asn1;

/**
 * Decides equality, hashing and text of a PairArrayHolder.
 */
public interface PairArrayStyle {
    /**
     * Hash codes must agree with areEqual: equal holders give equal hashes.
     */
    boolean areEqual(PairArrayHolder first, PairArrayHolder second);

    int calculateHashCode(PairArrayHolder holder);

    String format(PairArrayHolder holder);
}
