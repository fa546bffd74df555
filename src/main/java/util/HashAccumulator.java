package util;

/**
 * Builds a hash code from a series of values: starts at 1 and folds each in as 31 * h + hash.
 */
public class HashAccumulator {
    private int hash = 1;

    public HashAccumulator append(double value) {
        long bits = Double.doubleToLongBits(value);
        // Same folding as Double.hashCode: 0.0 and -0.0 differ, and all NaNs match.
        hash = 31 * hash + (int) (bits ^ (bits >>> 32));
        return this;
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
