package app.scene;

/**
 * A pattern made from a scene item, with its compression level.
 */
public class Effect {
    public final ColorLockedItem source;
    public final int compressionLevel;

    public Effect(ColorLockedItem source, int compressionLevel) {
        this.source = source;
        this.compressionLevel = compressionLevel;
    }
}
