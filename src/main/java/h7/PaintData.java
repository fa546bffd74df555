package h7;

/**
 * The paint state of a scene node: fill colour and line width.
 */
public class PaintData {
    public Color fill;
    public float lineWidth = 1;

    public PaintData() {
    }

    public PaintData(PaintData other) {
        if (other != null) {
            fill = other.fill;
            lineWidth = other.lineWidth;
        }
    }
}
