/*
 * Wraps a factory-made aromatic ring drawable, setting its position, rotation, scale and color at
 * construction and forwarding every IDrawable call to it.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

public class AromaticRing implements IDrawable {

	protected IDrawable _drawable;
	
	public AromaticRing(int gl, float radius, float[] pos, float[] rot, float[] scale) throws DrawableException {
		// Shrinks the ring so it sits inside the bond cylinders and atom balls: with radius 1.4
		// and bond, ball and inset values of 0.1, 0.3 and 0.2, the ring radius is 0.8.
		float ringRadius = radius - (DrawableFactory.GetSettingsProvider().GetBondRadius() + DrawableFactory.GetSettingsProvider().GetBallRadius() + DrawableFactory.GetSettingsProvider().GetARingInset());
		_drawable = DrawableFactory.Get().CreateAromaticRing(gl, ringRadius); 
		transform().setPos(pos[0], pos[1], pos[2]);
		transform().setRot(rot[0], rot[1], rot[2], rot[3]);
		transform().setScale(scale[0], scale[1], scale[2]);
		
		setColor(DrawableFactory.GetSettingsProvider().getConstantColor());
		
		// Called last, once the transform and color are in place on the wrapped drawable.
		init();
	}
	
	@Override
	public void draw() {
		_drawable.draw();
	}

	@Override
	public void init() {
		_drawable.init();
	}

	@Override
	public ITransform transform() {
		return _drawable.transform();
	}

	@Override
	public void setColor(byte[] color) {
		_drawable.setColor(color);
	}
	
	@Override
	public void select(boolean sel) {
		_drawable.select(sel);
	}
}
