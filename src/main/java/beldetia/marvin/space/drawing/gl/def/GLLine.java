package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.DrawableFactory;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;

/**
 * OpenGL Implentation of drawing a line (or loop) drawable.
 *
 */
public class GLLine extends GLDrawableGeometryBase
{
	/**
	 * This value is read when the object is constructed, so the settings provider must already be
	 * available.
	 */
	private float _lineWidth = DrawableFactory.GetSettingsProvider().GetLineWidth();
	
	public GLLine(FloatBuffer ver)
	{
		_vertices = BufferUtil.copyFloatBuffer(ver);
	}
	public GLLine() {}
	
	/**
	 * This is a heap buffer, unlike the direct buffers from BufferUtil.
	 */
	private GLLine(int size)	{ _vertices = FloatBuffer.allocate(size); }
	
	public static GLLine FromArray(float[] vertices)
	{
		GLLine ret = new GLLine(vertices.length);
		ret._vertices.put(vertices);
		return ret;
	}
	
	public int getElementType() { return GL.GL_LINES; }
	/**
	 * Note that this returns the float count, not the vertex count, so glDrawArrays is asked for
	 * three times as many vertices as exist.
	 */
	public int getVertexCount() { return _vertices.capacity(); }
	
	public void draw()
	{
		// Lighting is switched off so the line colour is drawn flat, then switched back on.
		gl.glDisable(GL.GL_LIGHTING);
		gl.glLineWidth(_lineWidth);
		super.draw();
		gl.glEnable(GL.GL_LIGHTING);
	}

	@Override protected void createGeometry()
	{		
		
		// When created with no arguments, _vertices is null at this point, because allocate has
		// not run for this path.
		if(_vertices.capacity() <= 0)
		{
			_vertices = BufferUtil.newFloatBuffer(2*3);
			_vertices.put(0);
			_vertices.put(-0.5f);
			_vertices.put(0);
			_vertices.put(0);
			_vertices.put(0.5f);
			_vertices.put(0);
		
		}
	}
	@Override public void select(boolean selected) 
	{
		if(selected)
			_lineWidth = DrawableFactory.GetSettingsProvider().GetSelectedLineWidth();
		else
			_lineWidth = DrawableFactory.GetSettingsProvider().GetLineWidth();
	}
}
