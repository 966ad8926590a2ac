/*
 * Adds colour depth and alpha channel choices to the image export options dialog and builds a PNG
 * exporter from the chosen depth and save-source setting. Turning alpha on forces the depth to 32
 * and locks the depth list until alpha is turned off again.
 */
package beldetia.marvin.swing.modules;

import beldetia.marvin.io.image.exporter.PngExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PngExportOptsDialog
        extends ImageExportOptsDialog
{
    private static final long serialVersionUID = 1L;

    private JComboBox bitrateCombo;

    /**
     * Depths offered, in bits per pixel. bitrate holds the chosen entry as text and starts at 32.
     */
    private static final String[] bitrates = {"1", "2", "4", "8", "24", "32"};
    private String bitrate = "32";

    @Override
    protected Object createExportModule()
    {
        PngExport pngExport = new PngExport();
        pngExport.bitsPerPixel = Integer.valueOf(bitrate).intValue();
        pngExport.saveSource = saveSource;
        return pngExport;
    }

    @Override
    protected void addPanels(GridBagLayout gridbag, GridBagConstraints c, final JDialog dialog)
    {
        c.gridy++;
        c.anchor= GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(addSaveSourcePanel(dialog), c);

        c.gridy++;
        c.anchor= GridBagConstraints.NORTHWEST;
        c.gridwidth = 1;
        gridbag.setConstraints(addBitratePanel(dialog), c);
        c.gridx++;
        gridbag.setConstraints(addAlphaPanel(dialog), c);
    }

    @Override
    protected boolean isAlphaSupported()
    {
        return true;
    }

    private JPanel addBitratePanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);

        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Color Depth"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gridbag = new GridBagLayout();

        panel.setLayout(gridbag);
        {
            JLabel label = new JLabel("Bitrate:");
            panel.add(label);

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.insets.right = 10;
            gridbag.setConstraints(label, c);

            bitrateCombo = new JComboBox(bitrates);
            panel.add(bitrateCombo);
            bitrateCombo.setSelectedItem(bitrate);
            bitrateCombo.addItemListener(this);
        }
        return panel;
    }

    @Override
    public void itemStateChanged(final ItemEvent event)
    {
        // The base class handles the alpha controls; a change in the depth list is stored here as
        // its text.
        super.itemStateChanged(event);

        if (event.getSource() == bitrateCombo)
        {
            bitrate = bitrateCombo.getSelectedItem().toString();
        }
    }

    @Override
    protected void setAlpha()
    {
        super.setAlpha();

        // bitrate is also assigned directly, because selecting an entry that is already selected
        // fires no item event.
        if (encodeAlpha)
        {
            bitrateCombo.setSelectedItem("32");
            bitrateCombo.setEnabled(false);
            bitrate = "32";
        }
        else
        {
            bitrateCombo.setEnabled(true);
        }
    }
}
