/*
 * Compiles a wrapped drawable into one OpenGL display list and replays it: init() runs the wrapped
 * init, then records this object's transform, optional color and the wrapped draw between push and
 * pop matrix; draw() only calls the list.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.iface.IDrawable;

import javax.media.opengl.GL;
import javax.swing.SwingUtilities;

public class GLList extends GLDrawableBase implements IDrawable {

  private int _list = 0;

  protected IDrawable _drawable;

  public GLList(IDrawable drawable) {
    _list = gl.glGenLists(1);
    _drawable = drawable;
  }

  /**
   * List deletion is posted to the Swing event thread rather than run on the finalizer thread.
   */
  public void finalize() throws Throwable {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        GLBase.gl.glDeleteLists(_list, 1);
      }
    });
  }

  public void draw() {
    gl.glCallList(_list);
  }

  public void select(boolean flag) {
    _drawable.select(flag);
  }

  public void init() {
    _drawable.init();
    gl.glNewList(_list, GL.GL_COMPILE);
    gl.glPushMatrix();
    _transform.translate();
    _transform.rotate();
    _transform.scale();
    if (null != _color) {
      color();
    }
    _drawable.draw();
    gl.glPopMatrix();
    gl.glEndList();
  }
}
