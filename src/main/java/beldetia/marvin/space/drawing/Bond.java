/*
 * Creates a factory bond drawable and orients it from start to end: it is placed at start, rotated
 * from the +z direction toward the bond direction and stretched along z by the bond length.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

public class Bond implements IDrawable {

	protected IDrawable _drawable;
	
	public Bond(int gl, int bondtype, float[] start, float[] end, byte[] color) throws DrawableException {			
		_drawable = DrawableFactory.Get().CreateBond(gl, bondtype); 
		
		// Direction from start to end. After dividing by len it becomes a unit vector, and len
		// keeps the bond length.
		double pos[] = new double[] { end[0] - start[0], end[1] - start[1], end[2] - start[2] };
		
		//normalize pos
		double len = Math.sqrt(pos[0] * pos[0] + pos[1] * pos[1] + pos[2] * pos[2]);
		pos[0] /= len;
		pos[1] /= len;
		pos[2] /= len;
		
		double forward[] = new double[] { 0.0, 0.0, 1.0};
		
		double angle = VectorUtil.RadToDeg(VectorUtil.Dot(pos, forward));
		
		double axis[] = VectorUtil.Cross(pos, forward);
		
		
		_drawable.transform().setRot((float)axis[0], (float)axis[1], (float)axis[2], (float)-angle);
		_drawable.transform().setPos(start[0], start[1], start[2]);
		// Only z is scaled, by len, so a bond from (0,0,0) to (0,0,3) gets scale (1,1,3).
		_drawable.transform().setScale(1.0f, 1.0f, (float)len);
		
		_drawable.setColor(color);
		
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
	public void select(boolean sel) {
		_drawable.select(sel);
	}
	
	@Override
	public ITransform transform() {
		return _drawable.transform();
	}
	
	@Override
	public void setColor(byte[] color) { 
		_drawable.setColor(color);
	}

}
