/*
 * Builds the main 3D-view toolbar and turns each button, slider and spinner action into a call on
 * the shared GraphicScene. The toggle buttons form three groups: measuring, moving ligands and
 * placing pharmacophore features. Each group's listener first clears the other two groups and then
 * keeps at most the clicked button selected, so only one mode is active at a time. The depth-cue
 * and clipping sliders and the isosurface spinner send name/value string events through
 * processEvent and then ask the event handler to refresh. Align and dock buttons start work on the
 * scene directly.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.gnf.jext.swing.JDualThumbSlider;

public class JMSpaceToolBar extends JToolBar implements JMSpaceToolBarIface {

    private JToggleButton distanceMonitor;
    private JToggleButton angleMonitor;
    private JToggleButton dihedralMonitor;
    private JToggleButton trControl;
    private JToggleButton rotControl;
    private JToggleButton resizeControl;
    private JToggleButton pharmacophorePoint;
    private JToggleButton pharmacophoreArrow;
    /**
     * Created by a field initializer, which runs before the constructor body; that works only
     * because makeNavigationNormalButton reads no instance fields.
     */
    private JButton rigidAlign = makeNavigationNormalButton(
            "images/align.png", "Align",
            "Align all molecules while conformation is preserved", "Align");
    private JButton dockButton = makeNavigationNormalButton("images/dock.png",
            "Dock", "Docking a new ligand by overlaying on an existing.",
            "Dock");
    public ColorMapperTool paletteChooser;
    /**
     * Created once in the constructor and reused on every Align click, with its properties set
     * again before each run.
     */
    private AlignmentForMSpace align;
    private JDualThumbSlider fogSlider;
    private JDualThumbSlider clipSlider;
    public final static float FONTSIZE = (float) 9.0;
    public JSpinner isoValue;
    /**
     * Last isosurface level sent to the scene; the spinner listener compares against it so that a
     * change event carrying the same value sends nothing.
     */
    float iv;

    public JMSpaceToolBar(final GraphicScene graphicScene) {

        distanceMonitor = makeNavigationButton(
                "images/distance.png",
                "Distance",
                "Measure distance of two atoms",
                "Distance");
        angleMonitor = makeNavigationButton(
                "images/angle.png",
                "Angle",
                "Measure angle of three atoms",
                "Angle");
        dihedralMonitor = makeNavigationButton(
                "images/dihedral.png",
                "Dihedral",
                "Measure dihedral of four atoms",
                "Dihedral");
        pharmacophorePoint = makeNavigationButton(
                "images/php.png",
                "Point",
                "Place pharmacophore point on a selected atom",
                "Place PHP");
        pharmacophoreArrow = makeNavigationButton(
                "images/pha.png",
                "Arrow",
                "Place pharmacophore arrow on a selected atom",
                "Place PHA");
        trControl = makeNavigationButton(
                "images/move.png",
                "Shift",
                "Translate a ligand in the space",
                "Shift");
        rotControl = makeNavigationButton(
                "images/rotate.png",
                "Rotate",
                "Rotate a ligand in the space",
                "Rotate");
        resizeControl = makeNavigationButton(
                "images/resize.png",
                "Resize",
                "Resize a resizable object (pharmacophore sphere, arrow)",
                "Resize");
       
        // Each of the three titled panels gets this size as both preferred and maximum, so the
        // toolbar layout does not stretch them.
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
        // Depth-cue slider range is -60..60, and the thumbs start at 0 (near) and 40 (far).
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
        // Clipping slider range is -110..200, and the thumbs start at -60 (near) and 150 (far).
        clipSlider.setMinimum(-110);
        clipSlider.setMaximum(200);
        clipSlider.setMinValue(-60);
        clipSlider.setMaxValue(150);

        JPanel isoPanel = new JPanel();
        TitledBorder isoBorder = BorderFactory.createTitledBorder("Isosurface");
        isoBorder.setTitleFont(isoBorder.getTitleFont().deriveFont(FONTSIZE));
        isoPanel.setBorder(isoBorder);
        isoPanel.setLayout(new BoxLayout(isoPanel, BoxLayout.X_AXIS));
        isoPanel.setPreferredSize(d);
        isoPanel.setMaximumSize(d);
        // Spinner starts at 0.025, allows 0.001 to 10 and steps by 0.005, so one click up gives
        // 0.03.
        isoValue = new JSpinner(new SpinnerNumberModel(0.025, 0.001, 10, 0.005));
        isoValue.setMaximumSize(new Dimension(100, 23));
        // Must match the spinner's starting value; otherwise the first change event could be
        // compared against the wrong level.
        this.iv = 0.025f;
        isoValue.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent arg0) {
                // The model may hold a Double or another Number, so the value is read through
                // Number and narrowed to float before it is compared with iv.
                float f = ((Number) (isoValue.getValue())).floatValue();


                if (iv == f) {
                    return;
                }


                iv = f;

                // The scene receives the level as a string, e.g. "0.03" for 0.03f.
                graphicScene.processEvent("Surface.IsoValue", "" + f);
                graphicScene.getEventHandler().refresh();
            }
        });
        // Starts disabled; outside code can reach the spinner through getJSpinner.
        isoValue.setEnabled(false);
        isoPanel.add(isoValue);

        setRollover(true);

        // Add order fixes the left-to-right layout: measure, align and dock, move controls,
        // pharmacophore tools, sliders, isosurface, palette.
        add(distanceMonitor);
        add(angleMonitor);
        add(dihedralMonitor);
        add(rigidAlign);
        add(dockButton);
        addSeparator();
        add(trControl);
        add(rotControl);
        add(resizeControl);
        addSeparator();
        add(pharmacophorePoint);
        add(pharmacophoreArrow);
        addSeparator();
        fogPanel.add(fogSlider);
        fogPanel.setSize(fogPanel.getWidth(), 32);
        add(fogPanel);
        clipPanel.add(clipSlider);
        clipPanel.setSize(clipPanel.getWidth(), 32);
        add(clipPanel);

        addSeparator();
        add(isoPanel);

        addSeparator();
        this.paletteChooser = new ColorMapperTool(graphicScene);
        add(paletteChooser);

        // Works the same way for all three measure buttons. Clicking a selected button leaves the
        // whole group off, and measure is then called with false.
        ActionListener monitorListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JToggleButton b = (JToggleButton) e.getSource();
                controlOff();
                pharmacophoreOff();

                // The clicked button stays selected only if the click turned it on. The other two
                // buttons are always cleared.
                angleMonitor.setSelected(b == angleMonitor & b.isSelected());
                distanceMonitor.setSelected(b == distanceMonitor & b.isSelected());
                dihedralMonitor.setSelected(b == dihedralMonitor & b.isSelected());
                // The action command ("Distance", "Angle" or "Dihedral") tells the handler which
                // measurement to start or stop.
                graphicScene.getEventHandler().measure(b.getActionCommand(), b.isSelected());
            }
        };
        ActionListener pharmacophoreListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JToggleButton b = (JToggleButton) e.getSource();
                measureOff();
                controlOff();
                pharmacophorePoint.setSelected(b == pharmacophorePoint & b.isSelected());
                pharmacophoreArrow.setSelected(b == pharmacophoreArrow & b.isSelected());
                // Point and arrow have separate handler calls, so the source button picks the call
                // instead of an action command.
                if (b == pharmacophorePoint) {
                    graphicScene.getEventHandler().placePharmacophorePoint(b.isSelected());
                } else if (b == pharmacophoreArrow) {
                    graphicScene.getEventHandler().placePharmacophoreArrow(b.isSelected());
                }
            }
        };
        ActionListener controlListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JToggleButton b = (JToggleButton) e.getSource();
                measureOff();
                pharmacophoreOff();
                trControl.setSelected(b == trControl && b.isSelected());
                rotControl.setSelected(b == rotControl && b.isSelected());
                resizeControl.setSelected(b == resizeControl && b.isSelected());
                // Receives "Shift", "Rotate" or "Resize" from the button's action command, then
                // refreshes so the change in mode shows at once.
                graphicScene.getEventHandler().control(b.getActionCommand(), b.isSelected());
                graphicScene.getEventHandler().refresh();
            }
        };
        ChangeListener fogChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                graphicScene.processEvent("Depthcue.Near", "" + fogSlider.getMinValue());
                graphicScene.processEvent("Depthcue.Far", "" + fogSlider.getMaxValue());
                graphicScene.getEventHandler().refresh();
            }
        };
        // Sends the same Depthcue events as the change listener. Property events whose old or new
        // value is null are skipped.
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
        // Same rule as the depth-cue property listener, but it sends the Clipping.Near and
        // Clipping.Far events.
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
        align = new AlignmentForMSpace(graphicScene);
        rigidAlign.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Every Align click resets rigid flexibility and the fast extended-atom-type
                // Gaussian properties, then redraws and refreshes so the moved molecules show.
                align.setAlignmentProperties(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE,
                        AlignmentForMSpace.AlignmentFlexMode.ALL_RIGID);
                align.align();
                graphicScene.redraw();
                graphicScene.refresh();
            }
        });
        dockButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Each click builds a new comparison with count 3 and a new docking helper, so no
                // state carries over between docks.
                PairwiseComparison pc = new PairwiseAlignment(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE);
                pc.setCount(3);
                new DockingForMSpace(graphicScene, pc).dock();
            }
        });
        pharmacophorePoint.addActionListener(pharmacophoreListener);
        pharmacophoreArrow.addActionListener(pharmacophoreListener);
        trControl.addActionListener(controlListener);
        rotControl.addActionListener(controlListener);
        resizeControl.addActionListener(controlListener);
        fogSlider.addChangeListener(fogChangeListener);
        fogSlider.addPropertyChangeListener(fogPropertyListener);
        clipSlider.addChangeListener(clipChangeListener);
        clipSlider.addPropertyChangeListener(clipPropertyListener);
    }

    /**
     * Maps a step index to an isosurface level. Index 0 gives 0.005, and indices 1 to 8 give
     * 0.005*(i+1), so i=3 gives 0.02 and i=8 gives 0.045. From 9 the step becomes 0.01: i=9 gives
     * 0.05 and i=12 gives 0.08. A negative index falls into the middle branch, so i=-1 gives 0.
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

    /**
     * Clears the selection state of the measure buttons only. It does not call the event handler,
     * so any measurement mode already active there is not stopped by this method.
     */
    public void measureOff() {
        distanceMonitor.setSelected(false);
        angleMonitor.setSelected(false);
        dihedralMonitor.setSelected(false);
    }

    public void controlOff() {
        trControl.setSelected(false);
        rotControl.setSelected(false);
        resizeControl.setSelected(false);
    }

    public void pharmacophoreOff() {
        pharmacophorePoint.setSelected(false);
        pharmacophoreArrow.setSelected(false);
    }

    /**
     * Moves only the near-clipping thumb, relative to where it is now. For example, -60 with
     * moveSteps 5 becomes -55.
     */
    public void setNearClipValue(int moveSteps) {
        clipSlider.setMinValue(clipSlider.getMinValue() + moveSteps);
    }

    protected JToggleButton makeNavigationButton(String imageName,
            String name,
            String toolTipText,
            String altText) {
        //Look for the image.
        String imgLocation = imageName;
        // The path is relative, so Class.getResource resolves it against GraphicScene's package,
        // not this class's package.
        URL imageURL = GraphicScene.class.getResource(imgLocation);

        JToggleButton button = new JToggleButton();
        // The action command is what the measure and control listeners pass on to the event
        // handler.
        button.setActionCommand(name);
        button.setToolTipText(toolTipText);

        // If the icon is missing the button still works and shows altText as its label.
        if (imageURL != null) { //image found
            button.setIcon(new ImageIcon(imageURL));
            button.setMargin(new Insets(1, 1, 1, 1));
        } else { //no image found
            button.setText(altText);
        }
        return button;
    }

    protected JButton makeNavigationNormalButton(String imageName,
            String name,
            String toolTipText,
            String altText) {
        //Look for the image.
        String imgLocation = imageName;
        // Same lookup and text fallback as makeNavigationButton, but it returns a plain push
        // button for one-shot actions.
        URL imageURL = GraphicScene.class.getResource(imgLocation);

        JButton button = new JButton();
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
    public ColorMapperTool getPaletteChooser() {
        return paletteChooser;
    }

    @Override
    public JSpinner getJSpinner() {
        return this.isoValue;
    }
}
