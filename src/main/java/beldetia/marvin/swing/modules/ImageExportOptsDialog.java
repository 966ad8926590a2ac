/*
 * Collects image export settings in a modal dialog and passes them back through modfunc. Called
 * with an Object array, modfunc stores the size, scale, colour, save tool, format and image count.
 * It then builds the size panel, any rows a subclass adds through addPanels and the OK/Cancel row,
 * and blocks in showDialog. Listener methods write control changes straight into the option
 * fields, and showDialog restores most of them when the dialog ends canceled. On OK the stored
 * size is scaled and background images are built. Later String commands read the chosen values
 * back.
 */
package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Base for format-specific option dialogs. Subclasses add rows through addPanels, allow alpha by
 * overriding isAlphaSupported and build their exporter in createExportModule. The base alone shows
 * only the size row and the button row.
 */
public class ImageExportOptsDialog
        extends MarvinModule
        implements ActionListener, ItemListener, FocusListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Set true at the start of showDialog; only an accepted OK makes it false. Leaving it true
     * makes showDialog restore the saved options and makes modfunc return null.
     */
    protected boolean canceled;
    /**
     * Set by focusLost when a field held an invalid entry, which stops the next OK from closing
     * the dialog. It is cleared again by the next focus loss, button or item event.
     */
    protected boolean badvalue = false;
    protected JDialog dialog;

    protected boolean encodeAlpha = false;
    protected boolean saveSource = true;
    /**
     * Alpha byte used for the background colour: 0 for the transparent choice and 255 for opaque,
     * as set by setAlpha.
     */
    protected int alphaValue = 0;
    protected Color bgColor;
    protected boolean isTransparent;

    protected JComboBox compressionLevelCombo;
    /**
     * Tracks the selected index of the level combo, whose items are the digits 0 to 9 in order, so
     * it stays in that range. It starts at 9.
     */
    protected int compressionLevel = 9;
    protected JCheckBox compressionCheckBox;
    protected boolean compressionEnabled = false;

    private SaveImageTool saveImageTool;
    private String format;
    /**
     * Holds the caller's own Dimension. modfunc scales it in place on OK, so both the caller's
     * object and getImageSize then see the scaled size.
     */
    private Dimension imageSize;
    private JTextField relMagTextField;
    private JTextField absMagTextField;
    private JTextField widthTextField;
    private JTextField heightTextField;
    /**
     * Absolute scale that corresponds to a relative scale of 1, as passed by the caller. The
     * absolute field shows this value times relMagValue.
     */
    private double absMagValue;
    /**
     * Factor applied to the image size; the relative, absolute, width and height fields are all
     * derived from it.
     */
    private double relMagValue = 1.0;

    private JCheckBox alphaCheckBox;
    private JCheckBox saveSourceCheckBox;
    private ButtonGroup alphaGroup;
    private JRadioButton transparentBgRadioBtn;
    private JRadioButton opaqueBgRadioBtn;
    /**
     * 0 for the transparent background choice, 1 for opaque. It keeps its old value in setAlpha
     * when neither radio button is selected.
     */
    private int alphaBgIndex = 0;


    /**
     * Serves two kinds of call. A String command returns one chosen value, or null if the command
     * is not recognised. An Object array opens the dialog and returns the background images on OK,
     * or null when canceled.
     */
    @Override
    public Object modfunc(final Object parameter)
    {
        if (!(parameter instanceof Object[]))
        {
            if (parameter.equals("getMag"))
            {
                return new Double(relMagValue);
            }
            if (parameter.equals("getBackground"))
            {
                return getBackground();
            }
            if (parameter.equals("isTransparent"))
            {
                return isTransparent;
            }
            if (parameter.equals("getImageSize"))
            {
                return imageSize;
            }
            if (parameter.equals("createExportModule"))
            {
                return createExportModule();
            }
        }
        else
        {
            // Array slots in order: size, absolute scale (Double), background colour, save tool,
            // format name, number of background images (Integer).
            final Object[] param = (Object[]) parameter;
            imageSize = (Dimension) param[0];
            absMagValue = ((Double) param[1]).doubleValue();
            bgColor = (Color) param[2];
            saveImageTool = (SaveImageTool) param[3];
            format = (String) param[4];
            int numBackgroundImages = ((Integer) param[5]).intValue();

            // Climbs the container hierarchy to the enclosing Frame, which becomes the owner of
            // the modal dialog.
            Container parent = saveImageTool.getParentContainer();
            while (!(parent instanceof Frame))
            {
                parent = parent.getParent();
            }

            dialog = new JDialog((Frame) parent, "Image Export Options", true); //Modal
            Container dialogContent = dialog.getContentPane();
            GridBagLayout gridbag = new GridBagLayout();
            dialogContent.setLayout(gridbag);
            GridBagConstraints c = new GridBagConstraints();

            // The size panel takes row 0 across both columns; addPanels then adds its rows below
            // it by advancing c.gridy.
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 2;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.anchor = GridBagConstraints.CENTER;
            c.insets.top = 10;
            c.insets.left = 10;
            c.insets.right = 10;

            gridbag.setConstraints(addSizePanel(dialog), c);

            addPanels(gridbag, c, dialog);

            // These settings are applied again because subclass rows may have changed the anchor,
            // column and width. The buttons go one row below the last subclass row.
            c.anchor = GridBagConstraints.CENTER;
            c.insets.top = 20;
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 2;
            gridbag.setConstraints(addOkCancelPanel(dialog), c);

            // Execution waits here until the modal dialog is hidden by OK or Cancel.
            showDialog();

            if (!canceled)
            {
                // Rounds to the nearest pixel. For example, a width of 301 at scale 1.5 gives
                // 451.5, and adding 0.5 before truncating gives 452.
                imageSize.width  = (int)((double) imageSize.width  * relMagValue + 0.5d);
                imageSize.height = (int)((double) imageSize.height * relMagValue + 0.5d);
                return createBackgrounds(imageSize, numBackgroundImages);
            }
        }
        return null;
    }

    public Dimension getImageSize()
    {
        return imageSize;
    }

    /**
     * Returns the caller's colour unchanged unless alpha encoding is on and supported. In that
     * case the same RGB carries alphaValue, so the transparent choice yields alpha 0.
     */
    public Color getBackground()
    {
        Color c = bgColor;
        if (encodeAlpha && isAlphaSupported())
        {
            c = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), alphaValue);
        }
        return c;
    }

    /**
     * Handles the two buttons by their action commands.
     */
    @Override
    public void actionPerformed(final ActionEvent evt)
    {
        final String cmd = evt.getActionCommand();
        if (cmd.equals("ok"))
        {
            // An invalid entry flagged by focusLost keeps the dialog open on this press.
            if (!badvalue)
            {
                dialog.setVisible(false);
                canceled = false;
            }
        }
        else if (cmd.equals("cancel"))
        {
            dialog.setVisible(false);
        }
        // Cleared after every button press so that a second OK closes the dialog; the bad field
        // was already reset to its last valid value.
        badvalue = false;
    }

    /**
     * Copies each control's state into its option field as it changes.
     */
    @Override
    public void itemStateChanged(final ItemEvent event)
    {
        final Object o = event.getSource();

        if (o == compressionCheckBox)
        {
            compressionEnabled = compressionCheckBox.isSelected();
        }
        else if (o == compressionLevelCombo)
        {
            // The combo items are 0 to 9 in order, so the selected index equals the level.
            compressionLevel = compressionLevelCombo.getSelectedIndex();
        }
        else if (o == alphaCheckBox)
        {
            setAlpha();
        }
        else if (o == saveSourceCheckBox)
        {
            saveSource = saveSourceCheckBox.isSelected();
        }
        else if ((o instanceof JRadioButton) && ((JRadioButton) o).isSelected())
        {
            setAlpha();
        }
        badvalue = false;
    }

    @Override
    public void focusGained(FocusEvent e)
    {
    }

    /**
     * Checks a size field when it loses focus and keeps all four fields consistent. An accepted
     * value becomes a new relMagValue, and the relative scale, absolute scale, width and height
     * are then rewritten from it.
     */
    @Override
    public void focusLost(final FocusEvent fe)
    {
        final Object o = fe.getSource();
        badvalue = false;
        if (o instanceof JTextField)
        {
            // Stays -1 when the text is not a number, so unparseable input falls into the invalid
            // branch.
            double newr = -1;
            final JTextField tf = (JTextField) o;
            if (tf == relMagTextField || tf == absMagTextField || tf == widthTextField || tf == heightTextField)
            {
                try
                {
                    newr = Double.valueOf(tf.getText()).doubleValue();
                }
                catch (NumberFormatException nfe)
                {
                }
                if (newr > 0)
                {
                    if (tf == relMagTextField)
                    {
                        relMagValue = newr;
                    }
                    else if (tf == absMagTextField)
                    {
                        // Example: with absMagValue 2.0, entering 3.0 gives a relative scale of
                        // 1.5.
                        relMagValue = newr / absMagValue;
                    }
                    else if (tf == widthTextField)
                    {
                        // Width and height are measured against the unscaled size, because scaling
                        // is applied only after the dialog closes. Changing a width of 200 to 300
                        // gives a scale of 1.5, and a height of 100 then shows as 150.
                        relMagValue = (double) Math.round(newr) / imageSize.width;
                    }
                    else if (tf == heightTextField)
                    {
                        relMagValue = (double) Math.round(newr) / imageSize.height;
                    }

                    relMagTextField.setText(String.valueOf(relMagValue));
                    absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    // The pixel fields round to the nearest pixel by adding 0.5 before the int
                    // cast.
                    widthTextField.setText(String.valueOf((int)(relMagValue * imageSize.width + 0.5)));
                    heightTextField.setText(String.valueOf((int)(relMagValue * imageSize.height + 0.5)));
                }
                else
                {
                    // Only the edited field is reset, to the value implied by relMagValue, which
                    // stays unchanged.
                    if (tf == relMagTextField)
                    {
                        relMagTextField.setText(String.valueOf(relMagValue));
                    }
                    else if (tf == absMagTextField)
                    {
                        absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    }
                    else if (tf == widthTextField)
                    {
                        widthTextField.setText(String.valueOf((int)(relMagValue * imageSize.width + 0.5)));
                    }
                    else if (tf == heightTextField)
                    {
                        heightTextField.setText(String.valueOf((int)(relMagValue * imageSize.height + 0.5)));
                    }
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog,
                            "Scale and sizes must be positive numbers.",
                            "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Packs the background colour into an ARGB int: the low 24 bits of bgColor with an opaque
     * alpha of 0xFF unless alpha encoding is on and supported. Example: white with the transparent
     * choice gives 0x00FFFFFF, and with opaque it gives 0xFFFFFFFF.
     */
    protected Object[] createBackgrounds(Dimension imageSize, int numBackgroundImages)
    {
        int rgb = 0xFFFFFF & bgColor.getRGB();
        int alpha = 0xFF000000;
        if (encodeAlpha && isAlphaSupported())
        {
            alpha = alphaValue << 24;
        }
        rgb = rgb | alpha;

        return SaveImageTool.createBackgroundImages(saveImageTool.getParentContainer(), imageSize, rgb, numBackgroundImages);
    }

    /**
     * Returns false here, so the base class never encodes alpha and its alpha check box stays
     * disabled. Subclasses override this to allow alpha.
     */
    protected boolean isAlphaSupported()
    {
        return false;
    }

    /**
     * Builds the Size panel: the relative and absolute scale fields on two rows, plus a nested
     * panel holding width and height. Each field reports to focusLost. The fields are filled from
     * relMagValue, absMagValue and imageSize, so modfunc must store those first.
     */
    protected JPanel addSizePanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);
        panel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Size"),
                        BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagConstraints c = new GridBagConstraints();
        {
            JLabel label = new JLabel("Relative scale:");
            panel.add(label);

            c.gridx = 0;
            c.gridy = 0;
            c.insets.right = 10;
            c.weighty = 1.0d;
            c.anchor = GridBagConstraints.NORTHWEST;
            gridbag.setConstraints(label, c);

            relMagTextField = new JTextField(17);
            panel.add(relMagTextField);
            relMagTextField.setText(String.valueOf(relMagValue));
            relMagTextField.addFocusListener(this);
            c.gridx++;
            c.insets.right = 0;
            gridbag.setConstraints(relMagTextField, c);
        }
        {
            JLabel label = new JLabel("Absolute scale:");
            panel.add(label);

            c.gridx = 0;
            c.gridy++;
            c.insets.right = 10;
            gridbag.setConstraints(label, c);

            absMagTextField = new JTextField(17);
            panel.add(absMagTextField);
            absMagTextField.setText(String.valueOf(relMagValue * absMagValue));
            absMagTextField.addFocusListener(this);
            c.gridx++;
            c.insets.right = 0;
            gridbag.setConstraints(absMagTextField, c);
        }
        {
            JPanel p = new JPanel();
            panel.add(p);

            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 2;
            c.insets.top = 5;
            gridbag.setConstraints(p, c);

            c.gridwidth = 1;
            // The inner panel gets its own layout and fresh constraints, so settings made for the
            // outer panel do not carry over.
            gridbag = new GridBagLayout();
            c = new GridBagConstraints();
            p.setLayout(gridbag);
            {
                JLabel label = new JLabel("Width:");
                p.add(label);

                c.gridx = 0;
                c.gridy = 0;
                c.anchor = GridBagConstraints.NORTHWEST;
                c.insets.right = 10;
                gridbag.setConstraints(label, c);

                widthTextField = new JTextField(4);
                p.add(widthTextField);
                // The initial sizes are truncated, whereas focusLost later rounds to the nearest
                // pixel.
                widthTextField.setText(String.valueOf((int)(imageSize.width * relMagValue)));
                widthTextField.addFocusListener(this);
                c.gridx++;
                gridbag.setConstraints(widthTextField, c);

                label = new JLabel("Height:");
                p.add(label);

                c.gridx++;
                gridbag.setConstraints(label, c);

                heightTextField = new JTextField(4);
                p.add(heightTextField);
                heightTextField.setText(String.valueOf((int)(imageSize.height * relMagValue)));
                heightTextField.addFocusListener(this);
                c.gridx++;
                gridbag.setConstraints(heightTextField, c);
            }
        }
        return panel;
    }

    /**
     * Adds the check box whose state sets saveSource, starting from the field's current value.
     */
    protected JPanel addSaveSourcePanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Save source"),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        saveSourceCheckBox = new JCheckBox("Save molecule source into image comment", saveSource);
        saveSourceCheckBox.addItemListener(this);
        panel.add(saveSourceCheckBox);
        return panel;
    }
    
    /**
     * The action commands ok and cancel are the strings that actionPerformed matches.
     */
    protected JPanel addOkCancelPanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);

        JButton button = new JButton("OK");
        panel.add(button);
        button.setActionCommand("ok");
        button.setMnemonic('O');
        button.addActionListener(this);

        button = new JButton("Cancel");
        panel.add(button);
        button.setActionCommand("cancel");
        button.setMnemonic('C');
        button.addActionListener(this);
        return panel;
    }

    /**
     * Hook for subclasses to add rows. They must add each panel to the content pane and leave
     * c.gridy on their last row, because modfunc places the buttons on the next one.
     */
    protected void addPanels(GridBagLayout gridbag, GridBagConstraints c,
            final JDialog dialog)
    {
    }

    /**
     * Snapshots the options the dialog can change and shows the modal dialog. If the dialog ends
     * canceled, it writes the snapshot back, so Cancel keeps the scale, alpha, compression and
     * save-source settings.
     */
    protected void showDialog()
    {
        double savedRelMagValue = relMagValue;
        boolean savedEncodeAlpha = encodeAlpha;
        int savedAlphaValue = alphaValue;
        int savedAlphaBgIndex = alphaBgIndex;
        boolean savedCompressionEnabled = compressionEnabled;
        int savedCompressionLevel = compressionLevel;
        boolean savedSaveSource = saveSource;

        // Set before showing so that any close other than an accepted OK counts as a cancel.
        canceled = true;
        dialog.pack();

        // Center over the parent container when the method is available
        Class<JDialog> dialogClass = JDialog.class;
        Method m;
        try
        {
            // Looked up by reflection. If the lookup or the call fails for any reason, the dialog
            // keeps its default position.
            m = dialogClass.getMethod("setLocationRelativeTo", new Class[]{Component.class});
            m.invoke(dialog, new Object[]{saveImageTool.getParentContainer()});
        }
        catch (Exception e)
        {
            // Ignored
        }

        // This call blocks until the dialog is hidden, because the dialog is modal.
        dialog.setVisible(true);

        if (canceled)
        {
            encodeAlpha = savedEncodeAlpha;
            alphaValue = savedAlphaValue;
            alphaBgIndex = savedAlphaBgIndex;
            relMagValue = savedRelMagValue;
            compressionEnabled = savedCompressionEnabled;
            compressionLevel = savedCompressionLevel;
            saveSource = savedSaveSource;
        }
    }

    /**
     * Asks the format utility for an exporter for the stored format. A MolExportException is
     * swallowed, and null is returned in that case.
     */
    protected Object createExportModule()
    {
        Object o = null;
        try
        {
            o = MFileFormatUtil.createExportModule(format);
        }
        catch (MolExportException mee)
        {
        }
        return o;
    }

    /**
     * Adds a compression check box directly to the content pane; the caller sets its grid
     * constraints.
     */
    protected JCheckBox addCompressionCheckBox(final JDialog dialog)
    {
        compressionCheckBox = new JCheckBox("Compression");
        JCheckBox checkBox = compressionCheckBox;
        checkBox.setSelected(compressionEnabled);
        checkBox.addItemListener(this);
        dialog.getContentPane().add(checkBox);
        return checkBox;
    }

    /**
     * Offers levels 0 to 9, preselected at compressionLevel. The listener is attached after the
     * preselection, so it does not fire for the initial value.
     */
    protected JPanel addCompressionLevelPanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Compression"),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);
        {
            JLabel label = new JLabel("Level:");
            panel.add(label);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.insets.right = 10;
            gridbag.setConstraints(label, c);

            String [] compressionLevels = new String[10];
            for (int i = 0; i < compressionLevels.length; i++)
            {
                compressionLevels[i] = String.valueOf(i);
            }
            compressionLevelCombo = new JComboBox(compressionLevels);
            panel.add(compressionLevelCombo);
            compressionLevelCombo.setSelectedIndex(compressionLevel);
            compressionLevelCombo.addItemListener(this);
        }
        return panel;
    }

    /**
     * Builds the alpha panel: a Use check box, enabled only where alpha is supported, beside a
     * nested Background group. That group holds two mutually exclusive radio buttons preselected
     * from alphaBgIndex. It ends by calling setAlpha, so the option fields and the buttons'
     * enabled state match the controls before the dialog appears.
     */
    protected JPanel addAlphaPanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Alpha channel"),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gridbag = new GridBagLayout();

        panel.setLayout(gridbag);

        alphaCheckBox = new JCheckBox("Use");
        alphaCheckBox.setEnabled(isAlphaSupported());
        alphaCheckBox.setSelected(encodeAlpha);
        alphaCheckBox.addItemListener(this);
        panel.add(alphaCheckBox);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets.top = 0;
        c.insets.right = 10;
        c.weighty = 1.0d;
        c.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(alphaCheckBox, c);

        {
            JPanel p = new JPanel();
            panel.add(p);
            c.gridx++;
            c.insets.right = 0;
            gridbag.setConstraints(p, c);
            gridbag = new GridBagLayout();
            p.setLayout(gridbag);
            p.setBorder(
                    BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Background"),
                        BorderFactory.createEmptyBorder(0, 5, 5, 5)));

            transparentBgRadioBtn = new JRadioButton("Transparent");
            transparentBgRadioBtn.setSelected(alphaBgIndex == 0);
            transparentBgRadioBtn.addItemListener(this);
            p.add(transparentBgRadioBtn);
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            gridbag.setConstraints(transparentBgRadioBtn, c);

            opaqueBgRadioBtn = new JRadioButton("Opaque");
            opaqueBgRadioBtn.setSelected(alphaBgIndex == 1);
            opaqueBgRadioBtn.addItemListener(this);
            p.add(opaqueBgRadioBtn);
            c.gridy++;
            gridbag.setConstraints(opaqueBgRadioBtn, c);

            alphaGroup = new ButtonGroup();
            alphaGroup.add(transparentBgRadioBtn);
            alphaGroup.add(opaqueBgRadioBtn);
        }

        setAlpha();

        return panel;
    }

    /**
     * Reads the check box and radio buttons into encodeAlpha, alphaBgIndex and isTransparent, and
     * derives alphaValue from the background choice. It enables the radio buttons only while alpha
     * is used and supported. The alpha panel's controls must already exist.
     */
    protected void setAlpha()
    {
        boolean alphaSupported = isAlphaSupported();

        encodeAlpha = alphaCheckBox.isSelected();
        // If neither button is selected, alphaBgIndex and isTransparent keep their earlier values.
        if (transparentBgRadioBtn.isSelected())
        {
            alphaBgIndex = 0;
            isTransparent = true;
        }
        else if (opaqueBgRadioBtn.isSelected())
        {
            alphaBgIndex = 1;
            isTransparent = false;
        }

        transparentBgRadioBtn.setEnabled(encodeAlpha && alphaSupported);
        opaqueBgRadioBtn.setEnabled(encodeAlpha && alphaSupported);

        alphaValue = alphaBgIndex == 0 ? 0 : 255;
    }
}
