/*
 * Shows a two-list picker: items move from an "Available" list on the left to a "Selected" list on
 * the right through a column of Add, Remove, Add All and Remove All buttons. The constructor
 * copies both input arrays and lays out the three columns with GridBagLayout. The panel registers
 * itself as listener on every button, so each click goes to actionPerformed. actionPerformed
 * builds a new right-hand array, shows it, and fires a "listData2" property change so outside code
 * can follow the selection.
 */
package beldetia.marvin.view.swing;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class TwoLists extends JPanel
implements ActionListener
{

	/**
	 * Private copies of the two lists; actionPerformed never edits listData2 in place but replaces
	 * it with a fresh array on each change.
	 */
	private String [] listData1;
	private String [] listData2;

	private JList list1;
	private JList list2;

	private JButton addButton;
	private JButton addAllButton;
	private JButton removeButton;
	private JButton removeAllButton;

	/**
	 * Set true by Add All and false by Remove and Remove All; Add leaves it as it was.
	 */
	private boolean allSelected = false;

// ----------------------------------------------------
	public TwoLists(String [] list1, String [] list2, boolean allSelected)
	{
		this.allSelected = allSelected;
		// A null input is treated as an empty list; the parameter is then pointed at the copy so
		// the JList below is built over the copy and not the caller's array.
		if (list1 == null)
			list1 = new String[0];
		listData1 = new String[list1.length];
		System.arraycopy(list1, 0, listData1, 0, list1.length);
		list1 = listData1;

		if (list2 == null)
			list2 = new String[0];
		listData2 = new String[list2.length];
		System.arraycopy(list2, 0, listData2, 0, list2.length);
		list2 = listData2;

		GridBagLayout gb = new GridBagLayout();
		setLayout(gb);

		// The field list1 is assigned inside the constructor call; "this." is needed because the
		// parameter of the same name shadows it.
		JScrollPane jsp = new JScrollPane(this.list1 = new JList(list1),
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Available"),
			BorderFactory.createEmptyBorder(0,5,5,5)));

		this.list1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.list1.setFixedCellWidth(100);

		// The left list takes column 0 with weight 1.0 in both directions, so it grows with the
		// panel.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0; gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;

		gb.setConstraints(jsp, gbc);
		add(jsp);

		JPanel jp = addSelectRemovePanel();
		add(jp);
		// The button column gets no horizontal weight and only vertical fill, so extra width goes
		// to the two lists.
		gbc.gridx ++; gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.VERTICAL;

		gb.setConstraints(jp, gbc);

		jsp = new JScrollPane(this.list2 = new JList(list2),
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder("Selected"),
			BorderFactory.createEmptyBorder(0,5,5,5)));
		add(jsp);

		this.list2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.list2.setFixedCellWidth(100);

		// The right list takes column 2 with the same weight as the left one, so the two share
		// spare width equally.
		gbc.gridx ++; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.BOTH;
		gb.setConstraints(jsp, gbc);

	}
// ----------------------------------------------------

	public boolean getAllSelected() {
		return allSelected;
	}

// ----------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();
		// Action commands other than the four set in addSelectRemovePanel are ignored.
		if (!(
			action.equals("add")
			||
			action.equals("addAll")
			||
			action.equals("remove")
			||
			action.equals("removeAll")
		))
			return;

		int [] selected;
	   Vector vector = new Vector();

		// Existing right-hand items keep their order and new picks go after them, skipping any
		// already present; for example {"a","b"} plus a selection of "b","c" gives {"a","b","c"}.
		if (action.equals("add")) {
			selected = list1.getSelectedIndices();
			// With nothing selected the method returns before any new list or property change is
			// made.
			if (selected.length == 0)
				return;

			for (int i = 0; i < listData2.length; ++i) {
				vector.addElement(listData2[i]);
			}

			for (int i = 0; i < selected.length; ++i) {
				String s = listData1[selected[i]];
				if ( !vector.contains( s ) )
					vector.addElement(s);
			}
			list1.clearSelection();
		}
		else {
			if (action.equals("addAll")) {
				allSelected = true;
// We only have to preserve the order of the listData2 items...
				for (int i = 0; i < listData2.length; ++i) {
					vector.addElement(listData2[i]);
				}

				for (int i = 0; i < listData1.length; ++i) {
					String s = listData1[i];
					if ( !vector.contains( s ) )
						vector.addElement(s);
				}
			}
			else {
				if (action.equals("remove")) {
					allSelected = false;
					// Only unselected right-hand items are kept.
					for (int i = 0; i < listData2.length; ++i)
					{
						if (!list2.isSelectedIndex(i))
							vector.addElement(listData2[i]);
					}
					// If every item was kept, nothing was selected, so the method returns without
					// an update or event.
					if (vector.size() == listData2.length)
						return;
					list2.clearSelection();
				}
				else {
	            // The vector stays empty, so the code below installs an empty right-hand list.
	            allSelected = false;
				}
			}
		}

		// Every branch that reaches this point ends here: the vector becomes the new right-hand
		// array, the JList is updated, and listeners get both the old and new arrays.
		String [] newList2 = new String[vector.size()];
		vector.copyInto(newList2);
		this.list2.setListData(newList2);

		String[] oldList2 = listData2;
		listData2 = newList2;
		firePropertyChange("listData2", oldList2, newList2);

	}
// ----------------------------------------------------
	private JPanel addSelectRemovePanel()
	{
		JPanel jp = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		jp.setLayout(gb);
		// Add and Remove sit in rows 0 and 1, Add All and Remove All in rows 2 and 3.
		jp.add(addButton = new JButton("Add"));
		addButton.setActionCommand("add");
		addButton.addActionListener(this);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weighty = 0.0;

		gb.setConstraints(addButton, gbc);
		jp.add(this.removeButton = new JButton("Remove"));
		removeButton.setActionCommand("remove");
		removeButton.addActionListener(this);
		gbc.gridy ++;
		gb.setConstraints(removeButton, gbc);
		jp.add(addAllButton = new JButton("Add All"));
		addAllButton.setActionCommand("addAll");
		addAllButton.addActionListener(this);
		// setConstraints stores a copy of the constraints, so this extra top gap applies only to
		// Add All and is reset to 0 before Remove All.
		gbc.insets.top = 10;
		gbc.gridy ++;
		gb.setConstraints(addAllButton, gbc);
		jp.add(removeAllButton = new JButton("Remove All"));
		removeAllButton.setActionCommand("removeAll");
		removeAllButton.addActionListener(this);
		gbc.insets.top = 0;
		gbc.gridy ++;

		gb.setConstraints(removeAllButton, gbc);
		return jp;
	}
// ----------------------------------------------------
	public void setEnabled(boolean b)
	{
	   // The child lists and buttons are switched too, since disabling the panel alone does not
	   // disable them.
	   super.setEnabled(b);
		list1.setEnabled(b);
		list2.setEnabled(b);
		addButton.setEnabled(b);
		addAllButton.setEnabled(b);
		removeButton.setEnabled(b);
		removeAllButton.setEnabled(b);
	}
// ----------------------------------------------------

	public String [] getListData2() {
		return this.listData2;
	}

	public void setListData2(String [] aData) {
		// The given array is stored and shown directly, without a copy and without a "listData2"
		// property change.
		listData2 = aData;
		this.list2.setListData(aData);
	}

	public void setListFont( Font aFont ) {
		this.list1.setFont( aFont );
		this.list2.setFont( aFont );
	}

}
