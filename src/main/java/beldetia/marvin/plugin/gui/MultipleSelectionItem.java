package beldetia.marvin.plugin.gui;

import beldetia.common.util.IntVector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 *  Describes a component with multiple selection.
 *  
 *  
 *  @see		ParameterItem
 *  
 */
public class MultipleSelectionItem extends ParameterItem {
	/**
	 * Used both to join the selected values and to bound them when matching.
	 */
	public final static char DELIMITER = ',';

	String label = null;
	CheckList checklist = null;
	Choice[] choices = null;
	int[] indices = null;
	int[] defval = null;

	boolean verifySelection = true;


	MultipleSelectionItem(String name, String label, String tooltip) {
		super(name);
		this.label = label;
		this.tooltip = tooltip;

		JLabel jlabel = new JLabel(label);
		jlabel.setToolTipText(getTolTipText());

		// The second slot stays null until setChoices builds the checklist. Methods that use
		// checklist need setChoices called first.
		components = new Component[] {
			jlabel,
			null	// checkbox panel
		};
	}


	void setVerifySelection(boolean verifySelection) {
		this.verifySelection = verifySelection;
	}


	/**
	 * Rebuilds the checklist and records its initial and default selections by choice index, in
	 * ascending order.
	 */
	void setChoices(Choice[] c) {
		this.choices = c;

		IntVector sel = new IntVector(c.length);
		IntVector def = new IntVector(c.length);

		for (int i = 0; i < c.length; i++) {
			if (c[i].isSelected()) {
				sel.add(i);
			}
			if (c[i].isDefval()) {
				def.add(i);
			}
		}
		this.indices = sel.toArray();
		this.defval = def.toArray();

		checklist = new CheckList(c);
		checklist.setSelectedIndices(indices);

		components[1] = checklist;

		checklist.addSelectionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				notifyListeners();
			}
		});
	}


	/**
	 *  Returns selection as string.
	 *
	 * each selected value marked between commas
	 *
	 */
	public String getValue() {
		int[] index = checklist.getSelectedIndices();
		// Leading and trailing delimiters are always present. For example, values a and b give
		// ",a,b,", and an empty selection gives ",".
		String s = "" + DELIMITER;
		for (int i = 0; i < index.length; i++) {
			s += choices[index[i]].getValue() + DELIMITER;
		}
		return s;
	}


	/**
	 *  Saves current selection state.
	 *  
	 */
	public void save() {
		indices = checklist.getSelectedIndices();
	}


	/**
	 *  Reloads last saved selection state.
	 *  
	 */
	public void reload() {
		checklist.setSelectedIndices(indices);
	}


	/**
	 *  Restores default selection state.
	 *  
	 */
	public void restoreDefault() {
		checklist.setSelectedIndices(defval);
	}


	/**
	 *  Checks the parameter component and returns the error message if any problem
	 *  found, null - otherwise.
	 */
	public String verify() {
		if (verifySelection && checklist.getSelectedIndices().length == 0) {
			return label + ": no selection";
		}
		return null;
	}


	/**
	 *  Check if specified value could be selected.
	 *
	 * true or false
	 *
	 */
	public boolean isValueInRange(String value) {
		// Wrapping both sides in delimiters means partial names do not match. For example, "ab"
		// does not match "a". Only choices that are currently selected are tested.
		String s = DELIMITER + value + DELIMITER;

		int[] index = checklist.getSelectedIndices();
		for (int i = 0; i < index.length; i++) {
			if (s.indexOf(DELIMITER + choices[index[i]].getValue() + DELIMITER) != -1) {
				return true;
			}
		}
		return false;
	}
}
