package app.scene;

/**
 * A pattern made from a scene item.
 */
public class Effect {
    /**
     * Takes a ColorLockedItem specifically, not any Item or SceneNode.
     */
    public Effect(ColorLockedItem source, int compressionLevel) {
    }
}
