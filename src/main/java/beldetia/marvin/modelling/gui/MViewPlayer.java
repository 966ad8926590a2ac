package beldetia.marvin.modelling.gui;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * MViewPlayer can by used to show a molecule iterator, a structure stream
 * or - as a special case - molecular motion given by recording the
 * movements of a molecule. When started up, it shows the first structure
 * of the iterator and the user can instruct the player to advance to the
 * next molecule, firing up the iterator.
 *
 */
public class MViewPlayer extends JFrame implements WindowListener, ActionListener, Runnable 
{

	private static final long serialVersionUID = 5339553544193745058L;
	Molecule m = null;
	private int[] grInv = null;
	private int[] tmpGrInv = null; // temp copy of grInv - this is used in
                            // updateMoleculeCoordinates for comparison
                            // purposes.

	protected Molecule newMol = null; // Molecule to be shown on the next
                                // "newMol" action.

	/** The molecule iterator to use. */
	protected Iterator molIterator = null;

	/** The structure stream to use. */
	protected StructureStream streamIterator = null;

	MViewPane viewPane;
	/** Parameters for user settings. */
	protected UserSettings viewPlayerSettings = null;

	/** If true, show the control panel when the window is created. */
	private boolean showSettings = false;
	int counter = 0; // Count frames.

	protected MolPanel mP = null;
	private boolean cancelled = false;

	// Pauses asap. User can use step button to get to the next structure.
	// This should be exactly known by the iterator...
	private boolean oneStepAllowed = false;

	// Completely pauses.
	private boolean pause = false;

	double[][] coordinates = null;

    /** To avoid processing actions while running setCoordinates (forced on
        by next and step buttons) */
	private boolean actionLocked = false;

	// If true, setMolecule has been called and the the program is waiting for
	// the next turn of the main loop, which is the MViewPlayer's clock, so to
	// speak.

	private boolean waitingForNextMolecule = false;
	private boolean setMoleculeWaiting = false;
	// If true, the main loop is idle, waiting while paused or while a
	// setMolecule call is in progress.
	private boolean mainLoopWaiting = false;

	// Because all events are processed by actionPerformed, we have to avoid
	// receiving actions while processing earlier actions. This is the Vector
	// implementation of a queue.
	protected Vector actionQueue = null;

	// Time of the latest displayed frame, used by fpsDelay, nextDelay and
	// dummyCall.
	private long lastFrameTime = 0;

	// Counts the frames skipped by dummyCall since the last displayed one.
	private int dummyDone = 0;

	/** Working directory for file load. */
	protected File workingDirectory = null;

	// Built menu bar for loading molecule from file.
	private boolean openMenu = false;

	protected Vector fileNames = new Vector();

	protected Vector sourceIteratorVector = null;
	protected Vector sourceIteratorNames = null;

    /** Settings panel.  */
	protected MViewPSettings settings = null;

	/** Default frames per second. */
    public final double DEFAULT_FPS = 20;
    /** Default number of dummy cycles.  */
    public final int DEFAULT_DUMMYCYCLES = 0;
    /** Default autoplay. */
    public final boolean DEFAULT_AUTOPLAY = false;
    /** Default delay in seconds to wait after a new molecule. */
    public final double DEFAULT_NEXTDELAY = 1.0;

    private double fps = DEFAULT_FPS;
    private int dummyCycles= DEFAULT_DUMMYCYCLES;
    boolean autoPlay = DEFAULT_AUTOPLAY;
    private double nextDelay = DEFAULT_NEXTDELAY;

    private Canceller canceller = null;

    protected String labelString = null;

    /**
     * Sets up a Player window to display the molecules provided by the
     * Iterator object given as parameter. The caller has to start the 
     * thread the player is run in.
     * @param i a Iterator of the molecules to be displayed
     */
	public MViewPlayer(Iterator i)
	{
		if (i.hasNext())
		{
			molIterator = i;
			m = (Molecule) molIterator.next();
			init();
			// Coordinate buffer sized to the first molecule: three values per atom, reused by
			// every frame.
			coordinates = new double[m.getAtomCount()][3];
		}
		else
		{
			throw new UnsupportedOperationException("Molecule iterator is " +
				"empty...");
		}
	}

	/**
     * Builds the player loading the molecules cyclically from the given
     * files, with a molecular dynamics structure stream.
     */
	public MViewPlayer(String[] fileNames)
	{
		MoleculeLoader loader = new MoleculeLoader(this, fileNames);
		loader.setCyclicMode(true);
		molIterator = loader;
		if (molIterator.hasNext())
		{
			m = (Molecule) molIterator.next();
			openMenu = true;
			init();
			coordinates = new double[m.getAtomCount()][3];
			// MD needs atoms to simulate, so the stream is registered only for a non-empty first
			// molecule.
			if (m != null && ! m.isEmpty())
				registerStructureStream(new MD(m), "Molecular dynamics");
		}
		else
		{
			throw new UnsupportedOperationException("Molecule iterator is " +
				"empty...");
		}
	}

    /**
     * Builds the player for the specified molecule
     */
	public MViewPlayer(Molecule mol)
	{
		this.m = mol;
		init();
		// The view may hold its own instance; m is taken from the view so updates act on the
		// displayed molecule.
		this.m = viewPane.getDocuments()[0].getAllMolecules()[0];
		coordinates = new double[mol.getAtomCount()][3];
	} 

    /**
     * Inits a Player with a molecular dynamics structure stream. The Player
     * can also be used by calling setMolecule() and setCoordinates(),
     * therefore it is ideal for embedding using buttons in dialogboxes to
     * load structure sequences one-by-one
     */
	public MViewPlayer()
	{
		openMenu = true;
		init();
        	// m is still null here, so MD starts without a structure until setMolecule supplies
        	// one.
        	registerStructureStream(new MD(m), "Molecular dynamics");
	} 

    /**
     * Registers a StructureStream object and the name of the Stream for display.
     * Checks for null values in the parameters.
     */
	public void registerStructureStream(StructureStream newObject, String newName)
	{
		if (newObject == null || newName == null)
				throw new NullPointerException("Cannot register null structure " +
					"stream or name.");
		sourceIteratorVector.addElement(newObject);
		sourceIteratorNames.addElement(newName);
		if (settings != null)
			settings.sourceSelectionChanged();
	}

	private void init()
	{
		setTitle("MViewPlayer");
		getContentPane().setLayout(new GridLayout(1, 1));
		getContentPane().add(viewPane = new MViewPane());
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu menu = new JMenu("File");
		menuBar.add(menu);
		if (openMenu)
		{
			JMenuItem menuItem;
			menu.add(menuItem = new JMenuItem("Add file"));
			menuItem.setActionCommand("open");
			menuItem.addActionListener(this);
		}
		JMenuItem menuItem;
		menu.add(menuItem = new JMenuItem("Exit"));
		menuItem.setActionCommand("exit");
		menuItem.addActionListener(this);
		addWindowListener(this);

		initCell();

		// Set molecule to display.
		if (m == null)
		{
			viewPane.setM(0, new Molecule());
		}
		else
		{
			counter++;
			viewPane.setM(0, m);
		}
		viewPane.setL(0, Integer.toString(counter));

		lastFrameTime = System.currentTimeMillis();

		// Set up parameters.
		viewPlayerSettings = viewPane.getUserSettings();
		String string = null;
		System.err.println("User settings loaded successfully...");

		// Set autoplay mode.
		string =
			viewPlayerSettings.getProperty("viewPlayerAutoPlay");
		if (string != null)
			setAutoPlay(Boolean.valueOf(string).booleanValue());
		else
			setAutoPlay(DEFAULT_AUTOPLAY);
		if (isAutoPlay()) doAction("Play");
		else doAction("Pause");

		// Set delay for waiting for next molecule.
		string =
			viewPlayerSettings.getProperty("viewPlayerNextDelay");
		if (string != null)
			setNextDelay(Double.parseDouble(string));

		// Set working directory for file dialog actions.
		string = viewPlayerSettings.getProperty("viewLoadWorkingDir");
		if (string != null)
			setWorkingDirectory(string);

		// Set desired frames per second for display.
		string = viewPlayerSettings.getProperty("viewPlayerFPS");
		if (string != null)
			setFps(Double.parseDouble(string));
		else
			setFps(DEFAULT_FPS);

		// Set desired dummy cycles for display
		string = viewPlayerSettings.getProperty("viewPlayerDummyCycles");
		if (string != null)
			setDummyCycles(Integer.parseInt(string));
		else
			setDummyCycles(DEFAULT_DUMMYCYCLES);

		// Show setting panel.
		string =
			viewPlayerSettings.getProperty("viewPlayerShowSettings");
		if (string != null)
			setShowSettings(Boolean.valueOf(string).booleanValue());

		// Set window bounds.
		int x=0, y=0, w = 600, h=600;
		string = viewPlayerSettings.getProperty("viewPlayerWindowX");
		if (string != null)
			x = Integer.parseInt(string);

		string = viewPlayerSettings.getProperty("viewPlayerWindowY");
		if (string != null)
			y = Integer.parseInt(string);

		string = viewPlayerSettings.getProperty("viewPlayerWindowWidth");
		if (string != null)
			w = Integer.parseInt(string);

		string = viewPlayerSettings.getProperty("viewPlayerWindowHeight");
		if (string != null)
			h = Integer.parseInt(string);

		setBounds(x, y, w, h);

		// Create arrays for structure stream.
		sourceIteratorVector = new Vector();
		sourceIteratorNames = new Vector();
		if (molIterator != null)
		{
			// Slot 0 stands for the file iterator itself and holds no stream object.
			sourceIteratorVector.insertElementAt(null, 0);
			sourceIteratorNames.insertElementAt("File", 0);
		}
	}

	private void initCell()
	{
		viewPane.setParams(
		  "#\n" +
		  "# MarvinView properties\n" +
		  "#\n" +
		  "rows=" + 1 + "\n" +
		  "cols=" + 1 + "\n" +
		  "visibleRows=" + 1 + "\n" +
		  "rows=1\ncols=1\n" +
		  "layout0=" +
		  ":2:3:" +
			"M:1:0:1:4:c:b:1:1:" +
			"B:2:0:1:1:s:h:0:1:" +
			"B:2:1:1:1:s:h:0:1:" +
			"B:2:2:1:1:s:h:0:1:" +
			"B:2:3:1:1:s:h:0:1:" +
			"L:0:0:1:4:c:n:0:1\n" +
		  "param0=" +
		    ":M:600:600"+
		    ":B:14:Next:"+
		    ":B:14:PlayPause:"+
		    ":B:14:Step:"+
		    ":B:14:Settings:"+
		    ":L:18b\n" +
		  "cell0=||Next|%a|next|Pause|%P|pause|Step|%a|step|Settings|%a|settings"+
		    "\n" +
		  "\n" +
		  "#\n" +
		  "# MarvinSketch properties also have to be specified here for " +
		    "the sketcher\n" +
		  "# windows that are launched from the viewer (using Edit/Structure).\n"+
		  "#\n"+
		  "extrabonds=arom,wedge\n"
		);

		AbstractButton button;
		mP = viewPane.getMolPanel();
		// Set up listening for command messages coming from the MolTable
		// and MolPanel.
		mP.addActionListener(this);
		mP.setEnabled(true);

		// Set up actionQueue for serialization of actionPerformed calls.
		actionQueue = new Vector();

		// Disable Next button by default.
		button = viewPane.getVisibleButtonB(0);
		button.setEnabled(false);
		button.addActionListener(this);

		// Play/Pause button.
		button = viewPane.getVisibleButtonB(1);
		button.setEnabled(true);
		button.addActionListener(this);

		// Step button.
		button = viewPane.getVisibleButtonB(2);
		button.setEnabled(true);
		button.addActionListener(this);

		// Settings button.
		button = viewPane.getVisibleButtonB(3);
		button.setEnabled(true);
		button.addActionListener(this);

		// Setup colors and other parameters.
		viewPane.setBorderWidth(1);
		viewPane.setEditable(0);
		viewPane.setBackground(new Color(0xcccccc));
		viewPane.setMolbg(new Color(0xffffffff));
	}

	/**
	  If possible, looks to it that (1,000/fps) milliseconds elapse
	  between calls of this procedure. You can use this tweak to suit
	  your needs.
	*/
	void fpsDelay()
	{
		// Integer division after rounding: with the default fps of 20 this gives 50 ms per frame.
		// An fps of zero yields 1000/0.0, which is infinite, and Math.round clamps it to
		// Long.MAX_VALUE.
		long price = Math.round(1000 / fps);
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastFrameTime < price)
		{
			try
			{
				// Sleeps only for the remainder of the frame period, so time already spent
				// computing coordinates counts toward it.
				Thread.sleep(lastFrameTime + price - currentTime);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		lastFrameTime = System.currentTimeMillis();
	}

	private void nextDelay()
	{
		// nextDelay is given in seconds; the default 1.0 becomes 1000 ms.
		long delay = Math.round(1000 * nextDelay);
		// Polls in 1 ms steps and leaves early when the user asks for the next molecule, so the
		// delay after a new molecule never blocks a "next" request.
		while (!isWaitingForNextMolecule())
		{
			long cT = System.currentTimeMillis();
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			if (cT - lastFrameTime >= delay) break;
		}
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	  Use this method as the first method to be called in providing
	  coordinate data for the MViewPlane class through setCoordinates().
	  @return if true, the call should be aborted.
	*/
	private boolean dummyCall()
	{
		// A pending setMolecule call drops every coordinate frame and resets the skip count, so
		// stale coordinates are never drawn over the incoming molecule.
		if (isSetMoleculeWaiting())
		{
			dummyDone = 0;
			return true;
		}
		dummyDone++;
		long price = Math.round(1000 / fps);
		// A frame is shown once more than dummyCycles frames were skipped, or once 1000/fps ms
		// have passed since the last shown frame. With fps 20 and dummyCycles 3, the fourth frame
		// is drawn unless 50 ms pass first. A negative dummyCycles disables the count limit,
		// leaving only the time limit.
		if ((dummyCycles >= 0 && dummyDone > dummyCycles) ||
			(System.currentTimeMillis() - lastFrameTime >= price))
		{
			dummyDone = 0;
			return false;
		}
		return true;
	}

	public MViewPane getViewPane()
	{
		return viewPane;
	}

	/**
	  Sets the currently viewed molecule to the provided one and pauses
	  the player untill setCoordinates is called with data corresponding
	  to this molecule.
	*/
	public void setMolecule(Molecule mol)
	{
		System.err.println("Enter setMolecule.");
		// Reject concurrent setMolecule calls.
		if (setMoleculeWaiting)
		{
			throw new UnsupportedOperationException("Unsynchronized calls " +
				"to setMolecule...");
		}
		while (setMoleculeWaiting && !isCancelled())
		{
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
		if (isCancelled()) return;
		setSetMoleculeWaiting(true);

		// Count the step; pauses if one-step execution is on.
		stepMade();

		// Now pause switch is on, main loop pauses as it hits setCoordinates.
		setPause(true);
		doAction("Pause");

		// Wait for main loop to hit setCoordinates.

		System.err.println("setMolecule wait check.");
		// Returns from the wait when the main loop asks for a new molecule, when autoplay is on,
		// or when the player is cancelled. Interrupting the thread abandons the call with
		// setMoleculeWaiting still set.
		while (!isWaitingForNextMolecule() && ! isAutoPlay() && ! isCancelled())
		{
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
		if (isCancelled()) return;
		// The one-step action has finished. Return to stepping.
		// No wait, expectation is when calling next, it will pause anyway,
		// so return to stepping means return to pausing in the begin of
		// setCoordinates.
		if (isWaitingForNextMolecule()) setWaitingForNextMolecule(false);
		System.err.println("setMolecule processing.");

		// We show the incoming mol now.
		this.newMol = mol;
		// The molecule is handed over through the action queue, so the display is updated on the
		// queue thread rather than here.
		actionPerformed(new ActionEvent(mP, 0,
			"newMol"));

		// We check the molecule, and if it is in viewPane, we set the pause
		// preference according to autoPlayOption.

		while (m == null)
		{
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException ex1)
			{
				ex1.printStackTrace();
			}
		}
		// Blocks until the queue thread has installed newMol as m. Because it synchronizes on the
		// old m while polling, a replacement that never matches keeps this loop spinning
		// indefinitely.
		synchronized (m)
		{
			while (!MoleculeLoader.sameMolecules(m, newMol))
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException ex2)
				{
					ex2.printStackTrace();
				}
			}
		}

		// Set the go-on-automatically status.

		setPause(!isAutoPlay());

		// In the later case we should enable the Play button if autoPlay
		// is set.

		if (isAutoPlay()) doAction("Play");
		else doAction("Pause");

		if (isAutoPlay()) nextDelay();

		// Clearing this flag releases the main loop, which waits in run() while it is set.
		setSetMoleculeWaiting(false);
	}

	public void setCoordinates(double[] cds)
	{
		// Waits for the pause to lift before any coordinates are consumed; cancellation or an
		// interrupt drops the frame.
		while (isPause())
		{
			try
			{
				if (!isCancelled()) Thread.sleep(5);
				else
					return;
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
				return;
			}
		}
		if (dummyCall()) return;

		// Expects a flat x,y,z array, three values per atom: 12 entries for 4 atoms. A length that
		// is not a multiple of 3 can still pass this check, because the division truncates.
		if (cds.length / 3 != m.getAtomCount())
		{
			throw new UnsupportedOperationException("Coordinate array " +
			  "mismatch.");
		}
		for (int i=0; i<m.getAtomCount(); i++)
		{
			int ind = 3*i;
			coordinates[i][0] = cds[ind];
			coordinates[i][1] = cds[ind+1];
			coordinates[i][2] = cds[ind+2];
		}
		stepMade();

		ActionEvent event =
			new ActionEvent(mP, 0, "redraw");
		// Sleeps before the redraw is queued, so frames are spaced by at least the fps period.
		fpsDelay();
		actionPerformed(event);
	}

	public void updateMoleculeCoordinates(Molecule mol)
	{
		if (mol == null)
		{
			throw new NullPointerException("updateMoleculeCoordinates: mol is " +
				"null.");
		}
		while (isPause())
		{
			try
			{
				// Giving up on remaining steps of a "next" call.
				if (!isCancelled() && !isWaitingForNextMolecule() ) Thread.sleep(5);
				else
					return;
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
				return;
			}
		}
		// The caller must pass a separate copy. The displayed molecule itself would make the
		// comparison below trivially equal while it is being edited in the view.
		if (this.m == mol)
		{
			throw new UnsupportedOperationException("MVPlane's molecule is in " +
				"external use...");
		}
		// A different atom count or topology (checked through the graph invariants below) cannot
		// be drawn as a coordinate update, so it is shown as a new molecule instead.
		if (this.m == null || this.m.getAtomCount() != mol.getAtomCount())
		{
			setMolecule(mol);
			return;
		}

		// The graph invariants of the shown molecule are cached and recomputed only when the atom
		// count changes.
		if (grInv == null || grInv.length != this.m.getAtomCount())
		{
			grInv = new int[this.m.getAtomCount()];
			this.m.getGrinv(grInv);
		}
		if (tmpGrInv == null || tmpGrInv.length != grInv.length)
		{
			tmpGrInv = new int[grInv.length];
		}
		mol.getGrinv(tmpGrInv);
		for (int i=0; i<tmpGrInv.length; i++)
		{
			if (grInv[i] != tmpGrInv[i])
			{
				setMolecule(mol);
				return;
			}
		}
		if (dummyCall()) return;
		for (int i=0; i<this.m.getAtomCount(); i++)
		{
			MolAtom obs = mol.getAtom(i);
			coordinates[i][0] = obs.getX();
			coordinates[i][1] = obs.getY();
			coordinates[i][2] = obs.getZ();
		}
		stepMade();

		ActionEvent event =
			new ActionEvent(mP, 0, "redraw");
		fpsDelay();
		actionPerformed(event);
	}

	private void stepMade()
	{
		if (isOneStepAllowed())
		{
			setPause(true);
			setOneStepAllowed(false);
		}
		counter++;
	}

	public void run()
	{
		// Initialize Settings
		settings = new MViewPSettings(this);

		pack();

		setVisible(true);
		requestFocus();

		new Thread(new ActionPerformedQueue(this)).start();

		// Replaces m with the instance the view actually holds, so later identity and comparison
		// checks use the displayed copy.
		if (m != null)
			m = viewPane.getDocuments()[0].getAllMolecules()[0];

		// We set up waiting for the case that structure sources would be
		// set by setMolecule before coming to standby.

		while (((streamIterator == null) && (molIterator == null)) && ! isCancelled()||
			isSetMoleculeWaiting())
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException ex)
			{
				setCancelled(true);
				ex.printStackTrace();
			}
		}

		if ((molIterator == null) && (streamIterator == null)) return;

		while (!isCancelled())
		{
			// Check for pause and if setMolecule is working.

			while ((isPause() && ! isCancelled()) || isSetMoleculeWaiting())
			{
				setMainLoopWaiting(true);
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException ex)
				{
					ex.printStackTrace();
				}
			}
			setMainLoopWaiting(false);

			if (isCancelled()) return;

			int dummyLoops = 0;

			// First, look if we have to step to the next molecule in the
			// MoleculeIterator...

			if (molIterator != null)
			{
				// The iterator is advanced only when nothing is shown, no stream exists, or a new
				// molecule is pending; otherwise the structure stream drives the frames.
				if (m == null || m.isEmpty() || streamIterator == null || 
					isSetMoleculeWaiting() || isWaitingForNextMolecule())
				{
					boolean hasNext;
					synchronized (molIterator)
					{
						hasNext = molIterator.hasNext();
					}
					if (hasNext && !isCancelled())
					{
						Molecule mol = null;
						boolean waiting;
						synchronized (molIterator)
						{
							// Copy value of waitingForNextMolecule so that it
							// is not changed after the check.
							waiting = isWaitingForNextMolecule();
							mol = (Molecule) molIterator.next();
						}
						// On a "next" request the molecule is shown as new and the stream restarts
						// from a clone, so the stream never moves the displayed instance.
						if (waiting)
						{
							dummyCall();
							setMolecule(mol);
							if (streamIterator != null)
							{
								streamIterator.setMolecule(mol.cloneMolecule());
							}
						}
						else
						{
							updateMoleculeCoordinates(mol);
						}
					}
					else try
					{
						Thread.sleep(5);
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			// Then the structure stream is called, unless waiting for the
			// next molecule.

			if (!isWaitingForNextMolecule() && streamIterator != null
				&& m != null && ! (m.isEmpty()))
			{
				boolean hasNextStream = streamIterator.hasNext();
				if (hasNextStream)
				{
					updateMoleculeCoordinates(streamIterator.next());
				}
				// In case of different changing molecules, resets the structure
				// stream after the last step...
				else  streamIterator.setMolecule(m.cloneMolecule());
			}
		}
	}

	public void exit()
	{
		if (streamIterator != null) streamIterator.exit();
		windowClosing(null);
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
		setCancelled(true);
	}

	public void windowClosing(WindowEvent e)
	{
		setCancelled(true);
		try
		{
			// Gives the polling loops, which sleep 5 to 10 ms, time to see the cancel flag before
			// the view is torn down.
			Thread.sleep(100);
		}
		catch(InterruptedException ex)
		{
			ex.printStackTrace();
		}
		viewPane.exit();
		setVisible(false);
		getContentPane().removeAll();
		dispose();
		if (settings != null)
		{
			settings.exit();
			settings = null;
		}
		if (streamIterator != null)
		{
			streamIterator.exit();
			streamIterator = null;
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void doAction(String name)
	{
		AbstractButton button;
		if (isCancelled()) return;
    	if (name.equals("Pause"))
		{
			setPause(true);
			button = viewPane.getVisibleButtonB(1);
			// This prevents actionPerformed exchange losing its track.
			if (button.getText().equals(name)) button.doClick();
		}
		else if (name.equals("Play"))
		{
			setPause(false);
			button = viewPane.getVisibleButtonB(1);
			// This prevents actionPerformed exchange losing its track.
			if (button.getText().equals(name)) button.doClick();
		}
        else if (name.equals("Next"))
		{
			button = viewPane.getVisibleButtonB(0);
        	button.doClick();
		}
		else actionPerformed(
			new ActionEvent((Object) null, 0, name));
	}

	public void actionPerformed(ActionEvent event)
	{
		// Events are only enqueued here; ActionPerformedQueue, started in run(), processes them
		// one at a time. Calls before init have no queue and fail.
		synchronized(actionQueue) {
			actionQueue.add(event);
		}
	}

	public static void main(String a[])
	{
		MViewPlayer mp = null;
		if (a.length > 0) mp = new MViewPlayer(a);
		else mp = new MViewPlayer();
		Thread t = new Thread(mp);
		t.start();
		try
		{
			t.join();
		}
		catch (InterruptedException iEx)
		{
			iEx.printStackTrace();
		}
	}

	public boolean isCancelled()
	{
		// Query canceller if it exists.
		if (canceller != null) setCancelled(canceller.isCancelled());
		return cancelled;
	}
	protected void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public boolean isOneStepAllowed() {
		return oneStepAllowed;
	}
	protected void setOneStepAllowed(boolean oneStepAllowed) {
		this.oneStepAllowed = oneStepAllowed;
		// Granting a single step also lifts the pause; stepMade puts it back after one frame.
		if (oneStepAllowed && isPause()) setPause(false);
	}
	public boolean isPause() {
		return pause && !isCancelled();
	}
	protected void setPause(boolean pause) {
		// Writes only on a change of state.
		if (pause == this.pause) return;
		this.pause = pause;
	}
	protected boolean isActionLocked() {
		return actionLocked && !isCancelled();
	}
	protected void setActionLocked(boolean actionLocked) {
		this.actionLocked = actionLocked;
	}
	public boolean isWaitingForNextMolecule() {
		return waitingForNextMolecule;
	}
	protected void setWaitingForNextMolecule(boolean status) {
		this.waitingForNextMolecule = status;
	}
	public double getFps() {
		return fps;
	}
	public void setFps(double fps) {
		this.fps = fps;
		viewPlayerSettings.setProperty("viewPlayerFPS",
			Double.toString(fps));
	}
	public int getDummyCycles() {
		return dummyCycles;
	}
	public void setDummyCycles(int dummies)
	{
		dummyCycles = dummies;
		viewPlayerSettings.setProperty("viewPlayerDummyCycles",
			Integer.toString(dummies));
	}

	public String getWorkingDirectory() {
		return workingDirectory.getName();
	}
	public void setWorkingDirectory(File file)
	{
		this.workingDirectory = file;
		viewPane.getUserSettings().
			setProperty("viewLoadWorkingDir",
			file.getAbsolutePath());
	}
	public void setWorkingDirectory(String path)
	{
		this.workingDirectory = new File(path);
		viewPlayerSettings.setProperty("viewPlayerLoadWorkingDir",
			path);
	}
	public boolean isAutoPlay()
	{
		return autoPlay;
	}
	protected void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
		viewPane.getUserSettings().
			setProperty("viewPlayerAutoPlay",
			Boolean.toString(autoPlay));
	}
	protected boolean isShowSettings() {
		return showSettings;
	}
	private void setShowSettings(boolean showSettings) {
		this.showSettings = showSettings;
	}
	private boolean isSetMoleculeWaiting() {
		return setMoleculeWaiting;
	}
	private void setSetMoleculeWaiting(boolean setMoleculeWaiting) {
		this.setMoleculeWaiting = setMoleculeWaiting;
	}
	private boolean isMainLoopWaiting() {
		return mainLoopWaiting;
	}
	private void setMainLoopWaiting(boolean mainLoopWaiting) {
		this.mainLoopWaiting = mainLoopWaiting;
	}
	public double getNextDelay() {
		return nextDelay;
	}
	public void setNextDelay(double nextDelay)
	{
		this.nextDelay = nextDelay;
		viewPlayerSettings.setProperty("viewPlayerNextDelay",
			Double.toString(nextDelay));
	}

    public void setCanceller(Canceller m_canceller){
    }

    /* returns the StructureStream used (if any) to iterate over structures */
    protected StructureStream getStreamIterator() {
        return streamIterator;
    }

    /* sets the StructureStream instance to be used to iterate over structures */
    protected void setStreamIterator(StructureStream streamIterator) {
        this.streamIterator = streamIterator;
    }

    public String getLabelString() {
        return labelString;
    }

    public void setLabelString(String labelString) {
        this.labelString = labelString;
    }

    /**
	  Supports the thread-safety of the setMolecule method.
	*/
	class SetMoleculeThred implements Runnable
	{
		Molecule mol = null;
		public SetMoleculeThred(Molecule mol)
		{
			this.mol = mol;
		}
		public SetMoleculeThred()
		{
		}
		public void run()
		{
			// Pauses first so the main loop parks in its wait loop before the hand-off below.
			setPause(true);
			if (mol != null)
			{
				setWaitingForNextMolecule(true);
				setMolecule(mol);
			}
			else if (isSetMoleculeWaiting() || isAutoPlay())
			{
				setWaitingForNextMolecule(true);
			}
			else
			{
				// Claims the setMolecule flag to hold the main loop, waits until it actually
				// parks, then releases it with one step granted, so exactly one frame advances.
				setSetMoleculeWaiting(true);

				while (!isMainLoopWaiting())
				{
					try
					{
						Thread.sleep(5);
					}
					catch (InterruptedException ex)
					{
						ex.printStackTrace();
						return;
					}
				}
				setSetMoleculeWaiting(false);
				setWaitingForNextMolecule(true);
				// Ordered after the waiting flag is set: setOneStepAllowed unpauses, and the main
				// loop must already see the request when it resumes.
				setOneStepAllowed(true);
			}
		}
	}
}
