package beldetia.marvin.plugin.gui;

/**
 *  Stores the parameters of a choice selection.
 *  Following parameters are stored:
 * 
 * value, text, tooltip, selected state, default selection
 * 
 *  @see		TextItem
 * 
 */
public class Choice {
	private String value = null;
	private String text = null;
	private String tooltip = null;
	private boolean selected = false;
	private boolean defval = false;


	/**
	 *  Creates new Choice.
	 *  
	 */
	public Choice(String value, String text, String tooltip, boolean selected, boolean defval) {
		// Sets each field through its setter. The selected and default flags are independent, so
		// both can be true.
		setValue(value);
		setText(text);
		setToolTipText(tooltip);
		setSelected(selected);
		setDefval(defval);
	}


	void setValue(String value) {
		this.value = value;
	}


	String getValue() {
		return value;
	}


	void setText(String text) {
		this.text = text;
	}


	String getText() {
		return text;
	}


	void setToolTipText(String tooltip) {
		this.tooltip = tooltip;
	}


	String getToolTipText() {
		return tooltip;
	}


	/**
	 *  @return true or false
	 */
	boolean hasToolTip() {
		// An empty string still counts as a tooltip; only null does not.
		return (tooltip != null);
	}


	/**
	 *  Sets selection state for a specific Choice.
	 */
	void setSelected(boolean selected) {
		this.selected = selected;
	}


	/**
	 *  Returns selection state for a specific Choice.
	 */
	boolean isSelected() {
		return selected;
	}


	void setDefval(boolean defval) {
		this.defval = defval;
	}


	boolean isDefval() {
		return defval;
	}
}
