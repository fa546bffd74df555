package app.scene;

/**
 * A colour of a drawing scene.
 */
public class Color {
}
