/*
 * Loads plugin menu records for a molecule panel and answers named callbacks about them. init
 * reads the comma-separated "toolfiles" panel parameter and adds each listed properties file's
 * records to one shared factory; without that parameter it uses the factory's default load. If no
 * records result, no factory is kept and init reports failure. callback answers menu queries from
 * the factory itself and passes every other name to a CalculatorPluginManager that shares the
 * factory and panel.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class PluginManager implements CallbackIface
{

	private static final String CONFIG_PARAM = "toolfiles";

	private PluginFactory factory = null;
	private CalculatorPluginManager cpm = null;
	private MolPanel mpan = null;


	public PluginManager()
	{
	}


	public Object callback( String name, Object param ) {
		if ( name.equals( "init" ) ) {
		    // Returns this manager when at least one plugin record was loaded, null otherwise.
		    return init( (MolPanel)param ) ? this : null;

        } else if ( name.equals( "saveParameterSettings" ) ) {
            // This branch and the other factory branches need a prior successful init, because
            // factory is null until then.
            factory.saveParameterSettings();
			return null;

		} else if ( name.equals( "getCount" ) ) {
			return new Integer( factory.getCount() );

		} else if ( name.equals( "getMenu" ) ) {
			return factory.getMenu( ( (Integer)param ).intValue() );

		} else if ( name.equals( "getKey" ) ) {
			return factory.getKey( ( (Integer)param ).intValue() );

		} else if ( name.equals( "getMnemonic" ) ) {
			return new Character( factory.getMnemonic( ( (Integer)param ).intValue() ) );

		} else if ( name.equals( "getGroup" ) ) {
			return factory.getGroup( ( (Integer)param ).intValue() );

		} else if ( name.equals( "getGroupMnemonic" ) ) {
			return new Character( factory.getGroupMnemonic( ( (Integer)param ).intValue() ) );

		} else if ( name.equals( "getSeparator" ) ) {
			return new Boolean( factory.getSeparator( ( ( Integer ) param ).intValue() ) );

		} else {
			// Created on the first name not handled above and reused for all later calls.
			if ( cpm == null ) {
            	cpm = new CalculatorPluginManager( factory, mpan );
			}

			return cpm.callback( name, param );
		}
	}


	public boolean init(MolPanel panel) {
		mpan = panel;
		factory = new PluginFactory();

		String cfiles = (String)mpan.callback( "getParameter", CONFIG_PARAM );

		// load from configuration parameters
		if ( cfiles != null ) {
            Properties properties = null;
            StringTokenizer st = new StringTokenizer( cfiles, "," /* delimiting set */ );
            String cfile = null;

            while ( st.hasMoreTokens() ) {
                cfile = st.nextToken();

                // Every name is made rooted at the top, so "tools.properties" becomes
                // "/tools.properties".
                if ( ! cfile.startsWith( "/" ) ) {
                    cfile = "/" + cfile;
                }

            	properties = readConfig( cfile );

            	// Files that are not found are skipped, and load errors are reported per file, so
            	// later files still add their records.
            	if ( properties != null ) {
            	    try {
            	        factory.load( properties );
	            	} catch ( PluginException ex ) {
		                mpan.getErrorDisplay().error( "Could not load Tools menu from: " + cfile, ex );
                	}
            	}
          	}
        } else {
            try {
                factory.load();
            } catch ( PluginException ex ) {
                mpan.getErrorDisplay().error( "Could not load default Tools menu from:\n"+
                    "/xjars/"+PluginFactory.DEFAULT_CONFIG_FILE, ex );
            }
        }

		// Zero records, whether no file loaded or every file failed, makes init return false.
		if (factory.getCount() == 0)
		{
			factory = null;
		}

		return factory != null;
	}


	private Properties readConfig ( String cfile ) {
		InputStream is = null;

		Properties properties = new Properties();
		ExternalFileLoader efl = new ExternalFileLoader( cfile );
		
		try {
			is = efl.openFileOutJar();

			// A file outside the jar takes precedence; the class resource is only the fallback.
			if ( is == null ) {
				is = Environment.getResourceAsStream( PluginManager.class, cfile );
			}

			if ( is != null ) {
            	properties.load( new BufferedInputStream(is) );
        	} else {
				System.err.println("Config file not found: " + cfile);
            	// Null tells init to skip this file.
            	properties = null;
        	}
		} catch ( IOException ex ) {
			mpan.getErrorDisplay().error("Could not load config file: " + cfile, ex);
			// The finally block still closes the stream before this null is returned.
			return null;
		} finally {
			try {
			    if ( is != null ) {
			        is.close();
			    }
			} catch ( IOException ex ) {
				System.err.println("Config file can not be closed: " + cfile);
			}
		}

		return properties;
	}
}
