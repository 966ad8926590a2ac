/*
 * Applies stored position, rotation and scale to the current OpenGL matrix through static wrappers
 * over glTranslatef, glRotatef and glScalef.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.AbstractTransform;

public class GLTransform extends AbstractTransform {

  protected static void translate(float x, float y, float z) {
    GLBase.getGL().glTranslatef(x, y, z);
  }

  /**
   * Rotations are applied in order about x, then y, then z, with angles in degrees as glRotatef
   * expects.
   */
  protected static void rotate(float h, float p, float b) {
    rotate(1, 0, 0, h);
    rotate(0, 1, 0, p);
    rotate(0, 0, 1, b);
  }

  protected static void rotate(float x, float y, float z, float r) {
    GLBase.getGL().glRotatef(r, x, y, z);
  }

  protected static void scale(float x, float y, float z) {
    GLBase.getGL().glScalef(x, y, z);
  }

  public void rotate() {
    // A nonzero _r selects axis-angle, with _h,_p,_b as the axis and _r as the angle; otherwise
    // those three are angles about x, y and z.
    if (0.0f != _r) {
      rotate(_h, _p, _b, _r);
    } else {
      rotate(_h, _p, _b);
    }
  }

  public void translate() {
    translate(_x, _y, _z);
  }

  public void scale() {
    scale(_d1, _d2, _d3);
  }

}
