package app.scene;

/**
 * The paint state of a scene node.
 */
public class PaintData {
    /**
     * Copy constructor. It reads from other and leaves other unchanged.
     */
    public PaintData(PaintData other) {
    }
}
