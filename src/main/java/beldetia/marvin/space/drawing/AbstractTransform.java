/*
 * Holds the transform state a drawable carries: position, three rotation values plus an optional
 * fourth, and per-axis scale. The setters only store these values, and subclasses apply them in
 * rotate, translate and scale. Defaults are the origin, no rotation and unit scale.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.ITransform;

public abstract class AbstractTransform implements ITransform {
	
	protected float _x;
	protected float _y; 
	protected float _z;
	protected float _h;
	protected float _p;
	protected float _b;
	protected float _d1;
	protected float _d2; 
	protected float _d3;
	
	protected float _r;
	
	public AbstractTransform() {
		_r = 0.0f;
		_x = _y = _z = 0.0f;
		_h = _p = _b = 0.0f;
		_d1 = _d2 = _d3 = 1.0f;
	}
	
	@Override
	public void setPos(float x, float y, float z) {
		_x = x; 
		_y = y; 
		_z = z;
	}

	@Override
	public void setRot(float h, float p, float b) {
		_h = h; 
		_p = p; 
		_b = b;
		// The three-argument form clears the fourth rotation value, so a value from an earlier
		// four-argument call does not carry over.
		_r = 0.0f;
	}

	@Override
	public void setRot(float h, float p, float b, float r) {
		_h = h; 
		_p = p; 
		_b = b; 
		_r = r;
	}
	
	@Override
	public void setScale(float d1, float d2, float d3) {
		_d1 = d1; 
		_d2 = d2; 
		_d3 = d3;
	}
	
	@Override
	public abstract void rotate();
	
	@Override
	public abstract void translate();
	
	@Override
	public abstract void scale();

}
