package beldetia.marvin.plugin;

import beldetia.marvin.calculations.MultipleMoleculeDisplay;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.plugin.gui.ParameterPanelCreator;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Creates a set of plugins from the configuration information provided
 * in a property file. These plugins can be loaded from the system or 
 * from user-specified external JAR file.
 */
public class PluginFactory
{
	/**
	 * Used both as the classpath resource "/xjars/plugins.properties" and as the user file
	 * "plugins/plugins.properties" by load().
	 */
	public static final String DEFAULT_CONFIG_FILE = "plugins.properties";


	/**
	 * Matched case-insensitively against the eighth configuration field. That one field holds
	 * either PRELOAD or SEPARATOR, so a record cannot be both.
	 */
	public static final String PRELOAD = "PRELOAD";
	/**
	 * Matched against the seventh field. Any other value, including a missing field, leaves
	 * parameters enabled.
	 */
	public static final String NOPARAMS = "NOPARAMS";
	public static final String SEPARATOR = "SEPARATOR";

	/**
	 * Shared by all factories. It is created on the first parameter panel request and reused
	 * afterwards.
	 */
	private static ParameterPanelCreator panelCreator = null;

	private Component parent = null;
	private ActionListener okActionListener = null;
	private Properties parameters = new Properties();

    /**
     * Null until the first load. Each load appends to it and re-sorts it by key, so the indices
     * taken by the getters refer to sorted order.
     */
    private PluginRecord[] records = null;


	/**
	 *  Constructor for the PluginFactory object.
	 */
	public PluginFactory() {}


	/**
	 *  Sets the action listener of the "OK" button of "options" pane.
	 *
	 * @param  oal  The new oKActionListener
	 */
	public void setOKActionListener( ActionListener oal )
	{
		okActionListener = oal;
	}


	/**
	 *  Sets parent of the parameter panel.
	 *
	 * @param  comp  parent component
	 */
	public void setParentComponent( Component comp )
	{
		parent = comp;
	}


	/**
	 *  Creates a parameter panel for the given class, using
	 *  <tt>PluginFactory</tt> to locate the panel descriptor resource.
	 *
	 * @param  cl                   the class name
	 * @param  parent               the parent component
	 * @return                      the panel, or null if no descriptor exists
	 * @exception  PluginException  if the user settings cannot be read
	 */
	public static ParameterPanelHandler createDefaultParameterPanel(String cl, Component parent)
			throws PluginException
	{
		return createDefaultParameterPanel(PluginFactory.class, cl, parent);
	}

	/**
	 *  Creates a parameter panel for the given class.
	 *
	 * @param  source               the class used to locate the descriptor resource
	 * @param  cl                   the class name
	 * @param  parent               the parent component
	 * @return                      the panel, or null if no descriptor exists
	 * @exception  PluginException  if the user settings cannot be read
	 */
	public static ParameterPanelHandler createDefaultParameterPanel(Class source, String cl, Component parent)
			throws PluginException
	{

		// converts classname to config resource URL
		String ccl = cl.substring(cl.lastIndexOf(".") + 1);
		// For "a.b.Charge" this is "/xjars/ChargeParameters.xml". A name without a dot is used
		// whole, since lastIndexOf returns -1.
		String xmlres = "/xjars/" + ccl + "Parameters.xml";

		InputStream xmlini = null;

		try
		{
			xmlini = Environment.getResourceAsStream(source, xmlres);

			// Without a descriptor there is no XML panel, and callers fall back to the panel of
			// the plugin's display.
			if (xmlini == null) {
				return null;
			}

			// May be null in an untrusted environment or when no settings were saved. This is the
			// same file name that saveParameterSettings writes.
			Properties props = readUserProperties(ccl + "Parameters.properties");

			if (panelCreator == null)
			{
				panelCreator = new ParameterPanelCreator();
			}

			return panelCreator.createPanel(cl, parent, new PositionedInputStream(xmlini), props);
		}
		catch (IOException ex)
		{
			throw new PluginException("Could not read user settings.", ex);
		}
		finally
		{
			if (xmlini != null)
			{
				try
				{
					xmlini.close();
				}
				catch (IOException ex)
				{
					// A close failure is thrown as PluginException and replaces the return value
					// or any exception from the try block.
					throw new PluginException(ex);
				}
			}
		}
	}


	/**
	 *  Loads properties of plugins from the properties file.
	 *
	 * @exception  PluginException  if the plugin properties cannot be loaded
	 */
	public void load()
			throws PluginException
	{
		// The user file is tried first. The bundled resource is read only when the user file
		// cannot be opened.
		load( "/xjars/" + DEFAULT_CONFIG_FILE, "plugins/" + DEFAULT_CONFIG_FILE);
	}


	/**
	 *  Loads properties of plugins from the given file if such exits. Otherwise 
	 *  loads properties from the default resource.
	 *
	 * @param  configRes                 resource configuration properties file
	 * @param  configFile                user specified configuration properties file
	 * @exception  PluginException       if the plugin properties cannot be loaded
	 */
	public void load( String configRes, String configFile)
			throws PluginException
	{
	    // A user file that cannot be opened or read is only reported, and loading falls through to
	    // the resource.
	    if ( configFile != null ) {
            // try to load properties from the given file
            try {
                ExternalFileLoader efl = new ExternalFileLoader( configFile );

                if ( efl.getFileOutJar() != null ) {
                    InputStream is = null;
                    try {
                        is = efl.openFileOutJar();

                        if ( is != null ) {
                            // Returning here skips the bundled resource entirely, so the user file
                            // replaces it rather than extending it.
                            load ( readSystemProperties( is, configFile ) );
                            return;
                        }
                    } finally {
                        if ( is != null ) {
                            is.close();
                        }
                    }
                }
            }
            catch ( IOException ioe ) {
                System.err.println("Could not load properties from "+configFile );
	        }
        }
	    // load properties from resource 
	    try {
            // A missing resource yields empty properties, which add no records and throw nothing.
            load(readSystemProperties( configRes ));
        }
        catch ( IOException ioe ) {
            throw new PluginException( "Could not read plugin properties: " + configRes, ioe );
        }
	}

	/**
	 *  Loads plugin records from the given properties and adds them to the
	 *  already loaded ones.
	 *
	 * @param  properties             plugin configuration properties
	 * @exception  PluginException       if the properties are null or invalid
	 */
	public void load( Properties properties )
	    throws PluginException
	{
        // if null -> error
        if ( properties == null ) {
            throw new PluginException( "'Tools' menu descriptor 'Properties' object is null." );
        }

	    // Records from earlier loads are kept, so repeated loads accumulate.
	    ArrayList list = new ArrayList();

	    if ( records!= null ) {
	        list.addAll( Arrays.asList( records ) );
	    }

	    // load 'PluginRecord's
	    PluginRecord record = null;
        for (Enumeration enm = properties.propertyNames(); enm.hasMoreElements();)
        {
            String key = (String) enm.nextElement();
            String value = properties.getProperty(key);

            // splits properties by the separator given as first character of the value
            char separator = value.charAt( 0 );
            // Fields in order are class, jar, menu, mnemonic, group, group mnemonic, NOPARAMS
            // flag, and PRELOAD or SEPARATOR flag. Fields not present stay null.
            String[] dets = new String[8];
            int len = value.length();
            int index = 0;
            int i = 1;
            int k = 1;

            // The pass at i == len closes the last field. For example, ":a.Charge::Charge:C" gives
            // "a.Charge", "", "Charge" and "C". A trailing separator adds one empty field, and a
            // ninth field throws.
            while (i <= len)
            {
                if (i == len || value.charAt(i) == separator)
                {
                	if (index >= dets.length) {
						throw new PluginException(
							"Too many fields in configuration\nline: " + key
								+ "=" + value
						);
                	}

                    dets[index++] = value.substring( k, i );
                    k = i + 1;
                }
                ++i;
            }

			// class and/or jar must not be null
            record = new PluginRecord( key, dets[0], dets[1], dets[2], dets[3], dets[4],
                dets[5], !NOPARAMS.equalsIgnoreCase(dets[6]), SEPARATOR.equalsIgnoreCase(dets[7]) );
            // The constructor above throws when neither class nor jar is given. That aborts the
            // whole call before records is replaced, so no line of this batch is kept.
            list.add( record );

            // Preload failures are only logged. The record stays in the list and is loaded again
            // on first use.
            if ( PRELOAD.equalsIgnoreCase(dets[7])) {
                try {
                    record.loadPlugin();
                } catch (PluginException ex) {
					System.err.println(
						"Could not preload plugin: " + record.key + " - "
							+ dets[1]
					);
                    System.err.println(ex);
                    ex.printStackTrace();
                }
            }
        }

        records = new PluginRecord[list.size()];
        list.toArray(records);
        // Sorted by key before menu labels are made unique, so duplicates are renamed in key
        // order.
        Arrays.sort( records );

		// This also overwrites each key with its menu label, so lookups by key after a load use
		// the label.
		makeUniqueMenus();

	}

	/**
	 * Appends " 1", " 2", ... to repeated menu labels and copies the result into key. Records with
	 * a null menu keep their property key.
	 */
	private void makeUniqueMenus() {
		// ensure button names are unique
		if ( records == null ) {
			return;
		}

		for ( int i = 0; i < records.length; ++i ) {
			String menu = records[i].menu;

			if ( menu == null ) {
				continue;
			}

			int j = 0;
			int count = 1;

			while ( j < i ) {
				if (menu.equals(records[j].menu)) {
					menu = records[i].menu + " " + count++;
					// Restarting from 0 checks the new name against all earlier records. Three
					// "pKa" labels become "pKa", "pKa 1" and "pKa 2". If "pKa" and "pKa 1" already
					// exist, another "pKa" becomes "pKa 2".
					j = 0;
				} else {
					++j;
				}
			}

			records[i].menu = menu;
			records[i].key = menu;
		}
	}

	/**
	 * A missing resource yields empty properties rather than an exception.
	 */
	private Properties readSystemProperties( String configRes )
		throws IOException
	{
		Properties properties = null;
		InputStream is = null;


		try {
		    is = Environment.getResourceAsStream( PluginFactory.class, configRes );
			properties = readSystemProperties( is, configRes );
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return properties;
	}


	/**
	 * Closes the given stream itself. A null stream gives empty properties and a console message.
	 */
	private Properties readSystemProperties( InputStream is, String configFile ) throws IOException {
        Properties properties = new Properties();

        if ( is != null) {
            try {
				properties.load( new BufferedInputStream(is) );
            } finally {
                is.close();
            }
        }
        else {
			System.err.println("Config file not found: " + configFile);
        }

        return properties;
    }

	/**
	 *  Reads user settings for the given file.
	 *
	 * @param  file             file name of user settings
	 * @return                  the settings, or null if not available
	 * @exception  IOException  if IO exception is thrown
	 */
	private static Properties readUserProperties(String file) throws IOException
	{
	    // Untrusted code never reads the user's dot files. To callers this looks the same as a
	    // missing file.
	    if (Environment.UNTRUSTED) {
	        return null;
	    }

		File f = DotfileUtil.getDotFile(file);

		if (!f.exists())
		{
			return null;
		}

		Properties props = new Properties();
		InputStream is = null;

		try
		{
			is = new BufferedInputStream(new FileInputStream(f));
			props.load(is);
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}

		return props;
	}



	/**
	 *  Saves user parameter settings of the plugins.
	 *
	 */
	public synchronized void saveParameterSettings()
	{
		// Does nothing before the first load.
		if (records == null)
		{
			return;
		}
		for (int i = 0; i < records.length; i++)
		{
			records[i].saveParameterSettings();
		}
	}


	/**
	 *  Gets the count.
	 *
	 * @return  The count value
	 */
	public int getCount()
	{
		return (records != null) ? records.length : 0;
	}

	/**
	 *  Gets the menu.
	 *
	 * @param  i  the plugin index
	 * @return    The menu value
	 */
	public String getMenu(int i)
	{
		// As in all index getters, an index at or past the end yields the default value. Only the
		// upper bound is checked, so a negative index throws.
		return (records != null && i < records.length) ? records[i].menu : null;
	}


	/**
	 *  Gets the key.
	 *
	 * @param  i  the plugin index
	 * @return    The key value
	 */
	public String getKey(int i)
	{
		return ( records != null && i < records.length ) ? records[i].key : null;
	}


	/**
	 *  Gets the mnemonic.
	 *
	 * @param  i  the plugin index
	 * @return    The mnemonic value
	 */
	public char getMnemonic(int i)
	{
		return ( records != null && i < records.length ) ? records[i].mnemonic : ' ';
	}


	/**
	 *  Gets the group.
	 *
	 * @param  i  the plugin index
	 * @return    The group value
	 */
	public String getGroup(int i)
	{
		return ( records != null && i < records.length ) ? records[i].group : null;
	}

	/**
	 *  Gets the group mnemonic.
	 *
	 * @param  i  the plugin index
	 * @return    The group mnemonic value
	 */
	public char getGroupMnemonic(int i)
	{
		return ( records != null && i < records.length ) ? records[i].groupmnemonic : ' ';
	}


	/**
	 *  Gets the separator attribute of the PluginFactory object
	 *
	 * @param  i  the plugin index
	 * @return    The separator value
	 */
	public boolean getSeparator(int i)
	{
		return ( records != null && i < records.length ) ? records[i].separator : false;
	}


	/**
	 *  Gets the parameter panel of the plugin.
	 *
	 * @param  i                    the plugin index
	 * @return                      the parameter panel
	 * @exception  PluginException  if the panel cannot be loaded
	 */
	public ParameterPanelHandler getParameterPanel(int i)
			throws PluginException
	{
		return ( records != null && i < records.length ) ? records[i].getParameterPanel() : null;
	}


	/**
	 *  Gets the options pane of the plugin.
	 *
	 * @param  i                    the plugin index
	 * @return                      the options pane
	 * @exception  PluginException  if the pane cannot be loaded
	 */
	public OptionsPane getOptionsPane(int i)
			throws PluginException
	{
		return ( records != null && i < records.length ) ? records[i].getOptionsPane() : null;
	}


	/**
	 *  Gets the plugin.
	 *
	 * @param  i                    the plugin index
	 * @return                      the plugin
	 * @exception  PluginException  if the plugin cannot be loaded
	 */
	public CalculatorPlugin getPlugin(int i)
			throws PluginException
	{
		return ( records != null && i < records.length ) ? records[i].getPlugin() : null;
	}


	/**
	 *  Gets the display of the plugin.
	 *
	 * @param  i                    the plugin index
	 * @return                      the display
	 * @exception  PluginException  if the display cannot be loaded
	 */
	public CalculatorPluginDisplay getDisplay(int i)
			throws PluginException
	{
		return ( records != null && i < records.length ) ? records[i].getDisplay() : null;
	}


	/**
	 *  Returns whether the plugin has parameters.
	 *
	 * @param  i  the plugin index
	 * @return    true if the plugin has parameters
	 */
	public boolean hasParameters(int i)
	{
		return ( records != null && i < records.length ) ? records[i].params : false;
	}


	/**
	 *  Returns whether the options pane of the plugin is loaded.
	 *
	 * @param  i  the plugin index
	 * @return    true if the options pane is loaded
	 */
	public boolean isOptionsPaneLoaded(int i)
	{
		return ( records != null && i < records.length ) ? ( records[i].opane != null ) : false;
	}


	/**
	 *  Returns the index of the plugin with the given key.
	 *
	 * @param  key  the plugin key
	 * @return      the index, or -1 if not found
	 */
	public int getPluginIndex(String key)
	{
        if (records == null)
        {
            return -1;
        }

        for (int i = 0; i<records.length; ++i)
        {
            // Keys were overwritten by menu labels during load, so the label is what must be
            // passed. A null key throws NullPointerException.
            if (key.equals(records[i].key))
            {
                return i;
            }
        }

		return -1;
	}




	/**
	 * One configuration line. The plugin, display, parameter panel and options pane are created
	 * lazily and then reused, except where the getters below clear them.
	 */
	public class PluginRecord implements Comparable
	{
		String key = null;
		String cl = null;
		String jar = null;

		String menu = null;
		String group = null;
		char mnemonic = ' ';
		char groupmnemonic = ' ';
		boolean params = true;
		boolean separator = false;

		private CalculatorPlugin plugin = null;
		private CalculatorPluginDisplay display = null;
		private ParameterPanelHandler panel = null;
		private OptionsPane opane = null;

		PluginRecord( String key, String cl, String jar, String menu, String mnemonic, String group, String groupmnemonic, boolean params, boolean separator ) throws PluginException
		{
		    if ( cl == null && jar == null ) {
		        throw new PluginException( "Neither class name nor jar is specified for plugin key: " + key );
		    }

			this.key = key;
			// Empty fields count as unset. A null class is later read from the jar manifest.
			this.cl = ( cl == null || cl.length() > 0 ) ? cl : null;
			this.jar = ( jar == null || jar.length() > 0 ) ? jar : null;

			this.menu = menu;
			// Only the first character is used. A missing field gives a space.
			this.mnemonic = ( mnemonic == null || mnemonic.length() == 0 )
				? ' '
				: mnemonic.charAt( 0 );

			this.group = group;
			this.groupmnemonic = ( groupmnemonic == null || groupmnemonic.length() == 0 )
				? ' '
				: groupmnemonic.charAt( 0 );

			this.params = params; 
			this.separator = separator; 
		}


		/**
		 *  Compares records by key; records without key are ordered last.
		 *
		 * @param  x  the other record
		 * @return    the comparison result
		 */
		public int compareTo( Object x )
		{
		    if (key == null) {
		        return 1;
		    }

			PluginRecord r = (PluginRecord)x;

			if (r.key == null) {
			    return -1;
			}

			return key.compareTo( r.key );
		}


		/**
		 *  Saves the parameter settings of the plugin to the user's settings file.
		 */
		public synchronized void saveParameterSettings() {
            // Only settings of a panel that was actually created are saved.
            if ( panel == null ) {
                return;
            }

            if (Environment.UNTRUSTED) {
                return;
            }

			// This is the same short-name file that createDefaultParameterPanel reads, e.g.
			// "a.b.Charge" gives "ChargeParameters.properties".
			String file = cl.substring( cl.lastIndexOf( "." ) + 1 );

			try {
				OutputStream os = DotfileUtil.create(file + "Parameters.properties");
				// Fills the factory-wide parameters object, which all records share and which is
				// not cleared between saves.
				panel.getStoredParameters( PluginFactory.this.parameters );
   				PluginFactory.this.parameters.store( os, file + " parameter settings" );

				os.flush();
				os.close();
			} catch ( IOException ex ) {
				System.err.println( "Could not save plugin parameter settings for: " + file );
				System.err.println( ex );
			}
		}

		/**
		 * Returns null when the plugin is configured NOPARAMS.
		 */
		public synchronized ParameterPanelHandler getParameterPanel()
			throws PluginException
		{
            loadParameterPanel();

			return panel;
		}


		/**
		 * Returns null when the plugin is configured NOPARAMS.
		 */
		public synchronized OptionsPane getOptionsPane()
			throws PluginException
		{
            loadOptionsPane();

			return opane;
		}

		/**
		 *  Gets the plugin.
		 *
		 * @return                      The plugin value
		 * @exception  PluginException  if the plugin cannot be loaded
		 */
		public synchronized CalculatorPlugin getPlugin()
			throws PluginException
		{
            loadPlugin();

			// The finally runs after the reference is taken. The caller still gets this instance,
			// while for plugins that cannot repeat the next call creates a new one.
			try {
				return plugin;
			} finally {
			    // plugins that cannot be repeated are created anew on next request
			    if ( ! plugin.canRepeat() ) {
			        plugin = null;
                }
			}
		}


		/**
		 *  Gets the display.
		 *
		 * @return                      The display value
		 * @exception  PluginException  if the display cannot be loaded
		 */
		public synchronized CalculatorPluginDisplay getDisplay()
				throws PluginException
		{
            loadDisplay();

            // Multiple-molecule displays are single-use. Both display and plugin are dropped so
            // the next request builds a fresh pair, while the caller keeps the returned display.
            try {
                return display;
            } finally {
                if (display instanceof MultipleMoleculeDisplay) {
                    display = null;
                    plugin = null;
                }
            }
		}


        /**
         *  Loads parameter panel for the plugin. Reads class info if not already
         *  set from configuration.
         *
         * @exception  PluginException  if the panel cannot be loaded
         */
        private void loadParameterPanel()
                throws PluginException
        {
            // With NOPARAMS no panel is ever built, and panel stays null.
            if ( ! params ) {
                return;
            }

            if ( panel != null ) {
                return;
            }

            // load panel
            if ( display != null ) {
                // An existing display's panel takes precedence over the XML descriptor.
                panel = display.getParameterPanel();
            } else {
                // read classname
                if ( cl == null ) {
                    // Stored back so that later loads skip the manifest read.
                    cl = readClassName();
                }

                panel = createDefaultParameterPanel( cl, PluginFactory.this.parent );

                if ( panel == null ) {
                    // there are some plugins that do not have separate parameter panels
                    // and their paramters are set in their 'Display' classes
                    loadDisplay();
                    // loadDisplay handed the display the panel as it was at that time, which is
                    // still null here.
                    panel = display.getParameterPanel();
                }
            }

            if ( panel == null ) {
                throw new PluginException( "Could not load parameter panel for class: " + cl );
            }
        }

        /**
         *  Loads options pane for the plugin. 
         *
         * @exception  PluginException  if the parameter panel cannot be loaded
         */
        private void loadOptionsPane()
                throws PluginException
        {
            if ( ! params ) {
                return;
            }

            // The cached pane is kept only while its owner is still the window containing the
            // current parent, which setParentComponent may have changed.
            if ( opane != null &&
                opane.getOwner() == SwingUtilities.getWindowAncestor( PluginFactory.this.parent ) ) {
                return;
            }
            opane = null;


            if ( panel == null ) {
				loadParameterPanel();
            }

            // load options pane
            final String title = this.menu != null ? this.menu : "";
            // The owner is the enclosing Dialog if there is one, otherwise the enclosing Frame,
            // otherwise the pane has no owner.
            final Dialog dialog = ( Dialog ) SwingUtilities.getAncestorOfClass( Dialog.class, PluginFactory.this.parent );

            if ( dialog != null ) {
                opane = new OptionsPane( dialog, key, title, panel, okActionListener );
            } else {
                final Frame frame = ( Frame ) SwingUtilities.getAncestorOfClass( Frame.class, PluginFactory.this.parent );

                if ( frame != null ) {
                    opane = new OptionsPane( frame, key, title, panel, okActionListener );
                } else {
                    opane = new OptionsPane( key, title, panel, okActionListener );
                }
            }

            opane.setLocationRelativeTo( PluginFactory.this.parent );
        }

        /**
         *  Loads plugin without loading plugin display nor its parameter panel.
         *  Reads class info if not already set from configuration.
         *
         * @exception  PluginException  if the plugin cannot be loaded
         */
        private void loadPlugin()
                throws PluginException
        {
            if ( plugin != null ) {
                return ;
            }

            // read plugin class from package info or config
            if ( cl == null ) {
                cl = readClassName();
            }

            plugin = CalculatorPlugin.create( cl, jar );
        }

        /**
         *  Loads display for the plugin, reads it class info if not already set
         *  from configuration.
         *
         * @exception  PluginException  if the display cannot be loaded
         */
        private void loadDisplay()
                throws PluginException
        {
            if ( display != null ) {
                return;
            }

			// The display class looked up is cl + "Display", e.g. "a.Charge" gives
			// "a.ChargeDisplay". If it is not found, the base display class is used.
			loadPlugin();

			// loads CalculatorPluginDisplay class
			Class displCl = plugin.loadClass( cl + "Display" );

			if ( displCl == null )
			{
				// if not found loads default display class
				displCl = CalculatorPluginDisplay.class;
			}

			try {
				// Needs an accessible no-argument constructor. Instantiation failures, and a class
				// that is not a CalculatorPluginDisplay, all become PluginException.
				display = (CalculatorPluginDisplay) displCl.newInstance();
			} catch ( InstantiationException ex ) { 
				throw new PluginException( ex );
			} catch ( IllegalAccessException ex ) { 
				throw new PluginException( ex );
			} catch ( SecurityException ex ) { 
				throw new PluginException( ex );
			} catch ( ClassCastException ex ) {
				throw new PluginException( ex );
			}

			display.setPlugin( plugin );
			display.setParent( PluginFactory.this.parent );
			display.setTitle( this.menu );

            // Still null when called from the fallback in loadParameterPanel.
            display.setParameterPanel( panel );
        }

        /**
         *  Reads plugin class from the manifest attribute of the plugin jar.
         *
         * @return                      The className value
         * @exception  PluginException  if no class is specified
         */
        private String readClassName()
                throws PluginException
        {
            // Used only when the configuration gave no class. The jar manifest's Plugin-Class
            // attribute must then name it.
            if ( jar == null ) {
                throw new PluginException( "No class specified for plugin: " + key );
            }

            String cln = CalculatorPlugin.readAttribute( "Plugin-Class", jar );

            if ( cln == null ) {
				throw new PluginException( "No class specified for plugin: " + key );
            }

            return cln;
        }

	}
}
