package app.scene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import h7.Color;
import h7.PaintData;
import h7.RenderContext;
import h7.RenderException;

/**
 * A node of a drawing scene: bounds, clip, transform, paint and child items.
 */
public class SceneNode implements Item {
    public int type;
    public SceneNode owner;
    public Object document;
    public float[] bounds = new float[4];
    public float[] clip;
    public Transformation transform;
    public PaintData paintData = new PaintData();
    public Map<String, Object> attributes = new HashMap<>();
    public List<Item> children = new ArrayList<>();
    public Color background;
    public Transformation font;
    public float fontSize;
    public float rotation;
    public float scale = 1;
    public boolean attached;
    public boolean visible = true;

    public void onAttach() {
        attached = true;
    }

    public void onDetach() {
        attached = false;
    }

    public void onShow() {
        visible = true;
    }

    public void onHide() {
        visible = false;
    }

    public void setBounds(float x, float y, float w, float h) {
        bounds = new float[] {x, y, w, h};
    }

    public void setClip(float x, float y, float w, float h) {
        clip = new float[] {x, y, w, h};
    }

    public void setFillColor(Color color) {
        paintData.fill = color;
    }

    public void setFont(Transformation text, float fontSize) {
        this.font = text;
        this.fontSize = fontSize;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setSize(Transformation mode, float scale) {
        this.transform = mode;
        this.scale = scale;
    }

    public Item copy() {
        SceneNode node = new SceneNode();
        node.copyFrom(this);
        return node;
    }

    public void setRotation(float r) {
        rotation = r;
    }

    public void setScale(float s) {
        scale = s;
    }

    /**
     * Draws the visible children into the rectangle l, t, r, b around the centre cx, cy.
     */
    public void draw(RenderContext context, float l, float t, float r, float b, float cx, float cy) throws RenderException {
        if (r < l || b < t) {
            throw new RenderException("empty area");
        }
        for (Item child : children) {
            if (child instanceof SceneNode && ((SceneNode) child).visible) {
                ((SceneNode) child).draw(context, l, t, r, b, cx, cy);
            }
        }
    }

    public void copyFrom(SceneNode node) {
        type = node.type;
        bounds = node.bounds.clone();
        transform = node.transform;
        paintData = new PaintData(node.paintData);
        attributes = new HashMap<>(node.attributes);
        children = new ArrayList<>(node.children);
    }

    public void copyFrom(ColorLockedItem node) {
        copyFrom((SceneNode) node);
    }

    public void addChild(ColorLockedItem item, Color fill, float scale) {
        insertChild(item, fill, scale);
    }

    public void attach(ColorLockedItem item) {
        item.owner = this;
        children.add(item);
        item.onAttach();
    }

    public void insertChild(ColorLockedItem item, Color fill, float scale) {
        item.paintData.fill = fill;
        item.scale = scale;
        attach(item);
    }

    public void setRgb(int red, int green, int blue) {
        paintData.fill = new Color(red, green, blue);
    }

    public void setHsv(int h, int s, int v) {
        float[] hsv = {h, s / 100f, v / 100f};
        int rgb = android.graphics.Color.HSVToColor(hsv);
        setRgb((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }
}
