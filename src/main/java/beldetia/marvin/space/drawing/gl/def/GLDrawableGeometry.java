/*
 * Adds a normal buffer the same size as the vertex buffer. It is allocated alongside the vertices
 * during init, so createGeometry can fill both, and GL's normal array is pointed at it, rewound,
 * before each draw.
 */
package beldetia.marvin.space.drawing.gl.def;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;

public abstract class GLDrawableGeometry extends GLDrawableGeometryBase
{
	protected FloatBuffer _normals;
	
	public void draw()
	{
		gl.glNormalPointer(GL.GL_FLOAT, 0, _normals.rewind());
		super.draw();
	}
	
	protected void allocate()
	{
		super.allocate();
		_normals = BufferUtil.newFloatBuffer(getVertexCount()*3);
	}
}
