/*
 * Builds a smaller toolbar for showing an alignment result. It has three measure toggles, the
 * depth-cue and clipping sliders, and a read-only field with the similarity score given at
 * construction. The measure buttons act as one group in which at most one stays selected. The
 * sliders send the same name/value events to GraphicScene as the main toolbar and then refresh the
 * view. Interface methods for tools this toolbar lacks do nothing or return null.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.gnf.jext.swing.JDualThumbSlider;

public class JMSpaceToolBarForAlignmentPlugin extends JToolBar implements JMSpaceToolBarIface {

    /**
     * Field initializers run before the constructor body, so these buttons exist by the time the
     * constructor adds them and wires their listener.
     */
    private JToggleButton distanceMonitor = makeNavigationButton(
            "images/distance.png",
            "Distance",
            "Measure distance of two atoms",
            "Distance");
    private JToggleButton angleMonitor = makeNavigationButton(
            "images/angle.png",
            "Angle",
            "Measure angle of three atoms",
            "Angle");
    private JToggleButton dihedralMonitor = makeNavigationButton(
            "images/dihedral.png",
            "Dihedral",
            "Measure dihedral of four atoms",
            "Dihedral");
    
    
    private JDualThumbSlider fogSlider;
    private JDualThumbSlider clipSlider;
    public final static float FONTSIZE = (float) 9.0;

    /**
     * simScore is shown once, when the toolbar is built; nothing here updates it later.
     */
    public JMSpaceToolBarForAlignmentPlugin(final GraphicScene graphicScene, double simScore) {

        
        Dimension d = new Dimension(100, 45);
        Dimension d2 = new Dimension(90, 10);
        JPanel fogPanel = new JPanel();
        TitledBorder fogBorder = BorderFactory.createTitledBorder("Depth cue");
        fogBorder.setTitleFont(fogBorder.getTitleFont().deriveFont(FONTSIZE));
        fogPanel.setBorder(fogBorder);
        fogPanel.setLayout(new BoxLayout(fogPanel, BoxLayout.X_AXIS));
        fogPanel.setPreferredSize(d);
        fogPanel.setMaximumSize(d);
        fogSlider = new JDualThumbSlider();
        // Uses the same ranges and starting thumbs as the main toolbar: depth cue -60..60 starting
        // at 0/40, clipping -110..200 starting at -60/150.
        fogSlider.setMinimum(-60);
        fogSlider.setMaximum(60);
        fogSlider.setMinValue(0);
        fogSlider.setMaxValue(40);

        JPanel clipPanel = new JPanel();
        TitledBorder clipBorder = BorderFactory.createTitledBorder("Clipping planes");
        clipBorder.setTitleFont(clipBorder.getTitleFont().deriveFont(FONTSIZE));
        clipPanel.setBorder(clipBorder);
        clipPanel.setLayout(new BoxLayout(clipPanel, BoxLayout.X_AXIS));
        clipPanel.setPreferredSize(d);
        clipPanel.setMaximumSize(d);
        clipSlider = new JDualThumbSlider();
        clipSlider.setMinimum(-110);
        clipSlider.setMaximum(200);
        clipSlider.setMinValue(-60);
        clipSlider.setMaxValue(150);

        JPanel simScorePanel = new JPanel();
        TitledBorder simScoreBorder = BorderFactory.createTitledBorder("3D similarity");
        simScoreBorder.setTitleFont(simScoreBorder.getTitleFont().deriveFont(FONTSIZE));
        simScorePanel.setBorder(simScoreBorder);
        simScorePanel.setLayout(new BoxLayout(simScorePanel, BoxLayout.X_AXIS));
        simScorePanel.setPreferredSize(d);
        simScorePanel.setMaximumSize(d);
        // Three decimals, so a score of 0.87654 is shown as "0.877".
        DecimalFormat DF = new DecimalFormat("0.000");
        JTextField txt = new JTextField("" + DF.format(simScore));
        // The score is display-only; the user cannot edit it.
        txt.setEditable(false);
        simScorePanel.add(txt);
        
        setRollover(true);

        add(distanceMonitor);
        add(angleMonitor);
        add(dihedralMonitor);
        addSeparator();
        fogPanel.add(fogSlider);
        fogPanel.setSize(fogPanel.getWidth(), 32);
        add(fogPanel);
        clipPanel.add(clipSlider);
        clipPanel.setSize(clipPanel.getWidth(), 32);
        add(clipPanel);
        addSeparator();
        add(simScorePanel);
        addSeparator();

        
        // This toolbar has no control or pharmacophore groups, so nothing outside the measure
        // group is cleared. Clicking a selected button leaves all three off, and measure is then
        // called with false.
        ActionListener monitorListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JToggleButton b = (JToggleButton) e.getSource();
                angleMonitor.setSelected(b == angleMonitor & b.isSelected());
                distanceMonitor.setSelected(b == distanceMonitor & b.isSelected());
                dihedralMonitor.setSelected(b == dihedralMonitor & b.isSelected());
                graphicScene.getEventHandler().measure(b.getActionCommand(), b.isSelected());
            }
        };
        ChangeListener fogChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };
        // Skips property events with a null old or new value, then sends the depth-cue near and
        // far values.
        PropertyChangeListener fogPropertyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent e) {
                if (e.getOldValue() == null || e.getNewValue() == null) {
                    return;
                }
                graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };
        ChangeListener clipChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                graphicScene.processEvent("Clipping.Near", "" + clipSlider.getMinValue());
                graphicScene.processEvent("Clipping.Far", "" + clipSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };
        // Skips property events with a null old or new value, then sends the clipping near and far
        // values.
        PropertyChangeListener clipPropertyListener = new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent e) {
                if (e.getOldValue() == null || e.getNewValue() == null) {
                    return;
                }
                graphicScene.processEvent("Clipping.Near", "" + clipSlider.getMinValue());
                graphicScene.processEvent("Clipping.Far", "" + clipSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };

        distanceMonitor.addActionListener(monitorListener);
        angleMonitor.addActionListener(monitorListener);
        dihedralMonitor.addActionListener(monitorListener);
        fogSlider.addChangeListener(fogChangeListener);
        fogSlider.addPropertyChangeListener(fogPropertyListener);
        clipSlider.addChangeListener(clipChangeListener);
        clipSlider.addPropertyChangeListener(clipPropertyListener);
    }

    /**
     * Same step-to-level mapping as the main toolbar: i=2 gives 0.015 and i=10 gives 0.06.
     */
    private float getIsoValue(int i) {
        if (i == 0) {
            return 0.005f;
        } else if (i < 9) {
            return 0.005f * (i + 1);
        } else {
            return 0.05f + (i - 9) * (0.01f);
        }
    }

    public void measureOff() {
        distanceMonitor.setSelected(false);
        angleMonitor.setSelected(false);
        dihedralMonitor.setSelected(false);
    }

    /**
     * Shifts the near-clipping thumb by moveSteps from its current value, so 150 with -10 becomes
     * 140.
     */
    public void setNearClipValue(int moveSteps) {
        clipSlider.setMinValue(clipSlider.getMinValue() + moveSteps);
    }

    /**
     * Icons resolve relative to GraphicScene's package. A missing image leaves a text button that
     * still carries its action command.
     */
    protected JToggleButton makeNavigationButton(String imageName,
            String name,
            String toolTipText,
            String altText) {
        //Look for the image.
        String imgLocation = imageName;
        URL imageURL = GraphicScene.class.getResource(imgLocation);

        JToggleButton button = new JToggleButton();
        button.setActionCommand(name);
        button.setToolTipText(toolTipText);

        if (imageURL != null) { //image found
            button.setIcon(new ImageIcon(imageURL));
            button.setMargin(new Insets(1, 1, 1, 1));
        } else { //no image found
            button.setText(altText);
        }
        return button;
    }

    @Override
    public void controlOff() {
    }

    @Override
    public ColorMapperTool getPaletteChooser() {
        return null;
    }

    @Override
    public JSpinner getJSpinner() {
        return null;
    }
}
