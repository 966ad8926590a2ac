/*
 * Builds the sketch panel's menus, toolbars, shortcuts and popups from resource descriptors, and
 * keeps the user's customizations on disk. The constructor picks a ConfigurationProvider by menu
 * resource and installs the resulting configuration; the view-button menu bar is built from a
 * separate resource on first request. Customizations are read from the first existing file in a
 * list of directories derived from a path template with home and version placeholders. They are
 * written back to the current version's directory through temporary files. Named actions are also
 * supplied to the help menu and to status-bar page navigation.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.swing.actions.SketchPanelSetter;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.IconRepository;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.Environment;
import beldetia.marvin.version.VersionInfo;
import beldetia.util.DotfileUtil;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Represents the main menu, toolbar, shortcuts and toolbar buttons of MarvinSketch
 */
public final class SketchGUIModule extends GUIModule implements CommonStatusBar.PageActionProvider {

	/**
	 * Path template: the tokens below are replaced by getCompiledPersonalizationDirectory and
	 * getWorkDirectory, and "/" is turned into the platform separator.
	 */
	private static final String DEFAULT_PERSONALIZATION_DIRECTORY = "%BELDETIA_HOME%/%VERSION%";

	private static final String DEFAULT_MENU_RESOURCE = "SketchPanel.xml";

	private static final String DEFAULT_ACTION_RESOURCE = "SketchPanelActions.xml";

	private static final String VIEW_BUTTON_MENU_RESOURCE = "ViewButtonBarMenu.xml";

	private static final String CUSTOMIZATION_FILE = "customization.xml";

	private static final String SHURTCUT_FILE = "shortcuts.xml";

	/**
	 * The placeholder tokens are used as regular expressions in replaceAll; '%' has no special
	 * regex meaning, so they match literally.
	 */
	private static final String BELDETIA_HOME = "%BELDETIA_HOME%";

	private static final String USER_HOME = "%USER_HOME%";

    private static final String VERSION = "%VERSION%";


	/**
	 * Version of older 'personalization' file format, that are still compatible
	 * with the current one.
	 */
	private static final String[] COMPATIBLE_VERSIONS = parseProperties();


	private String menuResource = null;

	private String personalizationDirectory = null;

	/**
	 * Cached result of placeholder substitution; once computed, later setPersonalizationDirectory
	 * calls no longer change it, so that setter must run before the first file lookup or write.
	 */
	private String compiledPersonalizationDirectory = null;

	private JMenuBar viewButtonMenuBar;

	private TopLevelController<JMenuBar> viewButtonMenuBarController;

	private final SketchPanel panel;

	private final ConfigurationProvider provider;


	/**
	 * Reads the semicolon-separated "compatible.versions" property and trims each entry, e.g.
	 * "5.1; 5.0" becomes ["5.1", "5.0"]. A missing properties file makes the resource stream null,
	 * so props.load throws NullPointerException, which yields an empty array.
	 */
	private static String[] parseProperties() {
		String[] result;
		Properties props = new Properties();
		InputStream in = null;

		try {
			in = SketchGUIModule.class.getResourceAsStream(
								"SketchGUIModule.properties");
			props.load(in);
			result = props.getProperty("compatible.versions", "").split(";");

			for (int i = 0; i < result.length; ++i) {
				result[i] = result[i].trim();
			}

			return result;
		} catch (NullPointerException ex) {
			System.err.println("Missing resource file: SketchGUIModule.properties");
			return new String[0];
		} catch (IOException ex) {
			System.err.println("Missing resource file: SketchGUIModule.properties");
			return new String[0];
		} finally {
			Utils.close(in);
		}
	}


    public SketchGUIModule(SketchPanel con, String menu) throws ConfigurationException {
		// The focus-returning factory is installed before the configuration is set, so every
		// button built from it gets the canvas listener.
		setButtonFactory(new SketchComponentFactory(con.getCanvas()));
		addConfigurer(new SketchPanelSetter(con));
		panel = con;

		menuResource = (menu == null) ?
						DEFAULT_MENU_RESOURCE : menu;

		// The provider is kept in a field because createViewButtonMenuBar later reads a second
		// resource with it.
		provider = createProvider();
		setConfiguration(provider.getConfiguration(SketchPanel.class,
						menuResource, DEFAULT_ACTION_RESOURCE));
	}

    public SketchGUIModule(SketchPanel con) throws ConfigurationException {
		this(con, null);
	}

	/**
	 * The default menu resource is read by the default provider,
	 * any other by the serialized-descriptor provider.
	 */
	private ConfigurationProvider createProvider() {
		// Both providers are created by class name through newInstance, and the result is cast;
		// any menu resource other than the default goes to SimpleConfigurationProvider.
		if (DEFAULT_MENU_RESOURCE.equals(menuResource)) {
			return (ConfigurationProvider)
					newInstance("beldetia.marvin.uif.builder.DefaultConfigurationProvider");
		} else {
			return (ConfigurationProvider)
					newInstance("beldetia.marvin.sketch.swing.SimpleConfigurationProvider");
		}
	}

	/**
	 * Built lazily under the lock so that concurrent first calls create only one menu bar.
	 */
	synchronized JMenuBar getViewButtonMenuBar() {
		if (viewButtonMenuBar == null) {
			viewButtonMenuBar = createViewButtonMenuBar();
		}

		return viewButtonMenuBar;
	}

	private JMenuBar createViewButtonMenuBar() {
		try {
			GUIRegistry reg = provider.getRegistry(
						SketchPanel.class, VIEW_BUTTON_MENU_RESOURCE);
			viewButtonMenuBarController =
					createFactory(getActions()).createMenuBar(reg.getMenuBar());

			return viewButtonMenuBarController.getComponent();
		} catch (ConfigurationException ex) {
			ex.printStackTrace();
			return new JMenuBar();
		}
	}

	private FileInputStream getFileStream(File f) throws FileNotFoundException {
		FileInputStream in;

		if (f == null) {
			// no file to read
			return null;
		}

		// A file that is momentarily unavailable gets one retry after 50 ms; a second failure or
		// an interrupted sleep yields null, which callers treat as "nothing to load".
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException ex) {
			try {
				// retry once after a short pause
				Thread.sleep(50);
			} catch (InterruptedException ex2) {
				return null;
			}

			try {
				in = new FileInputStream(f);
			} catch (FileNotFoundException ex2) {
				return null;
			}
		}

		return in;
	}

	/*
	 * Reads customization files
	 */
	void loadPersonalisation() throws IOException {
		FileInputStream in;
		File f;

		// Customizations are loaded before shortcuts. getConfigFile searches the versioned
		// directories, and a missing or empty file is skipped without error.
		f = getConfigFile(CUSTOMIZATION_FILE);

		if (f != null) {
			if ((in = getFileStream(f)) != null) {
				loadGUI(in);
			}
		}

		f = getConfigFile(SHURTCUT_FILE);

		if (f != null) {
			if ((in = getFileStream(f)) != null) {
				loadShortcuts(in);
			}
		}
	}


    void loadPersonalisation(String guiStyle, String toolbarStyle) throws IOException {
        InputStream in2;
        InputStream in;

        in = findInputStream(guiStyle);
        in2 = findInputStream(toolbarStyle);

        if(in != null) {
            loadGUI(in);
        }

        if(in2 != null) {
            loadShortcuts(in2);
        }
    }


	/*
	 * Writes customization files
	 */
	synchronized void writePersonalisation() throws IOException {
		// Writes always go to the current version's directory, even when the files were read from
		// an older compatible directory, so after the first save the current copies take
		// precedence.
		File dir = new File(getPersonalizationWorkDirectory());
		File fin, fout;
		OutputStream out = null;

		if (!dir.exists()) {
			dir.mkdirs();
		}

		fin = new File(dir, CUSTOMIZATION_FILE);
		fout = createTempFile(dir, "cus");

		try {
			out = new BufferedOutputStream(new FileOutputStream(fout));
			saveConfiguration(out);
			// Closing before the rename flushes the buffered data into the temporary file; nulling
			// the field keeps the finally block from closing it twice.
			out.close();
			out = null;
			// Writing to a temporary file first means that an exception during saveConfiguration
			// leaves the existing customization file untouched.
			rename(fout, fin);
		} finally {
			Utils.close(out);
		}

		fin = new File(dir, SHURTCUT_FILE);
		fout = createTempFile(dir, "sho");

		try {
			out = new BufferedOutputStream(new FileOutputStream(fout));
			saveShortcutConfiguration(out);
			out.close();
			out = null;
			rename(fout, fin);
		} finally {
			Utils.close(out);
		}
	}

	private File createTempFile(File dir, String prefix) throws IOException {
		// A null suffix gives the temporary file a ".tmp" suffix; deleteOnExit removes a leftover
		// file if the rename never happens.
		File result = File.createTempFile(prefix, null, dir);

		result.deleteOnExit();
		return result;
	}

	private void rename(File fout, File fin) throws IOException {
		if (fin.exists()) {
			fin.delete();
		}

		fout.renameTo(fin);
	}

	/**
	 * Returns null if the file doesn't exist or is empty,
	 * deletes the file too if it is empty.
	 */
	private File getConfigFile(String filename) {
		// An empty file is deleted here so that it neither blocks older versions' files in later
		// lookups nor gets loaded as an empty configuration.
		File result = getFile(filename);

		if (result != null && result.length() == 0) {
			result.delete();
			result = null;
		}

		return result;
	}

	/**
	 * Find file in the versioned directories, starting with the current version.
	 */
	private File getFile(String filename) {
		File result;
		String[] locations;

		// The first existing file wins. If both the current-version and a compatible-version
		// directory hold the file, the current one is used.
		locations = guessPersonalizationWorkDirectory();

		for (int i = 0; i < locations.length; ++i) {
			result = new File(locations[i], filename);
			if (result.exists()) {
				return result;
			}
		}

		return null;
	}

	private InputStream findInputStream(String filename) {
        InputStream in;

        if (filename == null) {
            return null;
        }

        in = Environment.getResourceAsStream(SketchPanel.class, filename);

        if (in == null) {
            in = Utils.getInputStream(filename);
        }

        return in;
    }

	/*
	 * Reads accelerator, mnemonic settings
	 */
	private void loadShortcuts(InputStream in) throws IOException, FileNotFoundException {
		in = new BufferedInputStream(in);
		// The stream is closed after loading; the buffered wrapper is passed to Utils.close.
		loadShortcutConfiguration(in);
		Utils.close(in);
	}

	@Override
	public synchronized JPopupMenu showPopup(String name, MouseEvent e) {
		// The popup is shown with a SketchContext that wraps this module's panel.
		return super.showPopup(name, new SketchContext(panel), e);
	}

	/*
	 * Reads menu configuration files
	 */
	private void loadGUI(InputStream in) throws IOException {
		in = new BufferedInputStream(in);

		try {
			loadConfiguration(in);
		} finally {
			Utils.close(in);
		}
	}

	/**
	 * Returns the list of directories of the 'personalization' files,
	 * starting with the current version and followed by the compatible versions
	 * for backward compatibility
	 */
	private String[] guessPersonalizationWorkDirectory() {
		String[] result;
		String dir;

		dir = getCompiledPersonalizationDirectory();

		// A template without %VERSION% yields a single directory, and COMPATIBLE_VERSIONS is not
		// consulted.
		if (!dir.contains(VERSION)) {
			return new String[]{dir};
		}

		// start with the current version
		result = new String[COMPATIBLE_VERSIONS.length + 1];
		result[0] = getPersonalizationWorkDirectory();

		for (int i = 0; i < COMPATIBLE_VERSIONS.length; ++i) {
			result[i + 1] = getWorkDirectory(dir, COMPATIBLE_VERSIONS[i]);
		}

		return result;
	}

	private String getCompiledPersonalizationDirectory() {
		if (compiledPersonalizationDirectory == null) {
			// User home and dot directory are substituted before separators are converted, so the
			// "/" characters in the result, including any inside the substituted paths, become
			// File.separator; quoteReplacement keeps '\' and '$' in those paths literal.
			compiledPersonalizationDirectory = getPersonalizationDirectory().
					replaceAll(USER_HOME, Matcher.quoteReplacement(System.getProperty("user.home"))).
					replaceAll(BELDETIA_HOME, Matcher.quoteReplacement(DotfileUtil.getDotDir().getPath())).
					replaceAll("/", Matcher.quoteReplacement(File.separator));
		}

		return compiledPersonalizationDirectory;
	}

	private static String getWorkDirectory(String rawWorkDirectory, String version) {
		// Separator characters inside the version string become '-', so a version cannot add an
		// extra directory level to the path.
		return rawWorkDirectory.replaceAll(VERSION,
					Matcher.quoteReplacement(version.replace(File.separatorChar, '-')));
	}

	private String getPersonalizationWorkDirectory() {
		return getWorkDirectory(getCompiledPersonalizationDirectory(),
					VersionInfo.MARVIN_VERSION);
	}

    void setPersonalizationDirectory(String dir) {
		personalizationDirectory = dir;
	}

	/**
	 * Returns the parameter passed in setPersonalizationDirectory() call or
	 * if not called, the default
	 * {@link #DEFAULT_PERSONALIZATION_DIRECTORY DEFAULT_PERSONALIZATION_DIRECTORY}.
	 */
	private String getPersonalizationDirectory() {
		return (personalizationDirectory != null) ?
				personalizationDirectory : DEFAULT_PERSONALIZATION_DIRECTORY;
	}

	@Override
	protected void actionsLoaded() {
		// Applet-style panel parameters can rename the toolbar face of the "transfer" action and
		// replace its icon. The icon is applied to both the small and large face only when
		// IconRepository resolves it.
		if (panel.getParameter("transferButtonText") != null) {
			getActions().getActionFace("transfer", "toolbar").setName(panel.getParameter("transferButtonText"));
		}
		if (panel.getParameter("transferButtonIcon") != null) {
			Icon tempIcon = IconRepository.getIcon(panel.getParameter("transferButtonIcon"));
			if (tempIcon != null) {
				getActions().getActionFace("transfer", "toolbar").setSmallIcon(tempIcon);
				getActions().getActionFace("transfer", "toolbar").setLargeIcon(tempIcon);
			}
		}
		getActions().getAction("lassoSelectMode").isEnabled();
	}

	public void populateHelpMenu(Container container) {
		// Help items are added only for actions that exist. A separator follows "helpContents" and
		// "licenses" but not "about", and a missing action drops its separator as well.
		addMenuItem(container, "helpContents", true);
		addMenuItem(container, "licenses", true);
		addMenuItem(container, "about", false);
	}

	private void addMenuItem(Container container, String n, boolean separator) {
		if (getActions().getAction(n) != null) {
			container.add(new JMenuItem(getActions().getAction(n)));
			if (separator) {
				container.add(new JSeparator());
			}
		}
	}

	/**
	 * These page accessors serve CommonStatusBar.PageActionProvider by looking up the named
	 * actions; each returns whatever getActions() holds under that name.
	 */
	public Action getFirstPageAction() {
		return getActions().getAction("firstPage");
	}

	public Action getGoToPageAction() {
		return getActions().getAction("gotoPage");
	}

	public Action getLastPageAction() {
		return getActions().getAction("lastPage");
	}

	public Action getNextPageAction() {
		return getActions().getAction("nextPage");
	}

	public Action getPreviousPageAction() {
		return getActions().getAction("previousPage");
	}

}
