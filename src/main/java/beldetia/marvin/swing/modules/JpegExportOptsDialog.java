/*
 * Adds a JPEG quality setting to the image export options dialog. It places the save-source and
 * quality rows below the size panel and checks the quality field when it loses focus, after the
 * inherited size checks. It restores the quality on cancel along with the base options, and passes
 * the quality and save-source settings to a new JPEG exporter.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.image.exporter.JpegExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JpegExportOptsDialog
        extends ImageExportOptsDialog
{
    private static final long serialVersionUID = 1L;

    private JTextField qualityTextField;
    /**
     * Quality as an integer from 0 to 100, starting at 90.
     */
    private int qualityValue = 90;

    /**
     * Builds a new exporter on each call, carrying the current quality and save-source choice.
     */
    @Override
    protected Object createExportModule()
    {
        JpegExport jpegExport = new JpegExport();
        jpegExport.qualityValue = qualityValue;
        jpegExport.saveSource = saveSource;
        return jpegExport;
    }

    @Override
    protected void showDialog()
    {
        // The base snapshot does not cover quality, so it is saved here and restored around the
        // base dialog.
        int savedQualityValue = qualityValue;

        super.showDialog();

        if (canceled)
        {
            qualityValue = savedQualityValue;
        }
    }

    @Override
    protected void addPanels(GridBagLayout gridbag, GridBagConstraints c, final JDialog dialog)
    {
        c.gridy++;
        c.anchor= GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(addSaveSourcePanel(dialog), c);

        c.gridy++;
        c.anchor= GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(addQualityPanel(dialog), c);
    }

    @Override
    public void focusLost(final FocusEvent fe)
    {
        // The base call runs first because it clears badvalue. The quality check below must come
        // after it so that its own flag survives to block OK.
        super.focusLost(fe);
        final Object o = fe.getSource();
        if (o instanceof JTextField)
        {
            double newr = -1;
            final JTextField tf = (JTextField)o;
            if (tf == qualityTextField)
            {
                int iNewr;
                try
                {
                    newr = Double.valueOf(tf.getText()).doubleValue();
                }
                catch(NumberFormatException nfe)
                {
                }
                // Rounds to the nearest integer, so 87.6 is taken as 88. Unparseable text leaves
                // -1, which fails the range check and brings back the last accepted value.
                iNewr = (int) Math.round(newr);
                if (iNewr >= 0 && iNewr <= 100)
                {
                    qualityValue = iNewr;
                    qualityTextField.setText(String.valueOf(iNewr));
                }
                else
                {
                    qualityTextField.setText(String.valueOf(qualityValue));
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog,
                            "Quality must be an integer in the range 1...100.",
                            "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Builds a quality field with a hint label beside it and two note lines below; the field
     * reports to focusLost.
     */
    protected JPanel addQualityPanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);

        panel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Quality"),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        panel.setLayout(gridbag);
        {
            JLabel label = new JLabel("Value:");
            panel.add(label);

            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 1;
            c.weightx = 1.0d;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets.right = 10;
            gridbag.setConstraints(label, c);

            qualityTextField = new JTextField(3);
            panel.add(qualityTextField);
            qualityTextField.setText(String.valueOf(qualityValue));
            qualityTextField.addFocusListener(this);
            c.gridx++;
            gridbag.setConstraints(qualityTextField, c);

            label = new JLabel("Integer between 0 and 100.");
            panel.add(label);

            c.gridx++;
            c.insets.right = 0;
            gridbag.setConstraints(label, c);

            label = new JLabel("Higher quality means lower");
            panel.add(label);

            c.gridy++;
            gridbag.setConstraints(label, c);

            label = new JLabel("compression rate.");
            panel.add(label);

            c.gridy++;
            gridbag.setConstraints(label, c);
        }
        return panel;
    }
}
