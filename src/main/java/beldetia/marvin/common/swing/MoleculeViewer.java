package beldetia.marvin.common.swing;

import beldetia.formats.MolImporter;
import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A small preview of the molecules of a structure file (in the file dialogs):
 * the molecule at the current position, buttons to step through the file, and
 * a check box that turns the preview on and off. A change of position fires the
 * "molPosition" property change (old and new position, from 0).
 */
public class MoleculeViewer extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JCheckBox chkPreview = new JCheckBox("Preview");
    private final JLabel positionLabel = new JLabel(" ");
    private final JButton previous = new JButton("<");
    private final JButton next = new JButton(">");
    private final MolPrinter printer = new MolPrinter();
    private final JPanel canvas = new JPanel() {
        private static final long serialVersionUID = 1L;

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (mol != null && chkPreview.isSelected()) {
                Dimension d = getSize();
                printer.setMol(mol);
                // Fits the molecule to the panel but never above scale 28, so small molecules are
                // not blown up.
                printer.setScale(Math.min(28, printer.maxScale(d)));
                printer.paint((Graphics2D) g, d);
            }
        }
    };

    private String path;
    private int position = -1;
    private boolean endReached;
    private Molecule mol;

    /**
     * Creates an empty viewer.
     */
    public MoleculeViewer() {
        super(new BorderLayout());
        canvas.setBackground(Color.white);
        canvas.setPreferredSize(new Dimension(180, 160));
        printer.setBackgroundColor(Color.white);
        JPanel nav = new JPanel();
        nav.add(previous);
        nav.add(positionLabel);
        nav.add(next);
        add(chkPreview, BorderLayout.NORTH);
        add(canvas, BorderLayout.CENTER);
        add(nav, BorderLayout.SOUTH);
        chkPreview.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                canvas.repaint();
            }
        });
        previous.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (path != null && position > 0) {
                    setMoleculeFilePath(path, position - 1);
                }
            }
        });
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (path != null && !endReached) {
                    setMoleculeFilePath(path, position + 1);
                }
            }
        });
        updateControls();
    }

    /**
     * Turns the preview on or off.
     * @param b whether molecules are drawn
     */
    public void setChkPreview(boolean b) {
        chkPreview.setSelected(b);
        canvas.repaint();
    }

    /**
     * Shows a molecule of a file. A file that holds no molecule at that position
     * (or none at all) shows nothing.
     * @param filePath the file
     * @param index the position of the molecule in the file, from 0
     */
    public void setMoleculeFilePath(String filePath, int index) {
        int old = position;
        path = filePath;
        mol = null;
        // Set before reading, so a failed read leaves stepping forward off.
        endReached = true;
        // Kept even when the file has no molecule there, so the fired event always carries the
        // requested index.
        position = index;
        try {
            MolImporter mi = new MolImporter(filePath);
            try {
                Molecule m = null;
                // Reads molecules 0 to index and stops early at the end of the file, leaving m
                // null then. For index 2, three molecules are read and m is the third.
                for (int i = 0; i <= index && (m = mi.read()) != null; ++i) {
                }
                mol = m;
                // One more read tells whether a molecule follows, which is what enables the next
                // button; with no molecule at index there is nothing further to step to.
                endReached = m == null || mi.read() == null;
            } finally {
                mi.close();
            }
        } catch (IOException e) {
            // Read errors are not passed on; the viewer simply shows nothing.
            mol = null;
        } catch (RuntimeException e) {
            mol = null;
        }
        updateControls();
        canvas.repaint();
        // Not delivered when the old and new positions are equal, as when the same index is loaded
        // again.
        firePropertyChange("molPosition", Integer.valueOf(old), Integer.valueOf(position));
    }

    /**
     * Shows nothing.
     */
    public void clear() {
        path = null;
        mol = null;
        position = -1;
        updateControls();
        canvas.repaint();
    }

    private void updateControls() {
        // The label counts from 1, while positions count from 0.
        positionLabel.setText(mol != null ? String.valueOf(position + 1) : " ");
        previous.setEnabled(mol != null && position > 0);
        next.setEnabled(mol != null && !endReached);
    }
}
