/*
 * Checks that preConcatenate makes a scale that doubles x and flips and triples y run after an
 * existing rotate-and-move, by pushing two points through transformPoints and comparing them with
 * hand-computed results.
 */
package geom.affine;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class AffineMatrixTest {

    @Test
    public void preConcatenateAppliesTheGivenTransformAfterThisOne() {
        double cos = Math.cos(Math.toRadians(30)), sin = Math.sin(Math.toRadians(30));
        // rotate 30 degrees, then move by (5, -1)
        AffineMatrix matrix = new AffineMatrix(cos, sin, -sin, cos, 5, -1);
        matrix.preConcatenate(new AffineMatrix(2.0, 0.0, 0.0, -3.0, 0.0, 0.0));

        float[] points = {0, 0, 3, -2};
        // Source and destination are the same array from offset 0, two points, so the results
        // overwrite the inputs that the assertion then reads.
        matrix.transformPoints(points, 0, points, 0, 2);
        // by hand: (0, 0) -> (5, -1) -> (10, 3); (3, -2) -> (8.598, -1.232) -> (17.196, 3.696)
        assertArrayEquals(new float[] {10, 3, 17.196f, 3.696f}, points, 0.001f);
    }
}
