/*
 * Drains the player's shared action queue on a background thread, turning each queued ActionEvent
 * into changes to the MViewPlayer it was built with. run takes the player's action lock, then
 * loops: it polls the queue under its monitor, sleeps 10 ms when nothing is waiting, and otherwise
 * removes the head event and dispatches on its command string. The commands cover file loading,
 * molecule display, playback control, the settings window and shutdown. Most branches reach
 * directly into the player's fields (viewPane, molIterator, streamIterator, settings,
 * coordinates), so they share that state with the other code that fills the queue and runs the
 * player. The loop ends only when the player is marked cancelled or a handler throws, and the lock
 * is released either way.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;

// -----------------------------------------------------------------------
// Queue for performing actions
// -----------------------------------------------------------------------
class ActionPerformedQueue implements Runnable {

	/**
	 * The player whose queue, settings and view state every command reads and changes; fixed at
	 * construction.
	 */
	private final MViewPlayer viewPlayer;

	protected ActionPerformedQueue(MViewPlayer vp) {
		viewPlayer = vp;
	}

	@Override
	public void run() {
		// A run that starts while the lock is set, or after cancellation, returns without touching
		// the queue, leaving the draining to the run that already holds the lock.
		if (viewPlayer.isActionLocked() || viewPlayer.isCancelled()) {
			return;
		}
		// The lock is released in the finally block, so it is cleared on every exit from the loop,
		// including an exception thrown by a command handler.
		viewPlayer.setActionLocked(true);
		try {

        synchronized(viewPlayer.actionQueue) {
	        viewPlayer.actionQueue.isEmpty();
        }
		// Each pass handles at most one event, and the cancelled flag is checked both before
		// taking an event and again after handling it.
		while ( true ) {
			boolean queueEmpty;

			synchronized(viewPlayer.actionQueue) {
				queueEmpty = viewPlayer.actionQueue.isEmpty();
			}

			if ( queueEmpty) {
				try {
					Thread.sleep(10); // reduce CPU load ...
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					// An interrupt while idle is treated as a request to stop: the flag set here
					// makes the check just below break out of the loop.
					viewPlayer.setCancelled(true);
				}
			}

			if (!queueEmpty || viewPlayer.isCancelled()) {
				
				if ( viewPlayer.isCancelled() ) {
					break;
				}

				// get next part-task for this thread
				ActionEvent ae = (ActionEvent) viewPlayer.actionQueue.remove(0);

                final String command = ae.getActionCommand();

                if (command.equals("exit")) {
	                //save user settings
	                System.err.println("Saving user settings...");
	                // Shutdown writes all window state into the shared settings under their lock
	                // before saving. settings.exit() also stores the settings window's bounds
	                // there, so it must run before save. The stream window's visibility is
	                // recorded only when a stream source is selected.
	                synchronized (viewPlayer.viewPlayerSettings) {
		                viewPlayer.viewPlayerSettings.setProperty("viewPlayerShowSettings", Boolean.toString(viewPlayer.settings.isVisible()));
		                viewPlayer.settings.exit();

		                if (viewPlayer.streamIterator != null) {
			                viewPlayer.viewPlayerSettings.setProperty("viewPlayerShowStreamSettings", Boolean.toString(viewPlayer.streamIterator.isVisible()));
			                viewPlayer.streamIterator.exit();
			                viewPlayer.streamIterator = null;
		                }
		                viewPlayer.settings = null;

		                Rectangle r = viewPlayer.getBounds();
		                viewPlayer.viewPlayerSettings.setProperty("viewPlayerWindowX", Integer.toString(r.x));
		                viewPlayer.viewPlayerSettings.setProperty("viewPlayerWindowY", Integer.toString(r.y));
		                viewPlayer.viewPlayerSettings.setProperty("viewPlayerWindowWidth", Integer.toString(r.width));
		                viewPlayer.viewPlayerSettings.setProperty("viewPlayerWindowHeight", Integer.toString(r.height));

		                try {
			                viewPlayer.viewPlayerSettings.save("Settings by MViewPlayer");
		                } catch (IOException ex) {
			                ex.printStackTrace();
		                }
	                }
	                // The window is closed even when saving failed, since the IOException is only
	                // printed.
	                viewPlayer.windowClosing(null);

                } else if (command.equals("open")) {
                    viewPlayer.viewPane.showFileOpenDialog();

                } else if (command.equals("file")) {
                    File file = viewPlayer.viewPane.getFile();
                    // The directory is stored as the working directory and in the pane's user
                    // settings before the file is checked, so it is recorded even when no file was
                    // returned.
                    viewPlayer.workingDirectory = viewPlayer.viewPane.getDirectory(); //user wants to load from here next time
	                UserSettings us = viewPlayer.viewPane.getUserSettings();
	                us.setViewLoadWorkingDir(viewPlayer.workingDirectory.getAbsolutePath());
	                viewPlayer.viewPane.setUserSettings(us);
	                if (file != null) {

                        // The first file creates a cyclic MoleculeLoader and shows its first
                        // structure on a new thread. Later files are only appended to fileNames
                        // under its lock.
                        if (viewPlayer.molIterator == null) {
                            //display first loaded structure and set the molIterator
                            viewPlayer.setPause(true);
                            
                            String[] fileArr = new String[]{ file.getAbsolutePath() };
                            MoleculeLoader mfi = new MoleculeLoader(viewPlayer, fileArr);
                            mfi.setCyclicMode(true); //load structures for ever
                            viewPlayer.molIterator = mfi;

                            // placeholder source entry so that the file source is listed as "File"
                            viewPlayer.sourceIteratorVector.insertElementAt(null, 0);
                            // The null entry and the "File" name go in at the same index so the
                            // chooser's index keeps picking the matching entry of
                            // sourceIteratorVector; sourceSelectionChanged then rebuilds the
                            // chooser from the names.
                            viewPlayer.sourceIteratorNames.insertElementAt("File", 0);
                            viewPlayer.settings.sourceSelectionChanged();
                            synchronized (viewPlayer.molIterator) {
                                if (viewPlayer.molIterator.hasNext()) {
                                    new Thread(viewPlayer.new SetMoleculeThred((Molecule) viewPlayer.molIterator.next())).start();
                                }
                            }

                        } else {
                            //molIterator is already there => append to sourceFile Vector
                            synchronized (viewPlayer.fileNames) {
                                viewPlayer.fileNames.addElement(file.getAbsolutePath());
                            }
                        }
                    }
                } else if (command.equals("newMol")) {
                    // Puts the player's newMol into cell 0, reads the molecule back from the first
                    // document and allocates one xyz row per atom. For example, 12 atoms give a
                    // 12x3 coordinates array, which redraw later copies into the atoms.
                    viewPlayer.viewPane.setM(0, viewPlayer.newMol);

                    MDocument document0 = viewPlayer.viewPane.getDocuments()[0];
                    
                    viewPlayer.m = document0.getAllMolecules()[0];
                    viewPlayer.coordinates = new double[viewPlayer.m.getAtomCount()][3];
                    
                    // Label precedence here is the stream label, else labelString, else the
                    // counter; e.g. counter 7 with no labelString and no stream gives "7".
                    String label = Integer.toString(viewPlayer.counter);
                    if (viewPlayer.labelString != null) {
                        label = viewPlayer.labelString;
                    }
                    if (viewPlayer.streamIterator != null) {
                        label = viewPlayer.streamIterator.getLabel();
                    }
                    viewPlayer.viewPane.setL(0, label);
                    viewPlayer.mP.repaintMolComponent(0);

                } else if (command.equals("redraw")) {
                    // Copies coordinates row by row into the atoms, so the array needs at least
                    // getAtomCount() rows, as newMol allocates it.
                    for (int i=0; i<viewPlayer.m.getAtomCount(); i++) {
                       viewPlayer.m.getAtom(i).setXYZ(
                               viewPlayer.coordinates[i][0],
                               viewPlayer.coordinates[i][1],
                               viewPlayer.coordinates[i][2]);
                    }
                    String label = Integer.toString(viewPlayer.counter);
                    if (viewPlayer.labelString != null) {
                        label = viewPlayer.labelString;
                    }
                    if (viewPlayer.streamIterator != null) {
                        label = viewPlayer.streamIterator.getLabel();
                    }
                    viewPlayer.viewPane.setL(0, label);
                    viewPlayer.mP.repaintMolComponent(0);

                // The buttons of the cell send their commands in lower case ("next", "pause", ...).
                } else if (command.equalsIgnoreCase("Next")) {

                    // A Next while the player is already waiting for a molecule is ignored.
                    // Without auto play it pauses, calls fpsDelay and relabels visible button 1 to
                    // Play. The current stream element is removed under the stream's lock, then
                    // either a thread fetches the next molecule from molIterator or, with no
                    // iterator, the player is marked as waiting.
                    if (!viewPlayer.isWaitingForNextMolecule()) {
                        if (!viewPlayer.isAutoPlay()) {
                            viewPlayer.setPause(true);
                            viewPlayer.fpsDelay();

                            viewPlayer.viewPane.getVisibleButtonB(1).setText("Play");
                        }

                        if (viewPlayer.streamIterator != null) {
                            synchronized (viewPlayer.streamIterator) {
	                            viewPlayer.streamIterator.remove();
                            }
                        }

                        if (viewPlayer.molIterator != null) {
                            new Thread(viewPlayer.new SetMoleculeThred()).start();

                        } else {
                            viewPlayer.setWaitingForNextMolecule(true);
                        }
                    }

                } else if (command.equalsIgnoreCase("Play")) {

                    // The pressed button is relabelled with the opposite command, so one button
                    // toggles between Play and Pause.
                    AbstractButton key = (AbstractButton) ae.getSource();
                    key.setText("Pause");
                    viewPlayer.setPause(false);

                } else if (command.equalsIgnoreCase("Pause")) {

                    AbstractButton key = (AbstractButton) ae.getSource();
                    key.setText("Play");
                    viewPlayer.setPause(true);

                } else if (command.equalsIgnoreCase("Step")) {

                    // Step allows a single step and relabels button 1 to Play without changing the
                    // pause flag itself.
                    viewPlayer.setOneStepAllowed(true);

                    viewPlayer.viewPane.getVisibleButtonB(1).setText("Play");

                } else if (command.equalsIgnoreCase("Settings")) {

                    // With a stream source, b is true only when both windows are visible; then
                    // both are hidden, otherwise both are shown. For example, settings visible and
                    // stream hidden gives b false, so both are shown.
                    boolean b = viewPlayer.settings.isVisible();
                    if (viewPlayer.streamIterator != null) {
	                    // for the user one window is displayed, but both are manipulated
                        b &= viewPlayer.streamIterator.isVisible();
                        viewPlayer.streamIterator.setVisible(!b);
                    }
                    viewPlayer.settings.setVisible(!b);

                } else if (command.equals("label")) {
                    // Unlike newMol and redraw, labelString takes precedence over the stream label
                    // here.
                    String label = Integer.toString(viewPlayer.counter);
                    if (viewPlayer.streamIterator != null) {
	                    // if there is a source chosen, then use streamIterator's label instead
                        label = viewPlayer.streamIterator.getLabel();
                    }
                    if (viewPlayer.labelString != null) {
                        label = viewPlayer.labelString;
                    }
                    viewPlayer.viewPane.setL(0, label);
                } else {
                    //unknown action command: pause, close the window and report it on stderr
                    viewPlayer.setPause(true);
                    viewPlayer.windowClosing(null);
                    System.err.println("Unknown action: " + command);
                }
                
                // The pane is revalidated after every handled command, whichever branch ran.
                viewPlayer.viewPane.validate();
                
                if ( viewPlayer.isCancelled() ) {
                        break;
                }
				
			}
		}
		} finally {
			viewPlayer.setActionLocked(false);
		}
	}
}
