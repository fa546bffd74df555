/*
 * Base node of a drawing scene. Public fields hold its type, owner node, document, bounds array,
 * transform, paint data and attribute map. Every method except copy is an empty hook, so
 * lifecycle, geometry, colour and child-insertion calls do nothing unless a subclass overrides
 * them.
 */
package app.scene;

import java.util.Map;

/**
 * A node of a drawing scene, with the fields and methods that ColorLockedItem reads and overrides.
 */
public abstract class SceneNode implements Item {
    public int type;
    public SceneNode owner;
    public Object document;
    public float[] bounds;
    public Transformation transform;
    public PaintData paintData;
    public Map<String, Object> attributes;

    public void onAttach() {
    }

    public void onDetach() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void setBounds(float x, float y, float w, float h) {
    }

    public void setClip(float x, float y, float w, float h) {
    }

    public void setFillColor(Color color) {
    }

    public void setFont(Transformation text, float fontSize) {
    }

    public void setBackground(Color background) {
    }

    public void setSize(Transformation mode, float scale) {
    }

    /**
     * The only member a subclass must supply; it returns an Item, which need not be a SceneNode.
     */
    public abstract Item copy();

    public void setRotation(float r) {
    }

    public void setScale(float s) {
    }

    /**
     * Declared to throw RenderException, though this base version never does.
     */
    public void draw(RenderContext context, float l, float t, float r, float b, float cx, float cy) throws RenderException {
    }

    public void copyFrom(ColorLockedItem node) {
    }

    public void addChild(ColorLockedItem item, Color fill, float scale) {
    }

    public void attach(ColorLockedItem item) {
    }

    public void insertChild(ColorLockedItem item, Color fill, float scale) {
    }

    public void setRgb(int red, int green, int blue) {
    }

    public void setHsv(int h, int s, int v) {
    }
}
