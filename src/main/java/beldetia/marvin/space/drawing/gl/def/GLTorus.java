/*
 * Builds a torus as a single triangle strip, and both constructors call init() after _torus is
 * set. Each of getS2() rings emits getS1()+1 vertex pairs from rings i+1 and i.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.Torus;

public class GLTorus extends GLDrawableGeometry {

  private Torus _torus;

  public GLTorus(float R, float r, int alpha, int beta) {
    _torus = new Torus(R, r, alpha, beta);
    init();
  }

  public GLTorus() {
    _torus = new Torus();
    init();
  }

  public int getElementType() {
    // 5 = GL_TRIANGLE_STRIP
    return 5;
  }

  public int getVertexCount() {
    return (_torus.getS1() + 2) * 2 * _torus.getS2();
  }

  protected void createGeometry() {
    int i, j;
    for (i = 0; i < _torus.getS2(); ++i) {
      for (j = 0; j <= _torus.getS1(); ++j) {
        _torus.createVertex(i + 1, j, _vertices, _normals);
        _torus.createVertex(i, j, _vertices, _normals);
      }
      // The doubled vertex forms degenerate triangles that join this ring to the next, which
      // accounts for the +2 per ring in getVertexCount; S1=4, S2=3 gives (4+2)*2*3 = 36.
      _torus.createVertex(i + 1, j - 1, _vertices, _normals);
      _torus.createVertex(i + 1, j - 1, _vertices, _normals);
    }
  }

  public void select(boolean selected) {
  }
}
