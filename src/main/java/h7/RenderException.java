package h7;

/**
 * Drawing a scene failed.
 */
public class RenderException extends Exception {
    public RenderException(String message) {
        super(message);
    }
}
