package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;

public class SketchModuleLoaderTask implements Runnable {

	private final static String MODULES_PROPERTIES = "/beldetia/marvin/sketch/modules.properties";
	private static Properties mprops = new Properties();
	private String moduleName;
	private static Collection<String> defaultModulesLoadedBackground = new Vector<String>();
	
	static {
		InputStream modIS = Environment.getResourceAsStream(SketchModuleLoaderTask.class, MODULES_PROPERTIES);
		if (modIS != null) {
			try {
				mprops.load(modIS);
				String mod;
				// values with a ';' suffix are stripped and marked for background loading
				for (Object key : mprops.keySet()) {
					mod = mprops.get(key).toString();
					// For "a;b" only "a" is kept, and it is also recorded as a background default
					// module.
					if (mod.indexOf(';') > -1) {
						mod = mod.substring(0, mod.indexOf(';'));
						mprops.put(key, mod);
						defaultModulesLoadedBackground.add(mod);
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			System.err.println("Cannot access /beldetia/marvin/sketch/modules.properties");
		}
	}
	
	
	public SketchModuleLoaderTask(String moduleName) {
		this.moduleName = moduleName;
	}
	
	/**
	 * Finds the module name registered for the given nickname
	 * in /beldetia/marvin/sketch/modules.properties.
	 * @param nick the nickname of the module
	 * @return the module name, or null if there is none
	 */
	public static String getModuleByNickname(String nick) {
		return mprops.getProperty(nick);
	}
	
	public static Collection<String> getModules() {
		// Every module value is listed, including the background ones, with any ';' suffix already
		// removed.
		Collection result = new Vector();
		String modName = "" ;
		for (Object key : mprops.values()) {
			modName = key.toString();
			result.add(modName);
		}
		return result;
	}
	
	public static Collection<String> getDefaultModulesLoadedBackground() {
		return defaultModulesLoadedBackground;
	}
	
	/** 
	 * Returns a Runnable executed to load the module in the background.
	 * Names ending in ".class" are loaded as classes, other names as modules.
	 * @param className the class or module name
	 * @return null if className is empty or null
	 */
	public static Runnable getTask(String className)
	{
		if(className == null || className.equals("")) return null;
		
		if(className.endsWith(".class"))
		{
			String  cn = className.substring(0, className.length() - ".class".length());
			// A bare ".class" leaves an empty class name and gives no task.
			if(cn.equals("")) return null;
			
			return new ClassLoaderTask(cn);
		}
		
		return new SketchModuleLoaderTask(className);
	}
	
	@Override
	public String toString() {
		return "SketchModuleLoaderTask[" + moduleName + "]";
	}

	public void run() {
		// The module is loaded by name through MarvinModule.
		MarvinModule.load(moduleName, null);
	}
	
}
