package h7;

/**
 * A colour of a drawing scene.
 */
public class Color {
}
