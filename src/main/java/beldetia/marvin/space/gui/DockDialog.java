/*
 * Offers a small fixed-size dialog for choosing between two alignment methods, then aligns one
 * molecule onto a reference molecule in the scene's first cell. The go button builds the
 * PairwiseComparison that matches the chosen radio button and passes it, with the scene, to
 * DockingForMSpace. It then redraws the scene. The help button shows usage text, and cancel only
 * disposes the dialog.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.space.GraphicScene;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class DockDialog extends JDialog {

	private GraphicScene graphicScene;

	public DockDialog(GraphicScene graphicScene) {
		setTitle("Alignment to natural ligand");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The button listeners read the graphicScene field only when they are clicked, so
		// assigning it after the content is built still sets it before any click can happen.
		setContentPane(initComponents());
		this.graphicScene = graphicScene;

		setResizable(false);
		setLocationRelativeTo(graphicScene);

		// The same 280 by 165 size is set as the preferred, current and minimum size, so pack
		// keeps the non-resizable dialog at exactly that size.
		Dimension theDim = new Dimension(280, 165);
		setPreferredSize(theDim);
		setSize(theDim);
		setMinimumSize(theDim);
		pack();
	}

	private JPanel initComponents() {
		JPanel jPanel = new JPanel(new BorderLayout());
		// Grouping the radio buttons makes them mutually exclusive. Because the first one is
		// preselected below, one of the two branches in the go handler chooses the comparison.
		ButtonGroup align = new ButtonGroup();
		final JRadioButton buttons[] = new JRadioButton[2];
		buttons[0] = new JRadioButton("Full shape alignment");
		buttons[1] = new JRadioButton("Systematic atom matching");

		JPanel alignment = new JPanel();
		alignment.setLayout(new BoxLayout(alignment, BoxLayout.PAGE_AXIS));
		alignment.setBorder(new TitledBorder("Alignment types"));
		for (int i = 0; i < buttons.length; i++) {

			align.add(buttons[i]);
			alignment.add(buttons[i]);

		}
		buttons[0].setSelected(true);

		final JButton go = new JButton("go");
		go.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				PairwiseComparison dock = null;

				if (buttons[0].isSelected()) {
					dock = new PairwiseAlignment();
					((PairwiseAlignment) dock).setCount(2);
				} else if (buttons[1].isSelected()) {
					dock = new PairwiseSimilarity3D();
				}

				// The dialog is hidden and the scene refreshed before the work starts. The docking
				// call below runs on the event thread, so the scene is redrawn and refreshed only
				// after it returns; then the cursor is reset and the dialog disposed.
				setVisible(false);
				graphicScene.refresh();

				Cursor oldCursor = new Cursor(Cursor.WAIT_CURSOR);
				DockDialog.this.setCursor(oldCursor);

				new DockingForMSpace(graphicScene, dock).dock();

				graphicScene.redraw();
				graphicScene.refresh();

				oldCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				DockDialog.this.setCursor(oldCursor);
				DockDialog.this.dispose();
			}
		});
		
		final JButton help = new JButton("help");
		help.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(DockDialog.this, "Usage:\nLoad the protein with the natural ligand and add the molecule to align.\nAlternatively: Load two molecules into the same cell select the one that\nshould kept frozen and highlight the one to align.", "Aligns a molecule on the ligand in the active site.",JOptionPane.INFORMATION_MESSAGE);
			}
		});

		final JButton cancel = new JButton("cancel");
		cancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				DockDialog.this.dispose();
			}
		});

		JPanel buttons2 = new JPanel();
		buttons2.setLayout(new BoxLayout(buttons2, BoxLayout.X_AXIS));
		buttons2.add(cancel);
		// The empty BorderLayout panels between the buttons take the spare width in the X_AXIS
		// box, which spreads cancel, help and go across the row.
		buttons2.add(new JPanel(new BorderLayout()));
		buttons2.add(help);
		buttons2.add(new JPanel(new BorderLayout()));
		buttons2.add(go);
		jPanel.add(alignment, BorderLayout.CENTER);

		jPanel.add(buttons2 , BorderLayout.SOUTH);

		jPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return jPanel;
	}
}
