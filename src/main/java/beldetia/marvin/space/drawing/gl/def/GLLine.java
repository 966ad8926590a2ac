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
	public GLLine() { _vertices = FloatBuffer.allocate(0); }
	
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
	 * Each vertex holds three floats, so the float count is divided by three.
	 */
	public int getVertexCount() { return _vertices.capacity() / 3; }
	
	/**
	 * The vertices held so far are copied into the new buffer, so init keeps a line's points.
	 */
	@Override protected void allocate()
	{
		FloatBuffer given = _vertices;
		super.allocate();
		_vertices.put(given.rewind()).rewind();
	}
	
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
		
		// When created with no arguments, _vertices is empty at this point, so the default
		// geometry is built.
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
