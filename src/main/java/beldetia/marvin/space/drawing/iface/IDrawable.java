/*
 * Contract for drawable objects: init, draw, transform access, RGBA color and selection.
 */
package beldetia.marvin.space.drawing.iface;

public interface IDrawable {

  public void draw();

  public void init();

  public ITransform transform();

  public void setColor(byte[] rgba);

  public void select(boolean selected);

}
