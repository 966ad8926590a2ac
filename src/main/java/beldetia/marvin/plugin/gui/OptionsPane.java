/*
 * A dialog titled "<title> Options" that places a ParameterPanelHandler's component above OK,
 * Cancel and Restore Defaults buttons and routes their actions. OK verifies the parameters,
 * disables the buttons, saves the parameters and then calls the supplied listener. Cancel and the
 * window close box reload the parameters, dispose any owned windows and hide the dialog, while
 * Restore Defaults resets the panel. The key is built into the OK command and is readable with
 * getKey, and getParameters reads values through the handler.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 *  Displays calculation parameter panel to set options.
 *
 * 
 *  @see			ParameterPanelHandler
 *
 */
public class OptionsPane extends JDialog implements ActionListener, WindowListener {
	private ParameterPanelHandler parameterPanel = null;
	private ActionListener okActionListener = null;
	private String key = null;
	private String title = null;
	private ActionButton ok = null;
	private ActionButton cancel = null;
	private ActionButton restoreDefaults = null;
	private static String OK_TOOLTIP_TEXT = "run the calculation and save the settings";
	private static String CANCEL_TOOLTIP_TEXT = "cancel and discard changes";
	private static String RESTORE_DEFAULTS_TOOLTIP_TEXT = "restore default settings";
    static {
        // the default button follows the focused button
        UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
    }

	/**
	 * Each constructor only picks the owner (none, a dialog or a frame) and leaves all setup to
	 * init.
	 */
	public OptionsPane(String key, String title, ParameterPanelHandler parameterPanel, ActionListener actionListener) 
		throws PluginException {
		super();
		init(key, title, parameterPanel, actionListener);
	}
	
	
	public OptionsPane(Dialog parentDialog, String key, String title, ParameterPanelHandler parameterPanel, ActionListener actionListener) 
		throws PluginException {
		super(parentDialog);
		init(key, title, parameterPanel, actionListener);
	}


	public OptionsPane(Frame parentFrame, String key, String title, ParameterPanelHandler parameterPanel, ActionListener actionListener) 
		throws PluginException {
		super(parentFrame);
		init(key, title, parameterPanel, actionListener);
	}


	private void init(String key, String title, ParameterPanelHandler parameterPanel, ActionListener actionListener) 
			throws PluginException {

		this.title = title;
		setTitle(title + " Options");
		this.key = key;
		this.parameterPanel = parameterPanel;
		this.okActionListener = actionListener;

		GridBagLayout gridbag = new GridBagLayout();
		getContentPane().setLayout(gridbag);

		// The button panel built inside reads key and parameterPanel, so both fields must be
		// assigned before this call.
		JPanel panel = createCenterPanel();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.insets.bottom = 5;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;

		gridbag.setConstraints(panel, gbc);
		getContentPane().add(panel);
		
		addWindowListener(this);
		setResizable(false);
		// pack sizes the dialog to its content once, and with setResizable(false) that size stays
		// fixed.
		pack();
	}


	private JPanel createCenterPanel() throws PluginException {
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		panel.setLayout(gridbag);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		// gridy starts as RELATIVE, which is -1, so this increment puts the parameter panel in row
		// 0 and the next one puts the buttons in row 1.
		gbc.gridy++;
		panel.add(parameterPanel.getComponent(), gbc);

		// place the button panel below the parameter panel
		gbc.gridy++;
		// The button row takes no extra space and only stretches sideways, leaving all growth to
		// the parameter panel.
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(createButtonPanel(), gbc);

		return panel;
	}


	private JPanel createButtonPanel() {
		// The OK command is "plugin_" followed by the key, which is the prefix actionPerformed
		// tests for; "cancel" and "restoreDefaults" are matched exactly.
		MAction okAction = new MAction("plugin_" + key, MolPanel.GRESOURCES.getString("ok"));
		MAction cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
		MAction restoreAction = new MAction("restoreDefaults", MolPanel.GRESOURCES.getString("restoreDefaults"));
		
		okAction.addActionListener((ActionListener)this);
		cancelAction.addActionListener((ActionListener)this);
		restoreAction.addActionListener((ActionListener)this);

		JPanel panel = new JPanel();
		panel.add(ok = new ActionButton(okAction));
		panel.add(cancel = new ActionButton(cancelAction));
		panel.add(restoreDefaults = new ActionButton(restoreAction));

		ok.setToolTipText(OK_TOOLTIP_TEXT);
		cancel.setToolTipText(CANCEL_TOOLTIP_TEXT);
		restoreDefaults.setToolTipText(RESTORE_DEFAULTS_TOOLTIP_TEXT);
		
		// OK starts enabled only if the handler allows it, and it is the root pane's default
		// button.
		ok.setEnabled(parameterPanel.isOkActionEnabled());
		getRootPane().setDefaultButton(ok);
		
		return panel;
	}
	
	public String getKey() {
		return key;
	}
	
	public void getParameters(Properties properties) {
		parameterPanel.getParameters(properties);
	}

	
	public void actionPerformed(ActionEvent e) {
		// Only events whose source is an MAction are handled; all others are ignored.
		if (e.getSource() instanceof MAction) {
			String actionCommand = e.getActionCommand();
			
			if (actionCommand != null) {
				if (actionCommand.startsWith("plugin_")) {
					
					// verify parameters
					if (!parameterPanel.verifyParameters()) {
						// A failed check returns with nothing saved and the buttons still enabled.
						return;
					}
					
					// If parameters are ok, let's continue:
					// disable GUI
					setActionsEnabled(false);

					// save parameters
					parameterPanel.saveParameters();
					
					// Saving happens before the listener runs. The buttons stay disabled
					// afterwards, since this class never calls setActionsEnabled(true) and OK does
					// not hide the dialog.
					if (okActionListener != null) {
						okActionListener.actionPerformed(e);
					}
				} else if (actionCommand.equals("cancel")) {
					close();
				} else if (actionCommand.equals("restoreDefaults")) {
					parameterPanel.restoreDefaultParameters();
				}
			}
		}
	}

	
	private void close() {
		// reload parameters
		parameterPanel.reloadParameters();

		// Owned windows are disposed, but the dialog itself is only hidden, so it can be shown
		// again.
		closeChilds();
		this.setVisible(false);
	}
		
	
	public void setActionsEnabled(boolean b) {
		// Passing false also switches to the wait cursor, and passing true switches back to the
		// default cursor.
		setCursor( Cursor.getPredefinedCursor(b ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR) );
		ok.setEnabled(b);
		cancel.setEnabled(b);
		restoreDefaults.setEnabled(b);
	}
	
	public void windowOpened(WindowEvent e) {}
	/**
	 * Closing through the window frame does the same as Cancel.
	 */
	public void windowClosing(WindowEvent e) { close(); }
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}


	private void closeChilds() {
		Window[] win = getOwnedWindows();
		for (int i = 0; i < win.length; i++) {
			win[i].dispose();
		}
	}
}
