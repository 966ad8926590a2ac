/*
 * Loads version, major version and revision from one classpath properties resource, and build date
 * and time from another, once when the class initializes, and keeps them in static fields. Any
 * value that cannot be read becomes "unknown", so the accessors and main never see null. main
 * prints either the build date and time or a one-line version summary.
 */
package beldetia.marvin.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
  public static String MARVIN_VERSION, MARVIN_MAJOR_VERSION, MARVIN_REVISION_NUMBER;
  private static final String build_date, buildTime;
  private static final String versionFileName= "/beldetia/marvin/version/version.properties";
  private static final String buildDateFileName= "/beldetia/marvin/version/build_date.properties";
  public final static boolean IS_SUPPORTED_JAVA;

  static {
	  // True only when java.version sorts at or after "1.5" as a string, and either the vendor
	  // property equals one fixed name, or the OS is Mac OS X and the vendor equals another fixed
	  // name.
	  IS_SUPPORTED_JAVA= System.getProperty("java.version").compareTo("1.5")>=0 && 
		  (System.getProperty("java.vendor").equals("Sun Microsystems Inc.")
       || (System.getProperty("os.name").equals("Mac OS X")
      && System.getProperty("java.vendor").equals("Apple Computer, Inc.")));

	InputStream is= null;
	String ver= null;
	String maj_ver= null;
	String rev_nr= null;
	// A missing resource yields a null stream, so load throws; that is swallowed like any other
	// failure and leaves the values null.
	try {
	  is= VersionInfo.class.getResourceAsStream(versionFileName);
	  Properties prop= new Properties();
	  prop.load(is);
	  ver= prop.getProperty("VERSION");
	  maj_ver= prop.getProperty("MAJOR_VERSION");
	  rev_nr= prop.getProperty("revision");
	} catch (Throwable t) {
	} finally {
		if (is!=null) {
			try {
				is.close();
			} catch (IOException ex) {
			}
		}
	}
	if (ver==null) {
	  ver= "unknown";
	}
	if (maj_ver==null) {
	  maj_ver= "unknown";
	}
	if (rev_nr==null) {
	  rev_nr= "unknown";
	}
    MARVIN_VERSION= ver;
	MARVIN_MAJOR_VERSION= maj_ver;
	MARVIN_REVISION_NUMBER= rev_nr;
	// The same stream variable is reused for the second resource, so it is reset to keep the
	// finally block from closing the first stream again.
	is= null;
	String bd= null;
	String bt= null;
	try {
	  is= VersionInfo.class.getResourceAsStream(buildDateFileName);
	  Properties prop= new Properties();
	  prop.load(is);
	  bd= prop.getProperty("BUILD_DATE");
	  bt= prop.getProperty("BUILD_TIME");
	} catch (Throwable t) {
	} finally {
		if (is!=null) {
			try {
				is.close();
			} catch (IOException ex) {
			}
		}
	}
	if (bd==null) {
	  bd= "unknown";
	}
	if (bt==null) {
	  bt= "unknown";
	}
	build_date= bd;
	buildTime= bt;
  }

  public static String buildDate() {
	return build_date;
  }

  public static String buildDateTime() {
	// With no build-date resource this yields "unknown unknown".
	return buildDate()+" "+buildTime;
  }

  public static void main(String[] argv) {
	// Only an exact "-datetime" as the first argument selects the short form; any other arguments
	// print the full summary.
	if (argv.length>=1 && argv[0].equals("-datetime")) {
		System.out.println(buildDateTime());
	} else {
	  System.out.println("\nMarvin version: "+MARVIN_VERSION+" (build: "
	    +buildDate()+", revision: "+MARVIN_REVISION_NUMBER+")");
	}
  }
}
