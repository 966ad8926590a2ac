package beldetia.marvin.space;

import beldetia.marvin.space.gui.JMSpacePopupMenu;
import beldetia.marvin.space.gui.MSpaceDialog;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * The 3D result window of the calculator plugins: each result molecule in a cell of its own
 * (named by its property text), its atoms labelled with their result values, the labels colored
 * along the palette from the smallest to the largest value. Commands: "setTitle",
 * "setMolecules" (Molecule[]), "setResultValues" (a list of value lists, one a molecule, one
 * value an atom, implicit hydrogens after the atoms), "setPrecision" (Integer),
 * "setPalette" ("Red to Blue" or "Blue to Red"), "setPropertyTexts" (String[]),
 * "setDisplayLabelOnlyOnHeavyAtoms" (Boolean) and "getMSpaceDialog" (the owner component; makes
 * the window).
 */
public class MSpacePluginDisplay implements CallbackIface {

    private final boolean install;
    private final URL codebase;
    private String title = "MarvinSpace";
    private Molecule[] molecules = new Molecule[0];
    private List resultValues = new ArrayList();
    private int precision = 2;
    private boolean blueFirst = false;
    private String[] propertyTexts = null;
    private boolean heavyAtomsOnly = false;

    /**
     * @param install whether the OpenGL native libraries are installed (see MSpaceEasy)
     * @param codebase the code base of an applet, or null
     */
    public MSpacePluginDisplay(boolean install, URL codebase) {
        this.install = install;
        this.codebase = codebase;
    }

    /**
     * Runs a command.
     * @param key the command
     * @param value its argument
     * @return the window for "getMSpaceDialog" (an exception if it can't be made), otherwise null
     */
    public Object callback(String key, Object value) {
        if (key.equals("setTitle")) {
            title = (String) value;
        } else if (key.equals("setMolecules")) {
            molecules = (Molecule[]) value;
        } else if (key.equals("setResultValues")) {
            // A null list becomes an empty one, so the size() calls later never meet null.
            resultValues = value != null ? (List) value : new ArrayList();
        } else if (key.equals("setPrecision")) {
            precision = ((Number) value).intValue();
        } else if (key.equals("setPalette")) {
            // Only text starting with "blue" (any case) puts blue first. Anything else, and null
            // (read as "null"), gives red first.
            blueFirst = String.valueOf(value).toLowerCase().startsWith("blue");
        } else if (key.equals("setPropertyTexts")) {
            propertyTexts = (String[]) value;
        } else if (key.equals("setDisplayLabelOnlyOnHeavyAtoms")) {
            heavyAtomsOnly = ((Boolean) value).booleanValue();
        } else if (key.equals("getMSpaceDialog")) {
            try {
                return getMSpaceDialog((Component) value);
            } catch (Exception ex) {
                return ex;
            }
        }
        return null;
    }

    private MSpaceDialog getMSpaceDialog(Component owner) throws Exception {
        Frame frame = owner != null ? (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner) : null;
        MSpaceDialog dialog = new MSpaceDialog(frame, title);
        // There is always at least one cell, even with no molecules.
        int n = Math.max(1, molecules.length);
        // The grid is as square as possible. For 5 molecules: 3 columns and (5+2)/3 = 2 rows. For
        // 10: 4 columns and 3 rows.
        int cols = (int) Math.ceil(Math.sqrt(n));
        MSpaceEasy mspace = new MSpaceEasy((n + cols - 1) / cols, cols, install, false, codebase);
        GraphicScene scene = mspace.getGraphicScene();
        dialog.getContentPane().setLayout(new BorderLayout());
        mspace.addCanvas(dialog.getContentPane());
        scene.getEventHandler().setPopupMenu(new JMSpacePopupMenu(scene));
        for (int i = 0; i < molecules.length; ++i) {
            // The clone keeps hydrogenize and setName off the caller's molecules.
            Molecule m = molecules[i].cloneMolecule();
            // Hydrogens are made explicit, so the values listed after the atoms for implicit
            // hydrogens have atoms to land on.
            m.hydrogenize(true);
            if (propertyTexts != null && i < propertyTexts.length && propertyTexts[i] != null) {
                m.setName(propertyTexts[i].trim());
            }
            // addMolecule adds to the active cell. That is why the next lines take the new
            // component as the last one of cell i.
            scene.setActiveCell(i);
            mspace.addMolecule(m);
            GraphicCell cell = scene.getCell(i);
            MoleculeComponent c = (MoleculeComponent) cell.getComponent(cell.getComponentCount() - 1);
            // A molecule with no value list, or an empty one, gets no labels.
            List values = i < resultValues.size() ? (List) resultValues.get(i) : new ArrayList();
            if (!values.isEmpty()) {
                scene.addComponent(new Label(c, valueLabels(c, values)), i);
            }
        }
        // The active cell goes back to the first one after the loop.
        scene.setActiveCell(0);
        // Each cell is sized 300 by 300.
        mspace.setSize(300 * scene.getColumnCount(), 300 * scene.getRowCount());
        dialog.pack();
        return dialog;
    }

    /** The atoms with their values, colored along the palette. */
    private ComponentElement[] valueLabels(MoleculeComponent c, List values) {
        float min = Float.MAX_VALUE;
        // -Float.MAX_VALUE is used, not Float.MIN_VALUE, which is the smallest positive float. The
        // caller never passes an empty list.
        float max = -Float.MAX_VALUE;
        for (Object v : values) {
            min = Math.min(min, ((Number) v).floatValue());
            max = Math.max(max, ((Number) v).floatValue());
        }
        Palette palette = new Palette(min, max);
        palette.putColors(blueFirst ? new byte[][] {Colors.blue, Colors.red}
                : new byte[][] {Colors.red, Colors.blue});
        List<ComponentElement> l = new ArrayList<ComponentElement>();
        Molecule m = c.getMolecule();
        // Values beyond the atom count are ignored, and atoms beyond the values get no label.
        for (int i = 0; i < values.size() && i < m.getAtomCount(); ++i) {
            // Skipping a hydrogen keeps the indices aligned, because i is both the value index and
            // the atom index.
            if (heavyAtomsOnly && m.getAtom(i).getAtno() == 1) {
                continue;
            }
            float v = ((Number) values.get(i)).floatValue();
            ComponentElement e = new ComponentElement(c, ComponentElement.TYPE_ATOM, i);
            // Locale.US always gives a dot. With precision 2, 0.4567 shows as "0.46". The
            // precision must not be negative, or the pattern is invalid.
            e.setDescription(String.format(Locale.US, "%." + precision + "f", v));
            byte[] b = palette.getByteColor(v);
            // Each palette byte is doubled into 0..254, so it must lie in 0..127. A negative byte
            // makes the Color constructor throw.
            e.setColor(new Color(2 * b[0], 2 * b[1], 2 * b[2]));
            l.add(e);
        }
        return l.toArray(new ComponentElement[0]);
    }
}
