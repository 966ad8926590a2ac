package beldetia.marvin.space.gui;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.util.CallbackIface;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.SwingUtilities;

/**
 * A simple MSpace 3D Molecule Viewer
 */
public abstract class MSpaceViewerBase implements CallbackIface {
  String title;
  boolean install;
  URL codebase;
  boolean verbose = false;
  protected SketchPanel sketchPanel = null;
  protected PropertyChangeListener pcl = null;
  protected MSpaceEasy mspace;
  protected boolean autoClean = true;

  protected MSpaceViewerBase() {
  }

  /**
   * Creates a viewer.
   * All parameters are being passed to
   * underlying MSpaceEasy instance.
   *
   * @see beldetia.marvin.space.MSpaceEasy
   */
  protected MSpaceViewerBase(boolean install, URL codebase) {
    this.install = install;
    this.codebase = codebase;
  }

  protected MSpaceViewerBase(boolean install, URL codebase, boolean verbose) {
    this.install = install;
    this.codebase = codebase;
    this.verbose = verbose;
  }

  protected abstract Window getMSpaceViewer(Object parent) throws Exception;
  /**
   * Return the title for MSpace Dialog.
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * Set the title for MSpace Dialog.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Registers the current pcl, so createListener must already have run; otherwise the listener
   * added is null.
   */
  public void setSketchPanel(SketchPanel sketchPanel) {
    this.sketchPanel = sketchPanel;
    sketchPanel.addPropertyChangeListener(pcl);
  }

  /**
   * Callback handler for both set and get methods, e.g.: for
   * setting or returning data-object. Commands not handled here
   * are passed to the underlying MSpaceEasy instance.
   *
   * <br><b>commands:</b><br>
   * 'getMSpaceViewer': return window with 3D view<br>
   * 'setTitle': for set dialog title<br>
   * 'getTitle': return dialog title<br>
   * 'setSketchPanel': set the sketch panel to follow<br>
   * @param key - : key describes the content of the data-object
   * @param value - : the data-object itself
   */
  public Object callback(String key, Object value) {
    // A "get" command that returns null, or a "set" command that is not handled here, is forwarded
    // to mspace. Unhandled "get" commands always return null to the caller.
    boolean test = false;
    if (key.startsWith("get")) {
      Object ret = get(key, value);
      if (ret != null)
        return ret;
      test = false;
    } else if (key.startsWith("set")) {
      test = set(key, value);
    }
    if (!test)
      mspace.callback(key, value);
    return null;
  }

  /**
   * Callback handler for get methods, e.g.: return data-object
   *
   * <br><b>commands:</b><br>
   * 'getMSpaceViewer': return window with 3D view<br>
   * 'getTitle': return dialog title<br>
   * @param key - : key describes the content of the data-object
   * @param value - : the data-object itself
   */
  protected Object get(String key, Object value) {
    if (key.equals("getMSpaceViewer")) {
      try {
        return getMSpaceViewer(value);
      } catch (java.lang.Exception ex) {
        return ex;
      }
    } else if (key.equals("getTitle")) {
      return this.getTitle();
    }
    // Null means the command was not handled here, so callback forwards it to mspace.
    return null;
  }

  /**
   * Callback handler for set methods, e.g.: set data-object
   *
   * <br><b>commands:</b><br>     
   * 'setTitle': for set dialog title<br>
   * 'setSketchPanel': set the sketch panel to follow<br>
   * @param key - : key describes the content of the data-object
   * @param value - : the data-object itself
   */
  protected boolean set(String key, Object value) {
    if (key.equals("setTitle")) {
      this.setTitle((String) value);
      return true;
    } else if (key.equals("setSketchPanel")) {
      this.setSketchPanel((SketchPanel) value);
      return true;
    }

    return false;
  }




  protected void createListener(){
    pcl = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Only "mol" changes are handled. The update runs on the event dispatch thread, which
        // replaces the scene with a clone of the sketched molecule.
        if (evt.getPropertyName().equalsIgnoreCase("mol")) {
          javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              mspace.getGraphicScene().removeAllComponents();
              try {
                if (autoClean) {
                  // Both branches add a clone, so later edits in the sketch panel do not change
                  // the displayed molecule.
                  mspace.addMolecule(sketchPanel.getMol().cloneMolecule());
                } else {
                  mspace.addMoleculeWithoutChange(sketchPanel.getMol().cloneMolecule(), false);
                }
              } catch (Throwable ex) {
                mspace.getEventHandler().handleMyErrors(ex, "Error passing molecule");
              }
              mspace.refresh();
            }
          });
        }
      }
    };
  }

}
