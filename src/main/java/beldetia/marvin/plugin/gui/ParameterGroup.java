package beldetia.marvin.plugin.gui;

/**
 *  Group of parameter items with a title and a tooltip.
 *
 *  @see		ParameterItem
 *
 */
class ParameterGroup {
	private String title = null;
	private String tooltip = null;
	private ParameterItem[] items = null;


	/**
	 *  Creates <code>ParameterGroup</code> with the given title.
	 *  @param title the given title
	 *  
	 */
	ParameterGroup(String title, String tooltip) {
		setTitle(title);
		setToolTipText(tooltip);
	}


	void setTitle(String title) {
		this.title = title;
	}


	String getTitle() {
		return title;
	}


	void setToolTipText(String tooltip) {
		this.tooltip = tooltip;
	}


	/**
	 * A titled group's tooltip has its HTML tags removed and is prefixed with the title. For
	 * example, the title "A" with tooltip "b" gives "A: b". With no tooltip, it returns null even
	 * when a title is set.
	 */
	String getToolTipText() {
		if (tooltip == null) {
			return null;
		} else {
			if (title != null) {
				return ParameterItemUtil.removeHtmlTags(title) + ": " + ParameterItemUtil.removeHtmlTags(tooltip);
			} else {
				return tooltip;
			}
		}
	}


	void setItems(ParameterItem[] items) {
		this.items = items;
	}


	ParameterItem[] getItems() {
		return items;
	}
}
