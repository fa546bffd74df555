package app.scene;

/**
 * A 2D affine transform.
 */
public class Transformation {
}
