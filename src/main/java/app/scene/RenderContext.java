package app.scene;

/**
 * Where scene nodes are drawn; says whether colour operations are allowed there.
 */
public class RenderContext {
    /**
     * A public field, so it can be set directly. It defaults to false, and isColorAllowed returns
     * it as it is.
     */
    public boolean colorAllowed;

    public boolean isColorAllowed() {
        return colorAllowed;
    }
}
