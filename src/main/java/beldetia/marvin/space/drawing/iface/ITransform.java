/*
 * Setters store position, rotation and scale, and the no-argument rotate, translate and scale
 * apply those stored values to the current drawing state.
 */
package beldetia.marvin.space.drawing.iface;

public interface ITransform {

  public void setPos(float x, float y, float z);

  public void setRot(float h, float p, float b);

  public void setRot(float x, float y, float z, float r);

  public void setScale(float x, float y, float z);

  public void rotate();

  public void translate();

  public void scale();

}
