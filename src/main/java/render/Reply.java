package render;

/**
 * The answer to a render request.
 */
public class Reply {
}
