package app.scene;

/**
 * Drawing a scene failed.
 */
public class RenderException extends Exception {
    /**
     * A checked exception, so callers of draw must catch or declare it.
     */
    public RenderException(String message) {
        super(message);
    }
}
