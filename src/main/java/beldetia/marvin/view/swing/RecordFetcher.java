package beldetia.marvin.view.swing;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

/**
 * Handles record fetching for MView. Retrives records from MDocStorage into the VisibleDocuments,
 * retrieves minimum needed number of records, and preloads optional number of records in the
 * MolFileSource storing the molecules. The records are retrieved by user requests and automatically
 * by MolFileSouce. User requests are handled by a single threaded scheduler. The prereading has
 * lower priority: those requests are postponed if there is a user request, and stopped if there are
 * waiting user requests.
 *
 */
public class RecordFetcher {
    /**
     * The MDocStorage containing MDocuments and MDocSource.
     */
    protected MDocStorage docStorage;


    /**
     * Swing progress bar for the preread feedback.
     */
    protected JProgressBar progressBar = null;

    /**
     * Interface for error display.
     */
    protected ErrorDisplay errorDisplay = null;

    /**
     * Scheduler for the preread and record fetch tasks. The prereading ant record fetching is handled
     * by the same single thread. User requested fetch (i.e. come from enqueueFetching) requests
     * have higher priority. These requests are served, then auto preread is started.
     *
     */
    protected SequentialScheduler scheduler;

    /**
     * Repaints the scrollbar of the view panel.
     */
    protected Runnable scrollBarUpdater;


    /**
     * Updates the GUI (called from preread)
     */
    protected Runnable guiUpdater;


    /**
     * MProgressMonitor for preread.
     */
    protected SpreadsheetProgressMonitor prereadProgressMonitor = new SpreadsheetProgressMonitor(null);
    /**
     * Lock held while records are read from the storage.
     */
    protected Object prereadLock = new Object();

    /**
     * This runnable will be passed to scheduler for preread task.
     */
    private Runnable prereadTask;

    /**
     * Contains the current top row (record).
     */
    private int currentTopRow = -1;
    /**
     * Together with currentTopRow, holds the last requested viewport, so a repeated request for
     * the same rows is dropped.
     */
    private int currentBottomRow = -1;

    private List<Listener> listeners;


    /**
     * Runnable that is to be executed at the beginning of prereading.
     */
    private Runnable prereadStartListener = null;

    /**
     * Runnable that is to be executed at the end of prereading.
     */
    private Runnable prereadEndListener = null;

    /**
     * Absolute index (related to the whole document) the record number stop this record fetcher at.
     */
    private int endRecordIndex = Integer.MAX_VALUE;

    /**
     * Creates a RecordFetcher for a document storage.
     * @param docStorage the document storage,
     * @param scrollBarUpdater runnable that is executed on async record fetch
     * @param guiUpdater runnable that is executed at the end of a docuemtn fetch
     * @param scheduler the scheduler,
     * @param endRecordIndex - absolute index (related to the whole document) the record number stop this
     *  record fetcher at
     */
    public RecordFetcher(MDocStorage docStorage,
                         Runnable scrollBarUpdater,
                         Runnable guiUpdater,
                         SequentialScheduler scheduler,
                         int endRecordIndex)
    {
        this.docStorage = docStorage;
        // A null scheduler is replaced by a new private one, so scheduler is never null.
        this.scheduler = scheduler != null ? scheduler : new SequentialScheduler();
        this.endRecordIndex = endRecordIndex;

        this.scrollBarUpdater = scrollBarUpdater;
        this.guiUpdater = guiUpdater;

        this.prereadTask = new Runnable() {
            public void run() {
                if (prereadStartListener != null) {
                    EventQueue.invokeLater(prereadStartListener);
                }

                // Clears any earlier cancel; otherwise a cancel issued before this task ran would
                // stop the count at once.
                prereadProgressMonitor.setCanceled(false);
                try {
                    // Counts records in steps of 500 up to endRecordIndex. Access and fetch tasks
                    // stop it by setting the monitor's cancel flag.
                    RecordFetcher.this.docStorage.countRecords(prereadProgressMonitor, 500,
                            RecordFetcher.this.scrollBarUpdater, RecordFetcher.this.endRecordIndex);
                } catch (IOException ex) {
                    // read errors are ignored during preread
                }

                // ensure that anti-aliasing rendered texts are displayed
                // after preread ends
                int max = prereadProgressMonitor.getMaximum();
                // Driving the monitor to its maximum resets the bar's value and text, whether
                // preread finished or was cancelled.
                prereadProgressMonitor.setProgressValue(max);
                // it is necessary to repaint scrollbar here, since scrollbar
                // is not repainted after the last fetch in an asynchronous way

                if (RecordFetcher.this.scrollBarUpdater != null) RecordFetcher.this.scrollBarUpdater.run();

                if (prereadEndListener != null) {
                    EventQueue.invokeLater(prereadEndListener);
                }
            }
        };
    }


    /**
     * Sets preread start and end task that is executed by EventQueue.
     * @param startListener runnable executed when the preread starts
     * @param endListener runnable executed when the preread ends
     */
    public void setPrereadListeners(Runnable startListener, Runnable endListener) {
        this.prereadStartListener = startListener;
        this.prereadEndListener = endListener;
    }

    /**
     * Adds an event listener.
     * @param l the listener
     */
    public void addListener(Listener l) {
        if (listeners == null) listeners = new ArrayList<Listener>();

        // Duplicates are ignored, so each listener is notified once per fetch.
        if (!listeners.contains(l)) listeners.add(l);
    }

    /**
     * Removes an event listener.
     * @param l the listener
     */
    public void removeListener(Listener l) {
        if (listeners != null) listeners.remove(l);
    }


    /**
     * Sets the document record limit abs index related to original source.
     * So this index can be smaller than mdocstorage size.
     * @param endRecordIndex the record limit
     */
    public void setEndRecordIndex(int endRecordIndex) {
        this.endRecordIndex = endRecordIndex;
    }

    /**
     * Returns the document record limit.
     * @return the record limit
     */
    public int getEndRecordIndex() {
        return endRecordIndex;
    }


    public void setProgressBar(JProgressBar progressBar) {
        this.progressBar = progressBar;
        this.prereadProgressMonitor = new SpreadsheetProgressMonitor(this.progressBar);
        // A new lock object is created here, so a task already synchronized on the old lock does
        // not exclude tasks that start after this call.
        prereadLock = new Object();
    }


    public void setErrorDisplay(ErrorDisplay errorDisplay) {
        this.errorDisplay = errorDisplay;
    }

    /**
     * Returns the scheduler.
     */
    public SequentialScheduler getScheduler() {
        return this.scheduler;
    }


    public void startPrereadIfNeeded() {
        MDocSource source = docStorage.getDocSource();
        // Nothing to preread when there is no source or it has been read to the end.
        if (source == null || source.isEndReached()) return;

        // preread
        scheduler.invokeLater(prereadTask, Integer.MAX_VALUE, "preread");
    }


    public void enqueueAccess(Runnable task, int recordIndex, String title,
            ViewHandler viewHandler)
    {
        // Cancels here and again inside the task, so a preread that starts in between is stopped
        // too.
        cancelPreread();

        Runnable accessTask = createAccessTask(task);

        // The record index is the priority, as for fetch requests.
        scheduler.invokeLater(accessTask, recordIndex, title);
    }

    public void enqueueAccessAndWait(Runnable task, ViewHandler viewHandler)
            throws InterruptedException, InvocationTargetException
    {
        cancelPreread();
        Runnable atask = createAccessTask(task);
        scheduler.invokeAndWait(atask);
    }


    private Runnable createAccessTask(final Runnable task) {
        return new Runnable() {
            public void run() {
                // The first cancel stops a running preread so it can release prereadLock. The
                // second, under the lock, covers a preread that started before the lock was taken.
                cancelPreread();
                synchronized(prereadLock) {
                    cancelPreread();
                    try {
                        task.run();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Preread restarts even when the task threw, since the exception is only
                        // printed.
                        startPrereadIfNeeded();
                    }
                }
            }
        };
    }

    /**
     * Adds a record fetch request to the queue. The request reads records from MDocStorage to the
     * VisibleDocuments, and then starts the preread task.
     * Before the fetch request is put to the request queue, the preread is stopped, it it is running.
     * This method is supposed to be called from a scroll event listener also.
     *
     * @param viewHandler the view handler.
     * @param irec_min index of the first record that is to be retrieved.
     * @param irec_max index of the last record that is to be retrieved.
     */
    public void enqueueFetching(final ViewHandler viewHandler, final int irec_min, final int irec_max) {
        final int topRow = viewHandler.rowFromRecordIndex(irec_min);
        final int bottomRow = viewHandler.rowFromRecordIndex(irec_max);
        // Compared by rows, not record indices, so scroll events within the same rows queue
        // nothing.
        if (topRow == currentTopRow && bottomRow == currentBottomRow) return;
        
        currentTopRow = topRow;
        currentBottomRow = bottomRow;

        // before fetching, remove preread task
        cancelPreread();

        // prepare fetch task
        final Runnable fetchTask = new Runnable() {
            public void run() {
                MDocSource source = docStorage.getDocSource();
                // With a source, the count is its maximum record count minus the storage offset;
                // without one, it is the storage size.
                final int actCnt = source != null ? source.getRecordCountMax() - docStorage.getOffset() :
                                        docStorage.getSize();
                // skip if the index is past the end of a fully read source or the viewport has moved
                if ((irec_min >= actCnt) && ((source == null) || source.isEndReached())
                        || (topRow != currentTopRow)) {
                    // Also drops fetches made stale by a newer enqueueFetching call, since
                    // currentTopRow then differs.
                    return;
                }
                cancelPreread();
                
                synchronized(prereadLock) {
                    cancelPreread();
                    // if index is over record count then it must equal to max
                    // in this case fetching is not necessary
                    if (irec_min < actCnt) {
                        // Sized for the whole range; entries past a RecordUnavailableException
                        // stay null.
                        MDocument[] docs = new MDocument[irec_max + 1 - irec_min];
                        // Reading records may change the storage listeners, so they are saved here
                        // and put back in finally.
                        MDocStorage.Listener[] ls = docStorage.getListeners();
                        try {
                            for (int i = irec_min; i <= irec_max; i++) {
                                docs[i - irec_min] = docStorage.getMainDoc(i);
                            }
                        } catch(MDocStorage.RecordUnavailableException ex) {
                            // keep the records fetched so far
                        } catch (IOException ex) {
                            if (errorDisplay != null) {
                                errorDisplay.error(
                                    "Read error after molecule " + docStorage.getSize() + ":\n"
                                        + ex.getMessage(), ex);
                            }
                            // On a read error the visible documents and GUI are left unchanged.
                            // The finally block still restores listeners, but preread is not
                            // restarted here.
                            return;
                        } finally {
                            // restores listeners on object (since this must
                            // render the same state at storage)
                            docStorage.setListeners(ls);
                        }

                        VisibleDocuments old = viewHandler.getVisibleDocs();
                        // Listeners get both the old and new visible documents, so they can map
                        // state such as selection across the change.
                        VisibleDocuments vdocs = new VisibleDocuments(irec_min, docs);

                        viewHandler.setVisibleDocs(vdocs);

                        // notify listeners, i.e. selection manager
                        if (listeners != null)
                        for (int i = 0; i < listeners.size(); i++) {
                            listeners.get(i).recordsRetrieved(
                                    docStorage, old, vdocs);
                        }


                        guiUpdate(viewHandler, irec_min);
                    }

                    // Runs even when irec_min is at or past the count, so preread can continue.
                    startPrereadIfNeeded();
                }
            }
        };

        // put fetch task to task queue, the priority is first record index: irec_min
        scheduler.invokeLater(fetchTask, irec_min, "update visible cells");
    }


    public void cancelPreread() {
        if (prereadProgressMonitor != null) {
            prereadProgressMonitor.setCanceled(true);
        }
    }



    /**
     * Adds an update task to GUI queue, that updates the row and calls the user-customizable
     * refresh task.
     * @param viewHandler the view handler.
     * @param irec_min the index of the first record that is refetched.
     */
    private void guiUpdate(final ViewHandler viewHandler, final int irec_min) {
        // update displayed rows after the fetch is done
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                VisibleDocuments vd = viewHandler.getVisibleDocs();
                // if not disposed
                if (vd != null && vd.getRecordIndex() == irec_min) {
                    // The row is computed again on the event thread, since the layout may have
                    // changed since enqueueFetching.
                    int row = viewHandler.rowFromRecordIndex(irec_min);
                    viewHandler.updateVisibleCells(row);
                }
                // call user-configruable update method
                if (guiUpdater != null) guiUpdater.run();
            }
        });
    }

    /**
     * Returns the original throwable by unwounding Throwable sequence into initial one.
     * @param t the throwable
     * @return the innermost cause, or the throwable itself if it has no cause
     */
    protected static Throwable originalThrowable(Throwable t) {
        // Returns null for null input. Otherwise it follows getCause until it is null; a cause
        // cycle would loop forever.
        Throwable pt = t;

        while (t != null) {
            pt = t;
            t = t.getCause();
        }

        return pt;
    }



    public static interface Listener {
        void recordsRetrieved(
                MDocStorage docStorage,
                VisibleDocuments oldVisibleDocs,
                VisibleDocuments newVisibleDocs);
    }
}
