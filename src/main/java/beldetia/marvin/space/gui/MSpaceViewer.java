/*
 * Builds a dialog holding a 3D MSpaceEasy canvas that follows a sketch panel, with a right-click
 * menu for fit, draw type, hydrogens, quality and automatic cleaning. Callers usually reach it
 * through callback, where the "getMSpaceDialog" and "getMSpaceViewer" keys both lead to
 * getMSpaceDialog. That method creates a fresh viewer component and dialog, installs the property
 * listener and popup menu, and packs the window. The dialog's dispose empties the scene and
 * unregisters that listener from the sketch panel.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * A simple MSpace 3D Molecule Viewer
 */
public class MSpaceViewer extends MSpaceViewerBase {
  /**
   * Holds the most recently created dialog; each getMSpaceDialog call replaces it.
   */
  JDialog dialog = null;
  
  
  /**
   * Creates a viewer.
   * All parameters are being passed to
   * underlying MSpaceEasy instance.
   *
   * @see beldetia.marvin.space.MSpaceEasy
   */
  public MSpaceViewer(boolean install, URL codebase) {
      super(install, codebase);
      this.title = "MarvinSpace Viewer";
  }

  public MSpaceViewer(boolean install, URL codebase, boolean verbose) {
      super(install, codebase, verbose);
      this.title = "MarvinSpace Viewer";
  }

  
  /**
   * Callback handler for get methods, e.g.: return data-object
   *
   * <br><b>MSpace msc.</b><br>See class MSpaceEasy for details.
   * @param key command name
   * @param value command argument
   */
  protected Object get(String key, Object value) {
    // Errors are returned as the Exception object rather than thrown, so a caller must check
    // whether the result is an Exception.
    if (key.equals("getMSpaceDialog")) {
      try {
        return getMSpaceDialog(value);
      } catch (java.lang.Exception ex) {
        return ex;
      }
    } else
      return super.get(key, value);
  }

  /**
   * Callback handler for set methods, e.g.: set data-object
   *
   * <br><b>MSpace msc.</b><br>See class MSpaceEasy for details.
   * @param key command name
   * @param value command argument
   */
  protected boolean set(String key, Object value) {
    // Adds no commands of its own; the base class handles setTitle and setSketchPanel.
    return super.set(key, value);
  }

  public Window getMSpaceViewer(Object parent) throws Exception {
    return getMSpaceDialog(parent);
  }

  public JDialog getMSpaceDialog(Object parent) throws Exception {
    // A new viewer component is built on every call and replaces the mspace field, which every
    // listener below reads when it fires.
    mspace = new MSpaceEasy(install, verbose, codebase);
    // A parent that is not a Component throws ClassCastException here, and get returns that
    // exception as the result.
    createDialog((Component) parent);
    dialog.setTitle(title);
    mspace.addCanvas(dialog.getContentPane());
    mspace.setSize(800, 600);
    // Creates pcl, the listener that setSketchPanel registers on the sketch panel; each "mol"
    // change clears the scene and adds a copy of the sketch molecule.
    createListener();
    createMSpacePopupMenu();
    mspace.refresh();
    dialog.pack();
    return dialog;
  }

  private void createMSpacePopupMenu(){
    JPopupMenu canvasMenu = new JPopupMenu();
    // Heavyweight popups are real windows, so they are not hidden behind heavyweight components in
    // the dialog.
    canvasMenu.setLightWeightPopupEnabled(false);

    JMenuItem miReset = new JMenuItem("Best fit");

    String cmdReset = "resetAll";
    miReset.setActionCommand(cmdReset);

    JMenuItem miHelp = new JMenuItem("About MarvinSpace Light");

    canvasMenu.add(miReset);
    miReset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The action command "resetAll" is passed to MSpaceEasy as a callback key.
        mspace.callback(e.getActionCommand(), null);
      }
    }
    );



    GuiFactory guiFactory = new GuiFactory();
    JMenu drawTypeMenu = new JMenu("Draw Type");
    drawTypeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
    String[] drawTypes = {"Wire", "Ball", "Stick", "Ball and Wire", "Ball and Stick", "Spacefill"};
    ArrayList radioButtons = new ArrayList();
    // The menu returned by the factory replaces the one built just above; choosing an item sends
    // its action command as the Ligand.DrawType value and then redraws the view.
    drawTypeMenu = guiFactory.getRadioButtonMenu("Draw Type", drawTypes, radioButtons, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mspace.getGraphicScene().processEvent("Ligand.DrawType", e.getActionCommand());
        mspace.refresh();
      }
    });
    ((JRadioButtonMenuItem)radioButtons.get(4)).setSelected(true);

    JCheckBoxMenuItem hydrogensMenuItem = new JCheckBoxMenuItem("Hydrogens",false);
    hydrogensMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The checkbox state is sent as the string "true" or "false".
        mspace.getGraphicScene().processEvent("Ligand.Hydrogens", "" + ((JCheckBoxMenuItem)e.getSource()).getState());
      }
    });
    drawTypeMenu.add(hydrogensMenuItem);
    canvasMenu.add(drawTypeMenu);

    JMenu drawQualityMenu = new JMenu("Quality");
    drawQualityMenu.getPopupMenu().setLightWeightPopupEnabled(false);

    JRadioButtonMenuItem high = new JRadioButtonMenuItem("High");
    high.setActionCommand("High");

    JRadioButtonMenuItem medium = new JRadioButtonMenuItem("Medium");
    // Medium starts selected, and the ButtonGroup below keeps only one of the three selected.
    medium.setSelected(true);
    medium.setActionCommand("Medium");

    JRadioButtonMenuItem low = new JRadioButtonMenuItem("Low");
    low.setActionCommand("Low");

    ButtonGroup bg = new ButtonGroup();
    bg.add(high);
    bg.add(medium);
    bg.add(low);

    drawQualityMenu.add(high);
    drawQualityMenu.add(medium);
    drawQualityMenu.add(low);

    high.addActionListener(
        new ActionListener(){
          public void actionPerformed(ActionEvent e) {
             // All three quality items share this handler body, which sends the item's action
             // command "High", "Medium" or "Low" and then redraws.
             mspace.getGraphicScene().processEvent("Quality", e.getActionCommand());
             mspace.refresh();
        }
      }
    );
    medium.addActionListener(
        new ActionListener(){
          public void actionPerformed(ActionEvent e) {
             mspace.getGraphicScene().processEvent("Quality", e.getActionCommand());
             mspace.refresh();
        }
      }
    );
    low.addActionListener(
        new ActionListener(){
          public void actionPerformed(ActionEvent e) {
             mspace.getGraphicScene().processEvent("Quality", e.getActionCommand());
             mspace.refresh();
        }
      }
    );

    canvasMenu.add(drawQualityMenu);

    // Starts from the autoClean field, which is true by default; this setting decides whether the
    // next sketch molecule is added through addMolecule or addMoleculeWithoutChange.
    JCheckBoxMenuItem miAutoClean = new JCheckBoxMenuItem("Auto Clean3D", this.autoClean);
    miAutoClean.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        autoClean = ((JCheckBoxMenuItem)e.getSource()).getState();
       }
    });

    canvasMenu.addSeparator();
    canvasMenu.add(miAutoClean);
    // Passes the finished menu to MSpaceEasy under the addPopupMenu key.
    mspace.callback("addPopupMenu", canvasMenu);
  }

  /**
   * Picks the dialog's owner from the parent's ancestors: the nearest Dialog, else the nearest
   * Frame, else none, so a null parent gives an ownerless dialog. All three variants override
   * dispose the same way.
   */
  private JDialog createDialog(Component parent) {
    Dialog dialog = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);
    if (dialog != null) {
      this.dialog = new JDialog(dialog) {
        // Disposing clears the 3D scene and detaches pcl from the sketch panel, so later molecule
        // edits no longer reach this viewer.
        public void dispose() {
          mspace.getGraphicScene().removeAllComponents();
          if (sketchPanel != null) {
            sketchPanel.removePropertyChangeListener(pcl);
            sketchPanel = null;
          }
          super.dispose();
        }
      };
    }
    else{
      Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);
      if (frame != null) {
        this.dialog = new JDialog(frame){
          public void dispose() {
            mspace.getGraphicScene().removeAllComponents();
            if (sketchPanel != null) {
              sketchPanel.removePropertyChangeListener(pcl);
              sketchPanel = null;
            }
            super.dispose();
          }
        };
      }
      else{
        this.dialog = new JDialog() {
          public void dispose() {
            mspace.getGraphicScene().removeAllComponents();
            if (sketchPanel != null) {
              sketchPanel.removePropertyChangeListener(pcl);
              sketchPanel = null;
            }
            super.dispose();
          }
        };
      }
    }
    return this.dialog;
  }

}
