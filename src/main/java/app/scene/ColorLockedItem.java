/*
 * A scene node whose lifecycle, layout, color and child methods nearly all call ensureColorAllowed
 * first. While colorLocked is true, that call throws a RuntimeException with the localized
 * "colorNotAllowed" message, before SceneNode's version runs. When unlocked, each override simply
 * defers to SceneNode. draw is the exception: a locked item still draws when the RenderContext
 * allows color. copy and the plain getters skip the check.
 */
package app.scene;

import com.lowagie.text.error_messages.MessageLocalization;

public final class ColorLockedItem extends SceneNode {

	public boolean colorLocked= false;
	public float offsetY;
	public float offsetX;
	public Color color;

	public ColorLockedItem() {
		type= 3;
	}

	@Override
	public void onAttach() {
		ensureColorAllowed();
		super.onAttach();
	}

	@Override
	public void onDetach() {
		ensureColorAllowed();
		super.onDetach();
	}

	@Override
	public void onShow() {
		ensureColorAllowed();
		super.onShow();
	}

	@Override
	public void onHide() {
		ensureColorAllowed();
		super.onHide();
	}

	@Override
	public void setBounds(float x, float y, float w, float h) {
		ensureColorAllowed();
		super.setBounds(x, y, w, h);
	}

	@Override
	public void setClip(float x, float y, float w, float h) {
		ensureColorAllowed();
		super.setClip(x, y, w, h);
	}

	@Override
	public void setFillColor(Color color) {
		ensureColorAllowed();
		super.setFillColor(color);
	}

	@Override
	public void setFont(Transformation text, float fontSize) {
		ensureColorAllowed();
		super.setFont(text, fontSize);
	}

	@Override
	public void setBackground(Color background) {
		ensureColorAllowed();
		super.setBackground(background);
	}

	@Override
	public void setSize(Transformation mode, float scale) {
		ensureColorAllowed();
		super.setSize(mode, scale);
	}

	@Override
	public Item copy() {
		ColorLockedItem i= new ColorLockedItem();
		i.owner= owner;
		i.document= document;
		i.bounds= bounds;
		i.transform= transform;
		i.paintData= new PaintData(paintData);
		
		i.offsetX= offsetX;
		i.offsetY= offsetY;
		i.attributes= attributes;
		
		i.colorLocked= colorLocked;
		i.color= color;
		
		return i;
	}
	
	@Override
	public void setRotation(float r) {
		ensureColorAllowed();
		super.setRotation(r);
	}
	
	@Override
	public void setScale(float s) {
		ensureColorAllowed();
		super.setScale(s);
	}
	
	/**
	 * Every guarded override calls this before delegating, so when locked the superclass method
	 * never runs.
	 */
	public void ensureColorAllowed() {
		if (colorLocked) {
			throw new RuntimeException(MessageLocalization.getComposedMessage("colorNotAllowed"));
		}
	}

	public Color getColor() {
		return color;
	}

	public Effect createEffect(int absolute) {
		return new Effect(this, absolute);
	}

	public float getOffsetX() {
		return offsetX;
	}

	@Override
	public void draw(RenderContext context, float l, float t, float r, float b, float cx, float cy) throws RenderException {
		// A locked item may still be drawn by a context that permits color.
		if (colorLocked && !context.isColorAllowed()) {
			// Reached only when the item is locked and the context forbids color, so this call
			// always throws and super.draw is skipped.
			ensureColorAllowed();
		}

		super.draw(context, l, t, r, b, cx, cy);
	}

	public float getOffsetY() {
		return offsetY;
	}

	public boolean isColorLocked() {
		return colorLocked;
	}
	
	@Override
	public void copyFrom(ColorLockedItem node) {
		ensureColorAllowed();
		super.copyFrom(node);
	}
	
	@Override
	public void addChild(ColorLockedItem i, Color fill, float scale) {
		ensureColorAllowed();
		super.addChild(i, fill, scale);
	}
	
	@Override
	public void attach(ColorLockedItem item) {
		ensureColorAllowed();
		super.attach(item);
	}
	
	@Override
	public void insertChild(ColorLockedItem i, Color fill, float scale) {
		ensureColorAllowed();
		super.insertChild(i, fill, scale);
	}
	
	@Override
	public void setRgb(int red, int green, int blue) {
		ensureColorAllowed();
		super.setRgb(red, green, blue);
	}
	
	@Override
	public void setHsv(int h, int s, int v) {
		ensureColorAllowed();
		super.setHsv(h, s, v);
	}
}
