/*
 * Builds and runs the player's settings window: a JFrame with a grid of label and input rows for
 * auto play, next delay, frames per second, dummy cycles and the stream source, plus Defaults,
 * Load, Done and Save buttons. init lays the rows out, restores the window bounds from the
 * player's UserSettings and shows the frame if the player asks for it. Each input and button
 * reports to actionPerformed. For typed values it parses and clamps the entry, echoes the cleaned
 * value into its field and passes it to the player; for the chooser it selects a stream from the
 * player's parallel name and source lists. sourceSelectionChanged must be called whenever those
 * lists change, and exit stores the window bounds in the player's settings before disposing the
 * frame.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

//MViewPSettings class
//works with a JFrame
//provides a GUI interface for changing settings in the MViewPlayer
//also allows to control streaming sources using the StructureStream interface
class MViewPSettings implements Runnable, ActionListener {

	private final MViewPlayer viewPlayer;

	/**
	 * The frame that show, hide, setVisible, isVisible, exit and the Done button all act on;
	 * created by init.
	 */
	JFrame settingsFrame = null;

	//with GUI components
	private JCheckBox autoPlayCheckBox = null;
	/**
	 * Enabled and disabled together with nextDelayTextField, following the auto play setting.
	 */
	private JTextField nextDelayMessage = null;
	private JTextField nextDelayTextField = null;
	private JTextField fpsTextField = null;
	private JTextField dummyCycleTextField = null;
	/**
	 * Label for sourceChooser; it is enabled with the chooser only when more than one source name
	 * exists.
	 */
	private JTextField sourceChooserMessage = null;
	private JComboBox sourceChooser = null;

	public MViewPSettings(MViewPlayer vp) {

		viewPlayer = vp;
		// init reads the player's auto play flag, delays, fps, dummy cycles, source names and
		// stored bounds, so the player must have these set up before this constructor runs.
		init();
	}

	//nothing to run here
	@Override
	public void run() {
	}

	private void init() {
		settingsFrame = new JFrame("MVPlayer settings");
		settingsFrame.setResizable(true);

		JPanel panel = new JPanel(new GridBagLayout());
		Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		panel.setBorder(border);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;


		JTextField td = new JTextField("Start playing automatically:");
		td.setEditable(false);
		gbc.gridy = 0;
		// Each label row restarts at column 21 with gridy advanced, and the control after it takes
		// the next cell through RELATIVE, which gives a two-column grid.
		gbc.gridx = 21;
		td.setBorder(border);
		td.setFocusable(false);
		panel.add(td, gbc);

		JCheckBox cb = new JCheckBox();
		cb.setActionCommand("autoPlay");
		cb.setHorizontalTextPosition(SwingConstants.LEADING);
		cb.setFocusPainted(false);
		cb.addActionListener(this);
		gbc.gridx = GridBagConstraints.RELATIVE;
		cb.setBorder(border);
		cb.setSelected(viewPlayer.isAutoPlay());
		panel.add(cb, gbc);
		autoPlayCheckBox = cb;

		td = new JTextField("Delay at next:");
		td.setEditable(false);
		td.setFocusable(false);
		gbc.gridy++;
		gbc.gridx = 21;
		td.setBorder(border);
		nextDelayMessage = td;
		panel.add(td, gbc);

		td = new JTextField(Double.toString(viewPlayer.getNextDelay()), 5);
		td.setEditable(true);
		td.setActionCommand("viewPlayerNextDelay");
		td.addActionListener(this);
		gbc.gridx = GridBagConstraints.RELATIVE;
		td.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		panel.add(td, gbc);
		nextDelayTextField = td;

		// Both next-delay widgets start disabled when auto play is off, matching what the autoPlay
		// handler does when it is toggled.
		if (!viewPlayer.isAutoPlay()) {
			nextDelayMessage.setEnabled(false);
			nextDelayTextField.setEnabled(false);
		}


		td = new JTextField("Frame per second:");
		td.setEditable(false);
		td.setFocusable(false);
		gbc.gridy++;
		gbc.gridx = 21;
		td.setBorder(border);
		panel.add(td, gbc);

		td = new JTextField(Double.toString(viewPlayer.getFps()), 5);
		td.setEditable(true);
		td.setActionCommand("viewPlayerFPS");
		td.addActionListener(this);
		gbc.gridx = GridBagConstraints.RELATIVE;
		Border b = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		td.setBorder(b);
		panel.add(td, gbc);
		fpsTextField = td;

		td = new JTextField("Max. number of dummy cycles:");
		td.setEditable(false);
		td.setFocusable(false);
		gbc.gridy++;
		gbc.gridx = 21;
		td.setBorder(border);
		panel.add(td, gbc);

		td = new JTextField(Integer.toString(viewPlayer.getDummyCycles()), 5);
		td.setEditable(true);
		td.setActionCommand("viewPlayerDummyCycles");
		td.addActionListener(this);
		gbc.gridx = GridBagConstraints.RELATIVE;
		td.setBorder(b);
		panel.add(td, gbc);
		dummyCycleTextField = td;

		td = new JTextField("Stream source:");
		td.setEditable(false);
		td.setFocusable(false);
		gbc.gridy++;
		gbc.gridx = 21;
		td.setBorder(border);
		sourceChooserMessage = td;
		panel.add(td, gbc);

		// The combo starts from a copy of the current names and selects the last one, but
		// sourceSelectionChanged below replaces the model with the player's own list and selects
		// index 0.
		String [] s = new String[viewPlayer.sourceIteratorNames.size()];
		viewPlayer.sourceIteratorNames.toArray(s);
		JComboBox cc = new JComboBox(s);
		sourceChooser = cc;

		cc.setEditable(false);
		cc.addActionListener(this);
		cc.setSelectedIndex(s.length - 1);

		gbc.gridx = GridBagConstraints.RELATIVE;
		cc.setBorder(b);
		cc.setActionCommand("sourceChooser");
		panel.add(cc, gbc);
		this.sourceSelectionChanged();

		JButton button = new JButton("Defaults");
		button.addActionListener(this);
		gbc.gridy++;
		gbc.gridx = 21;
		panel.add(button, gbc);

		button = new JButton("Load");
		button.addActionListener(this);
		gbc.gridx = GridBagConstraints.RELATIVE;
		panel.add(button, gbc);

		button = new JButton("Done");
		button.addActionListener(this);
		gbc.gridy++;
		gbc.gridx = 21;
		panel.add(button, gbc);

		button = new JButton("Save");
		button.addActionListener(this);
		gbc.gridx = GridBagConstraints.RELATIVE;
		panel.add(button, gbc);

		settingsFrame.add(panel);
		settingsFrame.pack();
		settingsFrame.validate();

		UserSettings userSettings = viewPlayer.viewPlayerSettings;
		String xstr = userSettings.getProperty("viewPlayerSettingsWindowX");
		Rectangle size = settingsFrame.getBounds();
		int x = size.x;
		int y = size.y;
		int width = size.width;
		int height = size.height;
		// Each stored value replaces one packed bound, so a missing key keeps the packed position
		// or size. A non-numeric value makes parseInt throw NumberFormatException out of the
		// constructor.
		if (xstr != null) {
			x = Integer.parseInt(xstr);
		}
		xstr = userSettings.getProperty("viewPlayerSettingsWindowY");
		if (xstr != null) {
			y = Integer.parseInt(xstr);
		}
		xstr = userSettings.getProperty("viewPlayerSettingsWindowWidth");
		if (xstr != null) {
			width = Integer.parseInt(xstr);
		}
		xstr = userSettings.getProperty("viewPlayerSettingsWindowHeight");
		if (xstr != null) {
			height = Integer.parseInt(xstr);
		}
		settingsFrame.setBounds(x, y, width, height);

		if (viewPlayer.isShowSettings()) {
			this.setVisible(true);
		}

	}

	public void setActionHandler() {
	}

	public void show() {
		settingsFrame.setVisible(true);
	}

	public void hide() {
		settingsFrame.setVisible(false);
	}

	public void setVisible(boolean b) {
		settingsFrame.setVisible(b);
	}

	public boolean isVisible() {
		return settingsFrame.isVisible();
	}

	/**
	 * Writes the bounds that init reads back later, but does not save them; the queue's exit
	 * command saves after calling this.
	 */
	public void exit() {
		//remember desktop size and location
		Rectangle settingsFrameBounds = settingsFrame.getBounds();
		viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowX", Integer.toString(settingsFrameBounds.x));
		viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowY", Integer.toString(settingsFrameBounds.y));
		viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowWidth", Integer.toString(settingsFrameBounds.width));
		viewPlayer.viewPlayerSettings.setProperty("viewPlayerSettingsWindowHeight", Integer.toString(settingsFrameBounds.height));

		settingsFrame.setVisible(false);
		settingsFrame.getContentPane().removeAll();
		settingsFrame.dispose();
	}

	//handle action events
	@Override
	public void actionPerformed(ActionEvent ae) {
		String actionCommand = ae.getActionCommand();
		if (actionCommand.equals("autoPlay")) {
			JCheckBox chkBox = (JCheckBox) ae.getSource();
			viewPlayer.setAutoPlay(chkBox.isSelected());

			nextDelayMessage.setEnabled(viewPlayer.isAutoPlay());
			nextDelayTextField.setEnabled(viewPlayer.isAutoPlay());

		} else if (actionCommand.equals("viewPlayerNextDelay")) {
			JTextField myTextField = (JTextField) ae.getSource();
			try {
				// Negative delays become 0 and the value is rounded to three decimals, e.g.
				// 1.23456 gives round(1234.56) = 1235, then 1.235. An unparsable entry is printed
				// and the field reverts to the player's current delay.
				double d = Double.parseDouble(myTextField.getText());
				if (d < 0.0) {
					d = 0.0;
				}
				d = ((double)Math.round(d * 1000.0)) / 1000L;
				synchronized (myTextField) {
					myTextField.setText(Double.toString(d));
				}
				viewPlayer.setNextDelay(d);

			} catch (Exception ex) {
				System.err.println(ex.getMessage());
				myTextField.setText(Double.toString(viewPlayer.getNextDelay()));
			}

		} else if (actionCommand.equals("viewPlayerFPS")) {

			JTextField myTextField = (JTextField) ae.getSource();
			try {
				double d = Double.parseDouble(myTextField.getText());
				// Rates below 0.01 are raised to 0.01 and rounded to two decimals, e.g. 12.345
				// gives round(1234.5) = 1235, so 12.35, and 0.004 becomes 0.01.
				if (d < 0.01) {
					d = 0.01;
				}
				d = ((double)Math.round(d * 100.0)) / 100L;
				synchronized (myTextField) {
					myTextField.setText(Double.toString(d));
				}
				viewPlayer.setFps(d);

			} catch (Exception ex) {
				System.err.println(ex.getMessage());
				myTextField.setText(Double.toString(viewPlayer.getFps()));
			}

		} else if (actionCommand.equals("viewPlayerDummyCycles")) {

			JTextField myTextField = (JTextField) ae.getSource();
			try {
				int i = Integer.parseInt(myTextField.getText());
				// Negative counts are clamped to 0; an entry such as 2.5 fails parseInt and the
				// field is restored from the player.
				if (i < 0) {
					i = 0;
				}
				synchronized (myTextField) {
					myTextField.setText(Integer.toString(i));
				}
				viewPlayer.setDummyCycles(i);

			} catch (Exception ex) {
				System.err.println(ex.getMessage());
				myTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
			}

		} else if (actionCommand.equals("sourceChooser")) {

			JComboBox cb = (JComboBox) ae.getSource();
			int index = cb.getSelectedIndex();
			// The selected index addresses sourceIteratorVector directly, so it relies on that
			// list staying aligned with sourceIteratorNames. A null entry such as the File
			// placeholder clears streamIterator, and a chosen stream is given the player's
			// settings.
			if (viewPlayer.sourceIteratorVector != null && viewPlayer.sourceIteratorVector.size() > 0) {
				synchronized (viewPlayer.sourceIteratorVector) {
					viewPlayer.streamIterator = (StructureStream) viewPlayer.sourceIteratorVector.elementAt(index);
					if (viewPlayer.streamIterator != null) {
						viewPlayer.streamIterator.setUserSettings(viewPlayer.viewPlayerSettings);
					}
				}
			}

		} else if (actionCommand.equals("Defaults")) {
			this.setDefaults();

		} else if (actionCommand.equals("Load")) {
			this.loadSettings();

		} else if (actionCommand.equals("Done")) {
			// Done only hides the frame; nothing is saved or disposed.
			settingsFrame.setVisible(false);

		} else if (actionCommand.equals("Save")) {
			try {
				// Saves the player's current settings; a failure is printed and the window stays
				// as it is.
				viewPlayer.viewPlayerSettings.save("Settings by MViewPlayer");
			} catch (IOException ex) {
				ex.printStackTrace();
				System.err.println("Saving settings failed.");
			}
		}
		// Every command, including ones no branch matched, is echoed to stderr.
		System.err.println("Settings command is: " + actionCommand);
	}

	//refresh the source chooser from the player's list of source names
	public void sourceSelectionChanged() {

		// Builds a fresh model over the player's name list. Math.min(0, size - 1) selects the
		// first entry when there is one, and -1 (no selection) when the list is empty.
		sourceChooser.setModel(new DefaultComboBoxModel(viewPlayer.sourceIteratorNames));
		sourceChooser.setSelectedIndex(Math.min(0, viewPlayer.sourceIteratorNames.size() - 1));

		// With a single source there is nothing to choose, so the chooser and its label are
		// disabled.
		boolean enableSources = viewPlayer.sourceIteratorNames.size() > 1;
		sourceChooserMessage.setEnabled(enableSources);
		sourceChooser.setEnabled(enableSources);
	}


	//give default values of settings to the player (synchronize with settings panel)
	private void setDefaults() {
		// Defaults are 20 fps, no dummy cycles and auto play off; the next delay is left as it is.
		viewPlayer.setFps(20.0);
		viewPlayer.setDummyCycles(0);
		viewPlayer.setAutoPlay(false);

		//synchronize with GUI settings panel
		autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
		fpsTextField.setText(Double.toString(viewPlayer.getFps()));
		dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
	}

	//reload user settings and apply them to the player
	private void loadSettings() {
		// Replaces the player's settings object with a fresh UserSettings and applies four stored
		// values, each only when its key exists. Auto play is written to the field directly rather
		// than through setAutoPlay.
		viewPlayer.viewPlayerSettings = new UserSettings();
		System.err.println("Settings loaded successfully.");
		String str = null;
		if ((str = viewPlayer.viewPlayerSettings.getProperty("viewPlayerAutoPlay")) != null) {
			viewPlayer.autoPlay = Boolean.valueOf(str);
		}

		if ((str = viewPlayer.viewPlayerSettings.getProperty("viewLoadWorkingDir")) != null) {
			viewPlayer.workingDirectory = new File(str);
		}

		if ((str = viewPlayer.viewPlayerSettings.getProperty("viewPlayerFPS")) != null) {
			// A malformed FPS or dummy-cycle value throws from the parse call, leaving the values
			// applied so far in place and the panel not yet refreshed.
			viewPlayer.setFps(Double.parseDouble(str));
		}

		if ((str = viewPlayer.viewPlayerSettings.getProperty("viewPlayerDummyCycles")) != null) {
			viewPlayer.setDummyCycles(Integer.parseInt(str));
		}

		//synchronize panel with settings
		autoPlayCheckBox.setSelected(viewPlayer.isAutoPlay());
		fpsTextField.setText(Double.toString(viewPlayer.getFps()));
		dummyCycleTextField.setText(Integer.toString(viewPlayer.getDummyCycles()));
	}

	public JFrame getSettingsFrame() {
		return settingsFrame;
	}

	/**
	 * Replacing the frame does not move the panel built by init; show, hide, exit and Done then
	 * act on the new frame.
	 */
	public void setSettingsFrame(JFrame settingsFrame) {
		this.settingsFrame = settingsFrame;
	}

	public JCheckBox getAutoPlayCheckBox() {
		return autoPlayCheckBox;
	}

	public void setAutoPlayCheckBox(JCheckBox autoPlayCheckBox) {
		this.autoPlayCheckBox = autoPlayCheckBox;
	}

	public JTextField getNextDelayMessage() {
		return nextDelayMessage;
	}

	public void setNextDelayMessage(JTextField nextDelayMessage) {
		this.nextDelayMessage = nextDelayMessage;
	}

	public JTextField getNextDelayTextField() {
		return nextDelayTextField;
	}

	public void setNextDelayTextField(JTextField nextDelayTextField) {
		this.nextDelayTextField = nextDelayTextField;
	}

	public JTextField getFpsTextField() {
		return fpsTextField;
	}

	public void setFpsTextField(JTextField fpsTextField) {
		this.fpsTextField = fpsTextField;
	}

	public JTextField getDummyCycleTextField() {
		return dummyCycleTextField;
	}

	public void setDummyCycleTextField(JTextField dummyCycleTextField) {
		this.dummyCycleTextField = dummyCycleTextField;
	}

	public JComboBox getSourceChooser() {
		return sourceChooser;
	}

	/**
	 * sourceSelectionChanged updates whichever combo is set here, while the sourceChooser handler
	 * reads its combo from the event source.
	 */
	public void setSourceChooser(JComboBox sourceChooser) {
		this.sourceChooser = sourceChooser;
	}


}
