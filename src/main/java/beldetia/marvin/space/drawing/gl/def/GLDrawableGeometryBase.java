/*
 * Holds a vertex buffer of three floats per vertex. init sizes it from getVertexCount and then
 * calls createGeometry, so subclasses must set the fields that count depends on before they call
 * init.
 */
package beldetia.marvin.space.drawing.gl.def;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;

public abstract class GLDrawableGeometryBase extends GLDrawableBase
{
	protected FloatBuffer _vertices;
	
	public abstract int getVertexCount();
	public abstract int getElementType();
	protected abstract void createGeometry();

	public void init()
	{		
		allocate();		
		createGeometry();
	}
	
	public void draw()
	{		
		// rewind resets the position that createGeometry's puts left at the end of the buffer, so
		// GL reads from the first vertex.
		gl.glVertexPointer(3, GL.GL_FLOAT, 0, _vertices.rewind());		
		gl.glDrawArrays(getElementType(), 0, getVertexCount());
	}
	
	protected void allocate()
	{
		_vertices = BufferUtil.newFloatBuffer(getVertexCount()*3);
	}
}
