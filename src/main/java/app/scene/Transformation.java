package app.scene;

/**
 * A 2D affine transform, as the six numbers a b c d e f.
 */
public class Transformation {
    public final float[] values;

    public Transformation(float a, float b, float c, float d, float e, float f) {
        values = new float[] {a, b, c, d, e, f};
    }
}
