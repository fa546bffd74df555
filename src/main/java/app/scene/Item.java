package app.scene;

/**
 * Anything that can be placed in a scene.
 */
public interface Item {
}
