package h7;

/**
 * Where scene nodes are drawn; says whether colour operations are allowed there.
 */
public class RenderContext {
    public final boolean colorAllowed;

    public RenderContext(boolean colorAllowed) {
        this.colorAllowed = colorAllowed;
    }

    public boolean isColorAllowed() {
        return colorAllowed;
    }
}
