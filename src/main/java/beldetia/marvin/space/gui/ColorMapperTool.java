package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Chooser of the color mapping of the macromolecules and their secondary structure: by element
 * (CPK), residue, chain, secondary structure, position in the chain (rainbow) or B-factor.
 */
public class ColorMapperTool extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The color types offered, as the visualizers name them. */
    public static final String[] COLOR_TYPES = {"CPK", "Residue", "Chain", "SecondaryStructure",
        "Rainbow", "B-factor"};

    private final JComboBox chooser = new JComboBox(COLOR_TYPES);

    /**
     * @param scene the scene whose color type is set
     */
    public ColorMapperTool(final GraphicScene scene) {
        TitledBorder b = BorderFactory.createTitledBorder("Color by");
        b.setTitleFont(b.getTitleFont().deriveFont(JMSpaceToolBar.FONTSIZE));
        setBorder(b);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // A heavyweight popup is drawn above heavyweight components such as an OpenGL canvas,
        // which a lightweight one is not.
        chooser.setLightWeightPopupEnabled(false);
        chooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String type = (String) chooser.getSelectedItem();
                // The atoms and the ribbons always get the same color type.
                scene.processEvent("MacroMolecule.ColorType", type);
                scene.processEvent("SecondaryStructure.ColorType", type);
            }
        });
        add(chooser);
    }
}
