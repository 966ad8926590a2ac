/*
 * Builds a sphere as a triangle list: createGeometry walks rows i and columns j, emitting two
 * triangles (six vertices) per cell through Sphere.createVertex into the inherited vertex and
 * normal buffers.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.Sphere;

public class GLSphere extends GLDrawableGeometry {

  private Sphere _sphere;

  public GLSphere(float radius, int resolution) {
    _sphere = new Sphere(radius, resolution);
  }

  public GLSphere() {
    _sphere = new Sphere();
  }

  public int getElementType() {
    // 4 = GL_TRIANGLES
    return 4;
  }

  public int getVertexCount() {
    return _sphere.getT() * _sphere.getT() * 3 * 2;
  }

  protected void createGeometry() {
    // T >> 1 halves T and rounds down for odd values, so T=9 gives rows 0 to 3.
    for (int i = 0; i < _sphere.getT() >> 1; i++) {
      for (int j = 0; j < _sphere.getT(); j++) {
        // Cell (i,j) splits into triangles (i,j),(i+1,j),(i+1,j+1) and (i,j),(i+1,j+1),(i,j+1).
        _sphere.createVertex(i, j, _vertices, _normals);
        _sphere.createVertex(i + 1, j, _vertices, _normals);
        _sphere.createVertex(i + 1, j + 1, _vertices, _normals);
        _sphere.createVertex(i, j, _vertices, _normals);
        _sphere.createVertex(i + 1, j + 1, _vertices, _normals);
        _sphere.createVertex(i, j + 1, _vertices, _normals);
      }
    }
  }

  public void select(boolean selected) {
  }

}
