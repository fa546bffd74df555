package geom.affine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AffineMatrixTest {
    @Test
    public void preConcatenateAppliesTheOtherTransformAfterThisOne() {
        AffineMatrix translate = new AffineMatrix(1.0, 0.0, 0.0, 1.0, 1.0, 0.0);
        AffineMatrix scale = new AffineMatrix(2.0, 0.0, 0.0, 2.0, 0.0, 0.0);

        translate.preConcatenate(scale);
        float[] point = new float[2];
        translate.transformPoints(new float[] {0, 0}, 0, point, 0, 1);

        assertArrayEquals(new float[] {2, 0}, point, 0f);
    }

    @Test
    public void equalMatricesAndPointsHashAlike() {
        assertEquals(new AffineMatrix(1.0, 2.0, 3.0, 4.0, 5.0, 6.0).hashCode(), new AffineMatrix(1.0, 2.0, 3.0, 4.0, 5.0, 6.0).hashCode());
        assertEquals(new AffineMatrix(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), new AffineMatrix(1f, 2f, 3f, 4f, 5f, 6f));
        assertEquals(new Point.FloatPoint(1.5f, 2f).hashCode(), new Point.FloatPoint(1.5f, 2f).hashCode());
    }
}
