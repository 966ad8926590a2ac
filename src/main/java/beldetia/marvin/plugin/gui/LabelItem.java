/*
 * A ParameterItem that shows fixed text with no value to edit. Text wrapped in html tags is
 * rendered in a read-only, transparent JEditorPane whose activated links open in a browser; any
 * other text goes in a plain JLabel. getValue returns that text, and the save, reload and
 * restoreDefault hooks do nothing.
 */
package beldetia.marvin.plugin.gui;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Default calculator plugin parameter panel's displays a simple label text besides radiobuttons or combo box items.
 *
 */
public class LabelItem extends ParameterItem {

	private String text = null;

	public LabelItem(String text, String tooltip) {
		super(null);
		this.text = text;
		this.tooltip = tooltip;

		JPanel panel = new JPanel();
		// Both tags are tested after trimming, so text with only an opening html tag still becomes
		// a JLabel. The text must not be null.
		if (text.trim().startsWith("<html>") && text.trim().endsWith("</html>")) {
			JEditorPane editorPane = new JEditorPane();
			editorPane.setContentType("text/html");
			editorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			editorPane.setOpaque(false);
			editorPane.setEditable(false);
			editorPane.setText(text);
			editorPane.setBackground(SystemColor.window);
			addHyperlinkListener(editorPane);
			panel.add(editorPane);
		} else {
			panel.add(new JLabel(text));
		}
		panel.setToolTipText(getTolTipText());
		components = new Component[] {panel};
	}


	private static void addHyperlinkListener(JEditorPane pane) {
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only activated links, that is clicks, open the browser; other hyperlink events
				// are ignored, and a launch failure is only printed.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						BrowserLauncher.openURL(e.getURL().toString());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}


	@Override
	public boolean isEnabled() {
		// The single component is the wrapping panel, whatever it holds.
		return components[0].isEnabled();
	}


	@Override
	public String getValue() {
		return text;
	}


	@Override
	public void save() {
	}


	@Override
	public void reload() {
	}


	@Override
	public void restoreDefault() {
	}
}
