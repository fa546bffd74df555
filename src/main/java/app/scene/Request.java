package app.scene;

/**
 * A render request.
 */
public class Request {
}
