/*
 * Builds and manages a Swing window for editing an MDSettings object: spinners, a combo box and
 * check boxes write each change straight into the shared settings through this object's listener
 * methods. Window bounds and visibility are kept in UserSettings: setUserSettings() and run()
 * restore them, setVisible() records visibility and exit() saves bounds before disposing of the
 * frame. The frame is created in the constructor but not shown there; MD waits on isVisible() and
 * goes on once the Done button hides it.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MDSettingsPanel implements Runnable, ActionListener, ChangeListener{
	
	/**
	 * Shared with the caller and edited in place, so every widget change is seen at once by
	 * whoever holds this object.
	 */
	private MDSettings settings = null;
	private JFrame settingsFrame = null;
	private UserSettings userSettings = null;
	/**
	 * These widgets are kept in fields so the Defaults button can push reset values back into
	 * them.
	 */
	private JSpinner mainTemperatureSpinner = null;
	private JCheckBox coolCheckBox = null;
	private JCheckBox resistanceCheckBox = null;

	public MDSettingsPanel(MDSettings settings){
		super();
		this.settings = settings;
		init();
	}
	
	public void setVisible(boolean visible){
		if(settingsFrame != null){
			settingsFrame.setVisible(visible);
			if(userSettings != null){
				// Stores the frame's actual state after the change, so a later setUserSettings()
				// shows it again or keeps it hidden accordingly.
				userSettings.setProperty("viewPlayerShowStreamSettings", Boolean.toString(this.isVisible()));
			}
		}
	}
	
	public boolean isVisible(){
		if(settingsFrame != null)
			return settingsFrame.isVisible();
		return false;
	}
	
	/**
	 * Saves the bounds before hiding and disposing; the frame reference stays set, so isVisible()
	 * afterwards reports false.
	 */
	public void exit(){
		if(settingsFrame != null){
			Rectangle r = settingsFrame.getBounds();
			if(userSettings != null){
				userSettings.setProperty("MDSettingsWindowX", Integer.toString(r.x));
				userSettings.setProperty("MDSettingsWindowY", Integer.toString(r.y));
				userSettings.setProperty("MDSettingsWindowWidth", Integer.toString(r.width));
				userSettings.setProperty("MDSettingsWindowHeight", Integer.toString(r.height));
			}
			settingsFrame.setVisible(false);
			settingsFrame.getContentPane().removeAll();
			settingsFrame.dispose();
		}
	}

	/**
	 * Every label shares column 21 and each control follows it with RELATIVE, so the rows line up
	 * as label and control pairs.
	 */
	private void init(){
		settingsFrame = new JFrame("MD settings");
		settingsFrame.setResizable(true);
		JPanel settingsPanel = new JPanel(new GridBagLayout());
		Border border = BorderFactory.createEmptyBorder(5,5,5,5);
		settingsPanel.setBorder(border);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 3;
		c.weighty = 1;
		
		JLabel mainTemperatureLabel = new JLabel("Main temperature (K):");
		// gridy starts as RELATIVE, which is -1, so the first increment puts this row at 0 and
		// each later row one further down.
		c.gridy++; c.gridx = 21; mainTemperatureLabel.setBorder(border);
		settingsPanel.add(mainTemperatureLabel, c);
		// The double first argument selects the double overload, so getValue() yields a Double,
		// which stateChanged() relies on; a stored temperature outside 0 to 5000 makes this
		// constructor throw IllegalArgumentException.
		SpinnerNumberModel mainTempModel = new SpinnerNumberModel(settings.getTemperature(), 0, 5000, 50);
		JSpinner mainTempSpinner = new JSpinner(mainTempModel);
		// The component name is how stateChanged() tells the two spinners apart.
		mainTempSpinner.setName("temp1");
		mainTempSpinner.setBorder(border);
		mainTempSpinner.addChangeListener(this);
		((JSpinner.DefaultEditor)mainTempSpinner.getEditor()).
			getTextField().setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(mainTempSpinner, c);
		mainTemperatureSpinner = mainTempSpinner;
		
		JLabel timeStepLabel = new JLabel("Time step (fs):");
		c.gridy++; c.gridx = 21; timeStepLabel.setBorder(border);
		settingsPanel.add(timeStepLabel, c);
		// The same rule applies to the time step: 0 to 3 fs in steps of 0.5, and a stored step
		// outside that range throws.
		SpinnerNumberModel timeStepModel = new SpinnerNumberModel(settings.getStepSize(), 0, 3, 0.5);
		JSpinner timeStepSpinner = new JSpinner(timeStepModel);
		timeStepSpinner.setName("timestep");
		timeStepSpinner.setBorder(border);
		timeStepSpinner.addChangeListener(this);
		((JSpinner.DefaultEditor)timeStepSpinner.getEditor()).
			getTextField().setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(timeStepSpinner, c);
		
		JLabel thermostatLabel = new JLabel("Thermostat:");
		c.gridy++; c.gridx = 21; thermostatLabel.setBorder(border);
		settingsPanel.add(thermostatLabel, c);
		JComboBox thermostatComboBox =
			new JComboBox<String>(settings.getThermostatNames());
		thermostatComboBox.setEditable(false);
		thermostatComboBox.addActionListener(this);
		// The action command routes this box's events to the thermostat branch of
		// actionPerformed().
		thermostatComboBox.setActionCommand("thermostat");
		// The stored thermostat code is used directly as the list index, so it must lie within the
		// names array.
		thermostatComboBox.setSelectedIndex(settings.getThermostat());
		c.gridx = GridBagConstraints.RELATIVE; thermostatComboBox.setBorder(border);
		settingsPanel.add(thermostatComboBox, c);
		
		JLabel coolLabel = new JLabel("Selective cooling:");
		c.gridy++; c.gridx = 21; coolLabel.setBorder(border);
		settingsPanel.add(coolLabel, c);
		JCheckBox coolCheckBox = new JCheckBox();
		coolCheckBox.setActionCommand("coolInternals");
		coolCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
		coolCheckBox.setFocusPainted(false);
		coolCheckBox.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE; coolCheckBox.setBorder(border);
		coolCheckBox.setSelected(settings.isCoolInternals());
		settingsPanel.add(coolCheckBox, c);
		this.coolCheckBox = coolCheckBox;
		
		JLabel resistanceLabel = new JLabel("Virtual resistance:");
		c.gridy++; c.gridx = 21; resistanceLabel.setBorder(border);
		settingsPanel.add(resistanceLabel, c);
		JCheckBox resistanceCheckBox = new JCheckBox();
		resistanceCheckBox.setActionCommand("resistance");
		resistanceCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
		resistanceCheckBox.setFocusPainted(false);
		resistanceCheckBox.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE; resistanceCheckBox.setBorder(border);
		resistanceCheckBox.setSelected(settings.isResistance());
		settingsPanel.add(resistanceCheckBox, c);
		this.resistanceCheckBox = resistanceCheckBox;
		
		// The buttons carry no explicit action command, so their events use the button text, which
		// actionPerformed() matches.
		AbstractButton defaultSettingsButton = new JButton("Defaults");
		defaultSettingsButton.addActionListener(this);
		c.gridy++; c.gridx = 21;
		settingsPanel.add(defaultSettingsButton, c);
		AbstractButton loadSettingButton = new JButton("Load");
		loadSettingButton.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(loadSettingButton, c);
		AbstractButton closeSettingButton = new JButton("Done");
		closeSettingButton.addActionListener(this);
		c.gridy++; c.gridx = 21;
		settingsPanel.add(closeSettingButton, c);
		AbstractButton saveSettingButton = new JButton("Save");
		saveSettingButton.addActionListener(this);
		c.gridx = GridBagConstraints.RELATIVE;
		settingsPanel.add(saveSettingButton, c);
		
		settingsFrame.add(settingsPanel);
		// pack() sizes the frame to its contents; setUserSettings() or run() may replace these
		// bounds later.
		settingsFrame.pack();
		settingsFrame.validate();
	}

	/**
	 * Only restores saved bounds and does not show the frame. Each stored value replaces just its
	 * own coordinate, so missing keys keep the packed size, and a non-numeric value throws
	 * NumberFormatException.
	 */
	@Override
	public void run(){
		UserSettings us = userSettings;
		if(us != null){
			String sx = us.getProperty("MDSettingsWindowX");
			Rectangle r = settingsFrame.getBounds();
			int x = r.x; int y = r.y; int w = r.width; int h = r.height;
			if(sx != null)
				x = Integer.parseInt(sx);
			sx = us.getProperty("MDSettingsWindowY");
			if(sx != null)
				y = Integer.parseInt(sx);
			sx = us.getProperty("MDSettingsWindowWidth");
			if(sx != null)
				w = Integer.parseInt(sx);
			sx = us.getProperty("MDSettingsWindowHeight");
			if(sx != null)
				h = Integer.parseInt(sx);
			settingsFrame.setBounds(x, y, w, h);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e){
		String s = e.getActionCommand();
		System.err.println("Action command is: " + e.getActionCommand());
		// Dispatches on the command string; each cast assumes the widget type that registered that
		// command.
		if(s.equals("coolInternals")){
			settings.setCoolInternals(((JCheckBox)e.getSource()).isSelected());
		}else if(s.equals("resistance")){
			settings.setResistance(((JCheckBox)e.getSource()).isSelected());
		}else if(s.equals("thermostat")){
			settings.setThermostat(((JComboBox)e.getSource()).getSelectedIndex());
		}else if(s.equals("Defaults")){
			// After the reset, only the cooling and resistance boxes and the temperature spinner
			// are refreshed; setting the spinner fires stateChanged(), which writes the same
			// temperature back.
			settings.setDefaults();
			coolCheckBox.setSelected(settings.isCoolInternals());
			resistanceCheckBox.setSelected(settings.isResistance());
			mainTemperatureSpinner.setValue(new Double(settings.getTemperature()));
		}else if(s.equals("Done")){
			// Hiding the frame is what lets MD's wait loop continue.
			settingsFrame.setVisible(false);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e){
		JSpinner s = (JSpinner)e.getSource();
		String name = s.getName();
		// The spinner values are Doubles because both models were built from doubles; the names
		// set in init() choose the field to update.
		if(name.equals("temp1"))
			settings.setTemperature((Double)s.getValue());
		else if(name.equals("timestep"))
			settings.setStepSize((Double)s.getValue());
		System.err.println("Value changed: " + s.getName() + ": " + 
				((Double)s.getValue()));
	}
	
	public UserSettings getUserSettings(){
		return userSettings;
	}

	/**
	 * Restores the bounds the same way run() does, then the stored visibility; a true value shows
	 * the window, which then blocks MD's init() until Done hides it.
	 */
	public void setUserSettings(UserSettings us){
		userSettings = us;
		if(us != null){
			String sx = us.getProperty("MDSettingsWindowX");
			Rectangle r = settingsFrame.getBounds();
			int x = r.x; int y = r.y; int w = r.width; int h = r.height;
			if(sx != null)
				x = Integer.parseInt(sx);
			sx = us.getProperty("MDSettingsWindowY");
			if(sx != null)
				y = Integer.parseInt(sx);
			sx = us.getProperty("MDSettingsWindowWidth");
			if(sx != null)
				w = Integer.parseInt(sx);
			sx = us.getProperty("MDSettingsWindowHeight");
			if(sx != null)
				h = Integer.parseInt(sx);
			settingsFrame.setBounds(x, y, w, h);
			sx = us.getProperty("viewPlayerShowStreamSettings");
			if(sx != null)
				setVisible(Boolean.parseBoolean(sx));
		}
	}
}
