package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

/**
 * The most simple, abstract base class for OpenGL drawables. All objects should extend either from here,
 * or one of the other abstract classes for OpenGL based implementations
 *  
 * This class just defines some basic framework for drawables, but immplements transform and color holding
 *
 */
public abstract class GLDrawableBase extends GLBase implements IDrawable
{
	protected byte[] _color;
	protected ITransform _transform = new GLTransform();
	
	public void color()
	{
		// _color must be set before drawing, because it has no default here.
		gl.glColor3bv(_color, 0);
	}
	
	public void setColor(byte[] color) { _color = color; }
	public ITransform transform() { return _transform; }
}
