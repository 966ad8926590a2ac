/*
 * Draws a lit tube from a Cylinder as one triangle strip with normals, climbing the segments one
 * after another.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.Cylinder;

import javax.media.opengl.GL;

public class GLCylinder extends GLDrawableGeometry
{
	private Cylinder _cyl;
	
	public GLCylinder(float r, float h, int s, int seg)
	{
		_cyl = new Cylinder(r,h,s,seg);
		init();
	}
	
	public GLCylinder() {
		_cyl = new Cylinder();
		init();
		
	}

	@Override public int getElementType() { return GL.GL_TRIANGLE_STRIP; }
	@Override public int getVertexCount() { return (_cyl.getS()+2)*2*_cyl.getSeg(); } // 2 -- metszetenek ket pontja
	
	@Override protected void createGeometry()
	{
		for (int level = 0; level < _cyl.getSeg(); level++)
		{
			int s;
			// Each s pairs an upper-ring point with a lower-ring point. s runs up to _s inclusive,
			// and angle 2π repeats s = 0, so the wall closes.
			for (s=0; s<=_cyl.getS();s++) {
				_cyl.createVertex(level+1, s, _vertices, _normals);
				_cyl.createVertex(level, s, _vertices, _normals);
			}
			// The last upper point is emitted twice more, which makes degenerate triangles that
			// join this segment to the next. Each segment therefore adds (_s + 2) * 2 vertices, 44
			// for _s = 20.
			_cyl.createVertex(level+1, s-1, _vertices, _normals);
			_cyl.createVertex(level+1, s-1, _vertices, _normals);
		}		
	}
	@Override public void select(boolean on) {}
}
