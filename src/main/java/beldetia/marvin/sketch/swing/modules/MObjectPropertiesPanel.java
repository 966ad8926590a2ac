package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The properties of graphical objects of the sketch that can be edited together: their color
 * and the thickness of their lines. The changes are made by {@link #performChanges()}.
 */
public class MObjectPropertiesPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final MObject[] objects;
    private final JDialog dialog;
    private final JButton colorButton = new JButton(" ");
    private final JSpinner thickness;
    private Color color;

    /**
     * Creates the panel for some objects.
     * @param panel the sketcher panel
     * @param objects the objects, or null for none
     * @param dialog the dialog holding the panel
     */
    public MObjectPropertiesPanel(SketchPanel panel, MObject[] objects, JDialog dialog) {
        super(new GridLayout(0, 2, 4, 4));
        this.panel = panel;
        // A null array becomes an empty one, so the loops and length checks below need no null
        // test.
        this.objects = objects != null ? objects : new MObject[0];
        this.dialog = dialog;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        double t = MPolyline.DEFAULT_THICKNESS;
        for (MObject o : this.objects) {
            // The first object that has a color sets the color shown.
            if (color == null) {
                color = o.getColor();
            }
            if (o instanceof MPolyline) {
                // The last polyline sets the thickness shown; with no polyline the default is
                // used.
                t = ((MPolyline) o).getThickness();
            }
        }
        // Black is only what the button shows. A null color makes performChanges leave each
        // object's color as it is.
        colorButton.setBackground(color != null ? color : Color.black);
        colorButton.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Color", colorButton.getBackground());
            if (c != null) {
                color = c;
                colorButton.setBackground(c);
            }
        });
        // SpinnerNumberModel throws IllegalArgumentException if t is outside 0.01 to 2.0, for
        // example a polyline 3.0 thick.
        thickness = new JSpinner(new SpinnerNumberModel(t, 0.01, 2.0, 0.05));
        add(new JLabel("Color"));
        add(colorButton);
        add(new JLabel("Line thickness"));
        add(thickness);
        setEnabled(this.objects.length > 0);
    }

    /**
     * Adds OK and Cancel buttons that apply the changes (and record them in the history) and
     * close the dialog, for a panel shown alone in its dialog.
     * @param b true to add them
     */
    public void setCloseOnApply(boolean b) {
        // false adds nothing. Each call with true adds another row of buttons.
        if (!b) {
            return;
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            // performChanges does not record history, so this button records it. Other callers
            // must do the same.
            performChanges();
            panel.getEditor().historize();
            panel.repaint();
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        // Nothing has been applied before OK, so disposing is enough to cancel.
        cancel.addActionListener(e -> dialog.dispose());
        buttons.add(ok);
        buttons.add(cancel);
        add(new JLabel());
        add(buttons);
    }

    /**
     * Gives the objects the chosen color and line thickness.
     */
    public void performChanges() {
        double t = ((Number) thickness.getValue()).doubleValue();
        for (MObject o : objects) {
            // Colors are only set when one is known. Polylines always get the spinner's thickness,
            // even if it is unchanged.
            if (color != null) {
                o.setColor(color);
            }
            if (o instanceof MPolyline) {
                ((MPolyline) o).setThickness(t);
            }
        }
        // With no objects the document is not marked as edited.
        if (objects.length > 0) {
            panel.getEditor().setDocumentEdited();
        }
    }
}
