package beldetia.marvin.sketch.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The sketch editor component.
 */
public class SketchPanel extends MolPanel
				implements MouseListener,
							AdjustmentListener, ComponentListener,
							WindowListener,
							ChangeListener {

	public static final ResourceBundle RESOURCES;
	
	private SketchCanvas sketchCanvas = null;

	transient private KeyboardInput keyboardInput;
	private SketchKeyBindings sketchKeyBindings;
	private boolean hasmenubar = true;
	private boolean hasbuttonmenubar = true;
	private boolean hasStatusBar = false;
	private boolean undetachByX = true; // whether the sketcher is docked back
										// when its window is closed by X

	private JFrame mframe = null;
	private TemplateHandler templateHandler;

	private String abbrevGroupsFile = null;
	private boolean abbrevGroupsAllowed = true;
	private JMenuBar currentSketcherMenuBar = null;

	private MObjectEditor textBoxEditor = null;

	// Initial scale, read from the "scale|mag" parameter.
	private double sketchScale = 0.0;

	// Value of the "maxscale" parameter.
	private double maxScale = 0.0;

	// Value of the "maxscale=" option of the "detach" parameter.
	private double buttonMaxScale = 0.0;

	private JRootPane rootPane;

	private CallbackIface rlogicDialog = null;

	// javascript function to be executed when mol file is loaded:
	private String molLoaderFinishedJs = null;

	/**
	 * Starting 1000 ms in the past makes the first check in isExitCanceled see more than 100 ms
	 * elapsed, so the first exit always asks.
	 */
	private transient long lastExitDialogTime = -1000;
	/**
	 * 2 is JOptionPane.CANCEL_OPTION, which is greater than 1, so the first exit shows the dialog.
	 */
	private transient int lastExitDialogAnswer = 2;

	private boolean confirmExit = true;

	private SketchGUIModule guiModule;
	private AloeDockHandler dockHandler;

	private String configurationURL = null;
	private String shortcutURL = null;
	private String customizationDirectory;
	private boolean showTransferDialog;
	private boolean toolbarFloatable = true;
	
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;
	private Timer configurationSaveTimer;
	private String serializedConfigurationURL = null;
	private boolean isValenceCheckEnabledParameter = true;
	private boolean transferSelection = true;
	private boolean useComponentActions = false;

	/**
	 * @throws Throwable if an error occurs.
	 */
	@Override
	protected void molInit() throws Throwable {
		sketchScale = 28;
		double stickdst = 0.3;
		double mergedst = 0.1;

		super.molInit();

		String par = null;
		if ((par = getParameter("customizationEnabled")) != null) {
			setPersonalizationEnbaled(Boolean.parseBoolean(par));
		}
		if ((par = getParameter("valenceCheckEnabled")) != null) {
			isValenceCheckEnabledParameter = Boolean.parseBoolean(par);
		}
		if ((par = getParameter("confirmTransfer")) != null) {
			showTransferDialog = Boolean.parseBoolean(par);
		}
		if ((par = getParameter("transferButtonVisible")) != null) {
			setTransferButtonVisible(Boolean.parseBoolean(par));
		}
		if ((par = getParameter("shortcuts")) != null) {
			shortcutURL = par;
		}
		if ((par = getParameter("menuconfig")) != null) {
			configurationURL = par;
		}
		if ((par = getParameter("serializedMenuconfig")) != null) {
			serializedConfigurationURL = par;
		}
		if ((par = getParameter("customizationDirectory")) != null) {
			customizationDirectory = par;
		}
		if ((par = getParameter("terminalBondDeletionStyle")) != null) {
			// Only the exact value "withAtom" makes deletion remove terminal atoms. The parameter
			// is also stored in the user settings, and without it the stored setting decides.
			getEditor().setDeleteRemovesTerminalAtoms(par.equals("withAtom"));
			userSettings.setTerminalBondDeletionStyle(par);
		} else {
			getEditor().setDeleteRemovesTerminalAtoms(
					userSettings.getTerminalBondDeletionStyle().
					equals("withAtom"));
		}
		if ((par = getParameter("useComponentActions")) != null) {
			useComponentActions = isTrue(par);
			updateModuleActionMap();
		} 
		if ((par = getParameter("transferSelection")) != null) {
			transferSelection = isTrue(par);
		}

		if ((par = getParameter("scale|mag")) != null) {
			sketchScale = Double.parseDouble(par);
		}

		if ((par = getParameter("maxscale")) != null) {
			maxScale = Double.parseDouble(par);
			// The parameter text is also stored in the user settings under "maxScale".
			userSettings.setProperty("maxScale", par, false);
		}

		if ((par = getParameter("menubar")) != null) {
			hasmenubar = isTrue(par);
			// The dock handler may not exist yet here. The same flag decides at the end of molInit
			// whether the menu bar is installed.
			if (dockHandler != null) {
				dockHandler.setHandleMenuBar(hasmenubar);
			}
		}

		if ((par = getParameter("buttonmenubar")) != null) {
			hasbuttonmenubar = isTrue(par);
		}

		if ((par = getParameter("statusBar")) != null) {
			hasStatusBar = isTrue(par);
			setStatusBarVisible(hasStatusBar);
		}

		if ((par = getParameter("toolbarFloatable")) != null) {
			toolbarFloatable = isTrue(par);
			if (guiModule != null) {
				guiModule.setToolbarFloatable(toolbarFloatable);
			}
		}

		if ((par = getParameter("undetachByX")) != null) {
			undetachByX = isTrue(par);
		}


		if ((par = getParameter("stickdst")) != null) {
			stickdst = Double.valueOf(par).doubleValue();
		}

		if ((par = getParameter("mergedst")) != null) {
			mergedst = Double.valueOf(par).doubleValue();
		}

		// 50 undo steps unless the "undo" parameter gives another count.
		int undo = 50;
		if ((par = getParameter("undo")) != null) {
			undo = Integer.parseInt(par);
		}

		final MolEditor editor = getEditor();

		editor.initAllowedSyms(getParameter("elements"),
						getParameter("extraBonds"),
						getParameter("queryAtoms"),
						getParameter("anyatom"), 
						getParameter("atomStrings"));
		if ((par = getParameter("reactionSupport")) != null) {
				editor.setReactionSupported(isTrue(par));
		}

		// Atom and bond sizes are set before the scale is applied below.
		sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(),
				getBondSpacing());

		setStickdst(stickdst);
		setMergedst(mergedst);
		setUndo(undo);
		// The parsed scale is kept in a local and the field is zeroed, so setScale is called while
		// sketchScale holds 0.0. The value applied is the parameter value, or 28 when the
		// parameter is absent.
		final double sk = sketchScale;
		sketchScale = 0.0;
		setScale(sk);

		if ((par = getParameter("moreEnabled")) != null) {
			setPeriodicSystemEnabled(isTrue(par));
		}

		// Help pages resolve against the applet code base and are set only when running as an
		// applet.
		if (applet != null) {
			URL codebase = applet.getCodeBase();
			defaultHelpURL = new URL(codebase, "help/sketch/sketch-index.html");
			defaultQuickHelpURL = new URL(codebase, "help/sketch/sketch.html");
		}

		boolean dohide = false;
		boolean doshow = false;
		if ((par = getParameter("detach")) != null) {
			// Lower-casing makes the option names match regardless of case.
			par = par.toLowerCase();
			int ds = -1;
			// Options are found by substring search anywhere in the lower-cased value. "show"
			// turns on both the window mode and the button mode, while "hide" turns on only the
			// button mode.
			if ((ds = par.indexOf("show")) != -1) {
				doshow = true;
			}
			setDetached(doshow);
			if (doshow || par.indexOf("hide") != -1) {
				dohide = true;
			}
			// "size=<width>x<height>" option
			if ((ds = par.indexOf("size=")) != -1) {
				int ix = ds + 5;
				ds = par.indexOf('x', ix);
				int width = Integer.parseInt(par.substring(ix, ds));
				ix = ds + 1;
				ds = par.indexOf(',', ix);
				if (ds == -1) {
					ds = par.length();
				}
				int height = Integer.parseInt(par.substring(ix, ds));
				sketchCanvas.setPrefsize(new Dimension(width, height));
			}

			final String maxscaleOption = "maxscale=";
			// Everything after "maxscale=" up to the end of the string is parsed as one number, so
			// this option has to be the last one. "hide,maxscale=1.5" gives 1.5.
			ds = par.indexOf(maxscaleOption);
			if (ds != -1) {
				buttonMaxScale = Double.parseDouble(par.substring(ds + maxscaleOption.length()));
			}
		}

		if ((par = getParameter("autoscale")) != null) {
			autoScale = isTrue(par);
		}

		if ((par = getParameter("viewonly")) != null &&
				isTrue(par)) {
			// This runs after "menuconfig" is read, so "viewonly" overrides any configuration URL
			// given there.
			configurationURL = SketchPanel.class
				.getResource("viewonly_configuration.xml").toString();
		} 

		if ((par = getParameter("sketchCarbonVisibility")) != null) {
			setCarbonVisibility(par);
		} else {
			setCarbonVisibility(getDefaultCarbonVisibility());
		}
		if ((par = getParameter("sketchLigandOrderVisibility")) != null) {
			setLigandOrderVisibility(par);
		} else {
			setLigandOrderVisibility(getDefaultLigandOrderVisibility());
		}

		abbrevGroupsFile = "/beldetia/marvin/templates/default.abbrevgroup";
		if ((par = getParameter("abbrevgroupsAllowed")) != null) {
			abbrevGroupsAllowed = Boolean.valueOf(par);
		}
		// A custom abbreviation file is used only while "abbrevgroupsAllowed" is true. Otherwise
		// the bundled default file stays in effect.
		if (abbrevGroupsAllowed &&
				(par = getParameter("abbrevgroups")) != null) {
			abbrevGroupsFile = par;
		}

		// Personalization is loaded before the template handler is initialized.
		loadPersonalization();
		templateHandler.init();
		templateHandler.setProperties();

		getGUIModule().bindComponent(this);
		// Dock changes are tracked only when personalization can be saved. stateChanged restarts
		// the save timer, so a burst of changes leads to one delayed save.
		if (isPersonalizationSaveEnabled()) {
			getDockHandler().addChangeListener(this);
		}

		// Without a menu bar the dock handler gets no root pane and no menu bar change is fired.
		if (hasmenubar) {
			getDockHandler().setRootPane(rootPane);
			currentSketcherMenuBar = getGUIModule().getMenuBar();
			if (currentSketcherMenuBar != null) {
				fireMenuBarChanged(currentSketcherMenuBar);
			}
		}

		if ((par = getParameter("defaultTool")) != null) {
			setSketchMode(par);
		}
		
		

		// The button mode is set before the window mode, because "show" needs both.
		setButtonmode(dohide);
		if (doshow) {
			setWinmode(true);
		}

		// Key bindings are created last, after the editor, templates and GUI module are set up.
		sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

		validate();
		setScrollbars();
	}

	/**
	 * @see beldetia.marvin.common.swing.MolPanel#getDefaultRgroupVisibility()
	 */
	@Override
	protected boolean getDefaultRgroupVisibility() {
		return true;
	}

	public void templateWindowStatusChanged() {
		fireChangeEvent();
	}

	/**
	 * Returns the presentation model of the template window.
	 * @return the presentation model of the template window.
	 */
	public TemplatePresentationModel getTemplatePresentationModel() {
		return templateHandler.getTemplatePresentationModel();
	}

	/**
	 * Adds the specified molecule to the user-defined templates.
	 * @param mol the molecule to add to the user-defined templates.
	 */
	public void addToMyTemplates(final Molecule mol) {
		templateHandler.addToMyTemplates(mol);
	}

	/**
	 * Removes the specified template from the user-defined templates.
	 * @param template the template to remove from the user-defined templates.
	 */
	public void removeMyTemplate(final Template template) {
		templateHandler.removeMyTemplate(template);
	}

	/**
	 * Returns the template library window visibility.
	 * @return <code>true</code> if the template window is visible.
	 * @see #setTemplateWindowVisible(boolean)
	 */
	public boolean isTemplateWindowVisible() {
		// This returns false instead of failing when it is called before the template handler
		// exists.
		return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
	}

	/**
	 * Sets the template library window visibility.
	 * @param visible set it to <code>true</code> to show the template library window
	 */
	public void setTemplateWindowVisible(final boolean visible) {
		// The hourglass is always ended in finally, even when showing the window throws.
		beginHourglass();
		try {
			templateHandler.setTemplateLibraryManagerVisible(visible);
			if (visible) {
				templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(final WindowEvent e) {
						fireChangeEvent(new SketchChangeEvent(SketchPanel.this, 0));
					}
				});
			}
			fireChangeEvent(new SketchChangeEvent(this, 0));
		} catch (final SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	}

	public TemplateHandler getTemplateHandler() {
		return templateHandler;
	}

	@Override
	public void setProperties(final Properties props) {
		super.setProperties(props);
		final Properties props1 = getProperties();
		templateHandler.setProperties(props1);
		if (isLoadingEnabled()) {
			startLoadingAbbreviations();
		}
	}

	@Override
	public String getFormat() {
		// A null or "DEFAULT" format falls back to the document's input format when that is known.
		// Otherwise "DEFAULT" is returned.
		String format = super.getFormat();
		if (format == null) {
			format = "DEFAULT";
		}
		if (format.equals("DEFAULT")) {
			final String inputFormat = sketchCanvas.getEditor().getDocument().
					getInputFormat();
			if (inputFormat != null) {
				return inputFormat;
			}
		}
		return format;
	}

	public void undo() {
		// Undo and redo hold the panel lock, so they don't interleave with other locked panel
		// operations.
		synchronized (getMolPanelLock()) {
			sketchCanvas.undo();
			repaint();
		}
	}

	public void redo() {
		synchronized (getMolPanelLock()) {
			sketchCanvas.redo();
			repaint();
		}
	}

	/**
	 * Called when this applet is started.
	 */
	@Override
	public void molStart() {
		if (isLoadingEnabled()) {
			startLoadingAbbreviations();

//			 javascript function to be executed when mol file is loaded:
			String par;
			if ((par = getParameter("molLoaderFinishedEvent")) != null) {
				molLoaderFinishedJs = par;
			}

			if ((par = getParameter("mol")) != null) {
				startLoader(par, null, 0, false);
			}
			// Valence checking is turned off only when the "valenceCheckEnabled" parameter was
			// false and a molecule is present.
			if(getMol() != null && !isValenceCheckEnabledParameter) getMol().setValenceCheckEnabled(false);
		}
	}

	/**
	 * Called when this applet is restarted or stopped.
	 */
	@Override
	public void startstop(final boolean stop) {
		synchronized (getMolPanelLock()) {
			super.startstop(stop);
	
			// The canvas, save timer and loader threads are stopped only on stop and only after
			// initialization has created the canvas. Unsaved personalization is written
			// immediately.
			if (sketchCanvas != null && stop) {
				sketchCanvas.stop();
				configurationSaveTimer.stop();
				savePersonalisation();
				// The static field is read once into a local, so the check and the interrupt act
				// on the same thread even if another panel replaces the loader.
				final ScheduledLoader wrkLoader = preloader;
				if (wrkLoader != null && wrkLoader.isAlive()) {
					try {
						wrkLoader.interrupt();
					} catch (final SecurityException e) {
						// no perm. to interrupt other thread.
						wrkLoader.setPriority(Thread.MIN_PRIORITY);
					}
				}
				if (bgloader != null && bgloader.isAlive()) {
					try {
						bgloader.interrupt();
					} catch (final SecurityException e) {
						// no perm. to interrupt other thread.
						bgloader.setPriority(Thread.MIN_PRIORITY);
					}
				}
			}
		}
		// The background loading setup runs outside the panel lock and only for applets that are
		// starting.
		if (!stop && Environment.APPLET) {
			// initialize isotope counting
			PeriodicSystem.getIsotopeCount();
			boolean enabled = true;
			String par = getParameter("bgloadEnabled");
			if (par != null) {
				enabled = Boolean.parseBoolean(par);
			}
			if (enabled) {
				initBgscheduler();

				// more parameters
				par = getParameter("bgloadPriority");
				if (par != null) {
					// Comma-separated module nicknames are moved ahead in the shared background
					// scheduler, in the order given.
					final StringTokenizer toker = new StringTokenizer(par, ",");
					while (toker.hasMoreTokens()) {
						final String nickname = toker.nextToken();
						String name = 
								SketchModuleLoaderTask.getModuleByNickname(nickname);
						bgscheduler.putHigher(name);
					}
				}

				startBackgroundScheduledLoader(bgscheduler);
			}
		}
	}

	/**
	 * The scheduler is static and shared by every panel in the JVM. It is filled with the default
	 * modules only on first creation.
	 */
	private synchronized static void initBgscheduler() {
		if (SketchPanel.bgscheduler == null) {
			SketchPanel.bgscheduler =  new Scheduler(true);
			for (String module: SketchModuleLoaderTask.getDefaultModulesLoadedBackground()) {
				bgscheduler.put(module);
			}
		}
	}

	private synchronized static void startBackgroundScheduledLoader(final Scheduler scheduler) {
		// A new loader thread is started only if none exists or the previous one has finished, so
		// repeated starts don't run two loaders.
		if (SketchPanel.bgloader == null || !SketchPanel.bgloader.isAlive()) {
			SketchPanel.bgloader = new ScheduledLoader(6000, 1);
			SketchPanel.bgloader.setScheduler(scheduler);
			SketchPanel.bgloader.start();
		}
	}

	private synchronized static void initPreloadscheduler() {
		if (SketchPanel.preschedule == null) {
			SketchPanel.preschedule = new Scheduler();
		}
	}

	private synchronized static void startPreLoader() {
		if (SketchPanel.preloader == null || !SketchPanel.preloader.isAlive()) {
			SketchPanel.preloader = new ScheduledLoader();
			SketchPanel.preloader.setScheduler(preschedule);
			SketchPanel.preloader.start();
		}
	}

	/**
	 * Comma-separated module nicknames are added to the shared preload scheduler on every call.
	 * The loader thread is restarted only if it is not running.
	 */
	public void startPreload() {
		final String par = getParameter("preload");
		if (par != null) {
			initPreloadscheduler();
			
			final StringTokenizer toker = new StringTokenizer(par, ",");
			while (toker.hasMoreTokens()) {
				final String nickname = toker.nextToken();
				String name = SketchModuleLoaderTask.getModuleByNickname(nickname);
				preschedule.put(name);
			}
			
			startPreLoader();
		}
	}

	@Override
	public void closeWindows() {
		setPeriodicSystemVisible(false);
		if (templateHandler != null) {
			templateHandler.closeWindows();
		}
		super.closeWindows();
	}

	private int showIsSaveDialog() {
		return JOptionPane.showConfirmDialog(this,
				                        RESOURCES.getString("exitQuestion"),
						                RESOURCES.getString("exitQuestionTitle"),
						                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}
	
	private int showConfirmTransferDialog() {
		return JOptionPane.showConfirmDialog(this,
						RESOURCES.getString("transferQuestion"),
				                RESOURCES.getString("transferQuestionTitle"),
				                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	public void setConfirmExit(final boolean confirmExit) {
		this.confirmExit = confirmExit;
	}

	public boolean isConfirmExit() {
		return confirmExit;
	}

	// returns true if current component should not exit
	@Override
	public boolean isExitCanceled() {
		// No dialog is shown inside an applet, when confirmation is turned off, or for a panel
		// that has a parent panel.
		if (applet != null || !isConfirmExit() || getParentMolPanel() != null) {
			return false;
		}

		final MolEditor editor = sketchCanvas.getEditor();

		// An unmodified or empty document never blocks exit.
		if ((!editor.isModified()) || editor.isEmpty()) {
			return false;
		}
		// within 100 ms of the last dialog, or after a yes/no answer,
		// the last answer is reused instead of asking again
		if (System.currentTimeMillis() - lastExitDialogTime >= 100  &&
				lastExitDialogAnswer > 1) {
			final int answer = showIsSaveDialog();
			lastExitDialogTime = System.currentTimeMillis();
			lastExitDialogAnswer = answer;
			if (answer == JOptionPane.NO_OPTION) {
				return false;
			}
			if (answer == JOptionPane.YES_OPTION) {
				saveMolfile(getFile(), null, "save", editor.getMol(),
						editor.getPainter(), false, false);					
				if (isSavedBeforeExit) {
					return false;
				}
				// A failed save is recorded as a cancel, so exit stays blocked and the dialog is
				// shown again after 100 ms.
				lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
				return true;
			}
			return true;
		}
		return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
	}

	@Override
	public void destroy() {
		// The canvas listener is removed and applet references are cleared before the superclass
		// destroy. The dock handler is disposed before the GUI module.
		removePropertyChangeListener(sketchCanvas);
		if (applet != null) {
			applet.removeKeyListener(this);
			rootPane = null;
			applet = null;
		}
		super.destroy();

		if (guiModule != null) {
			if (dockHandler != null) {
				dockHandler.dispose();
			}
			guiModule.dispose();
		}
	}

	@Override
	public void exit() {
		exit(true);
	}	

	@Override
	public void exit(final boolean fromDisplay) {
		setEditorMode(0);
		final UserSettings userSettings = getUserSettings();
		// The background is stored separately for 3D and 2D views, chosen by the current clean
		// dimension.
		if (getCleanDim() == 3) {
			userSettings.setSketchMolbg3d(getMolbg());
		} else {
			userSettings.setSketchMolbg2d(getMolbg());
		}
		// The color scheme is saved only when it was changed from the GUI.
		if (colorSchemeChangedFromGUI) {
			userSettings.setSketchColorScheme(getColorScheme());
		}
		userSettings.setSketchImplicitH(getImplicitH());

		removeMouseListener(this);

		super.exit(fromDisplay);
	}

	@Override
	public void paint(final Graphics g) {
		// The layout is validated before every paint.
		validate();
		super.paint(g);
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		markMenuDirty();
		configurationSaveTimer.restart();
	}

	@Override
	public void windowOpened(final WindowEvent e) {
	}

	@Override
	public void windowClosing(final WindowEvent wevent) {
		synchronized (getMolPanelLock()) {
			// Only closing the detached sketcher frame is handled. It is docked back when
			// undetachByX allows it and docking is possible.
			if (wevent.getSource() == mframe) {
				setWinmode(false);
				if (undetachByX && canDockWindowSketcher()) {
					setButtonmode(false);
				}
				// In an applet, closing the frame also exits the sketcher without going through
				// the display.
				if (applet != null) {
					exit(false);
				}
			}
		}
	}

	@Override
	public void windowClosed(final WindowEvent e) {
	}

	@Override
	public void windowIconified(final WindowEvent e) {
	}

	@Override
	public void windowDeiconified(final WindowEvent e) {
	}

	@Override
	public void windowActivated(final WindowEvent e) {
	}

	@Override
	public void windowDeactivated(final WindowEvent e) {
	}

	public void closeRlogicDialog(final Window window) {
		unregWindow(window);
		rlogicDialog = null;
	}

	public void closeGroupCreationDialog(final Window window) {
		unregWindow(window);
		updateControls();
		doSetSelectionMove(-1);
		sketchCanvas.repaint();
	}

	public void closeAttachDataDialog(final Window window) {
		unregWindow(window);
		updateControls();
		sketchCanvas.repaint();
	}
}
