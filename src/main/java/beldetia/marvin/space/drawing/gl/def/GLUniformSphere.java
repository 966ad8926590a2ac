/*
 * Draws a sphere as a triangle list whose vertices and normals UniformSphere writes into the
 * inherited buffers in one call.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.UniformSphere;

public class GLUniformSphere extends GLDrawableGeometry {

  private UniformSphere _sphere;

  public GLUniformSphere(float radius, int resolution) {
    _sphere = new UniformSphere(radius, resolution);
  }

  public GLUniformSphere() {
    _sphere = new UniformSphere();
  }

  public int getElementType() {
    // 4 = GL_TRIANGLES
    return 4;
  }

  public int getVertexCount() {
    // The triangle count starts at 8 and quadruples with each level above 1, times 3 vertices; max
    // level 3 gives 8*16*3 = 384.
    return (int) (8 * Math.pow(4, _sphere.GetMaxLevel() - 1) * 3);
  }

  protected void createGeometry() {
    _sphere.createVertices(_vertices, _normals);
  }

  public void select(boolean selected) {
  }

}
