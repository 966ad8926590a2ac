package beldetia.marvin.view;

import beldetia.license.LicenseThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Runs scheduled taks sequentially in a sorted manner (natural order).
 * The <code>Runnable</code> executed with method <code>invokeLater</code>
 * has a a specified priority that determines its place in the sorted list of
 * tasks to be run.
 */
public class SequentialScheduler implements TaskScheduler {
  private Thread taskThread = null;
  private SortedSet<CmpRunnable> tasks = null;
  private Object lock = new Object();
  private boolean debug = false;

  public SequentialScheduler() {
  }

  public int getTaskCount() {
    // Reads the field into a local because the worker thread may set it to null between the check
    // and size().
    Set tasks = this.tasks;
    return tasks != null ? tasks.size() : 0;
  }

  public boolean isTaskThread() {
    synchronized (lock) {
      return Thread.currentThread() == taskThread;
    }
  }

  public void invokeLater(Runnable target, int priority) {
    invokeLater(target, priority, "user task");
  }
  
  public void invokeLater(Runnable target, int priority, String description) {
    synchronized (lock) {
      if (tasks == null) tasks = new TreeSet<CmpRunnable>();
      // The same Runnable instance is never queued twice; a repeat call is ignored whatever its
      // priority.
      if (isEnqueued(target)) 
        return;

      tasks.add(new CmpRunnable(target, priority, description));

      recreateTaskThreadIfNeeded();
    }
  }

  /**
   * This operation waits until the <code>target.run()</code> method
   * returns, even if no scheduling is used.
   * The task is enqueued with the urgent priority value 0.
   */
  public void invokeAndWait(Runnable target) throws InterruptedException,
                                                                    InvocationTargetException {
    CmpRunnable toRun = null;
    synchronized (lock) {
      if (tasks == null) tasks = new TreeSet<CmpRunnable>();
      // If the target is already queued this waits for the queued task instead of adding another.
      if (isEnqueued(target)) {
        for (CmpRunnable cmpr : tasks)
          if (cmpr.getRunnable() == target) toRun = cmpr;
      } else {
        toRun = new CmpRunnable(target, 0, "urgent");
        tasks.add(toRun);

        recreateTaskThreadIfNeeded();
      }
      // Holding the lock here is required because waitFor calls lock.wait; the wait releases it so
      // the worker can run.
      waitFor(toRun);
    }
    // A Throwable from the task is rethrown here wrapped, on the caller's thread.
    if (toRun.throwable != null) {
      throw new InvocationTargetException(toRun.throwable);
    }
  }
  
  /**
   * Must be called with the lock held; the lock.wait at the end relies on it and returns once the
   * new thread has signalled that it started.
   */
  private void recreateTaskThreadIfNeeded() {
      if (taskThread != null) 
        return;
      
      taskThread = new LicenseThread() {
        public void run() {
          if (debug) System.err.println(SequentialScheduler.this.toString() + ": taskThread.run");
          synchronized(lock) {
            lock.notify();
          }
          boolean endOfQueue;
          do {
            endOfQueue= true;
            String me = SequentialScheduler.this.toString();
            CmpRunnable r;
            while ( (r = next()) != null ) {
              if (debug) System.err.println(me + ": " + r.toString());
              r.run();
              if (debug) System.err.println(me + ": ...end task@" + Integer.toHexString(r.runnable.hashCode()));
              synchronized(lock) {
                lock.notify();
              }
              me = SequentialScheduler.this.toString();
            }
            if (debug) System.err.println(SequentialScheduler.this.toString() + ": no more tasks");

            // The empty check and the reset to null happen under the lock so a task added just
            // after the inner loop is not lost; a later invokeLater then starts a fresh thread.
            synchronized(lock) {
              if (getTaskCount() != 0) 
                endOfQueue= false;
              else {
                taskThread = null;
                tasks = null;
              }
            }
          } while (endOfQueue == false);
          if (debug) System.err.println(SequentialScheduler.this.toString() + ": taskThread.run ended");
        }
      };
      
      taskThread.start();
      
      try {
        lock.wait();
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      }
  }

  public Object getLock() {
    return lock;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  /**
   * Gives no control back until no tasks left.
   */
  public void waitForAll() throws InterruptedException {
    synchronized (lock) {
      waitFor(null);
    }
  }

  /**
   * Optimized wait for a given runnable: does not wait for other runnables to
   * finish.
   * @param toRun wait only for this runnable, or null in order to wait only
   * until no runnables left.
   */
  private void waitFor(CmpRunnable toRun) throws InterruptedException {
    // With null, waits until the queue is reset to null; otherwise until the task has left the set
    // and finished running.
    while (tasks != null && (toRun == null || tasks.contains(toRun) || !toRun.stopped)) {
      // The 250 ms timeout rechecks the condition even if a notify was missed, and the extra
      // notify passes the wakeup on to another waiter.
      lock.wait(250);
      if (tasks != null && (toRun == null || tasks.contains(toRun) || !toRun.stopped)) {
        lock.notify();
      }
    }
  }

  public boolean isEnqueued(Runnable r) {
    Set<CmpRunnable> tasks = this.tasks;
    if (tasks == null) 
      return false;
    
    synchronized (lock) {
      for (CmpRunnable cmpr : tasks) {
        if (cmpr.getRunnable() == r)
          return true;
      }
      return false;
    }
  }

  /**
   * Removes and returns the lowest priority value, or null when empty.
   */
  private CmpRunnable next() {
    synchronized(lock) {
      if (tasks.size() == 0) 
        return null;
      CmpRunnable r = tasks.first();
      tasks.remove(r);
      return r;
    }
  }

  public String toString() {
    int idHex = hashCode();
    StringBuffer l = new StringBuffer("SequentialScheduler@");
    l.append(Integer.toHexString(idHex));
    l.append("[");
    l.append(getTaskCount());
    l.append("]");
    return l.toString();
  }

  /**
   * Encapsulates a Runnable object along with its priority.
   * Smaller priority value means higher priority. They are running in increasing
   * priority order: lower priority value items are run earlier.
   */
  private class CmpRunnable implements Runnable, Comparable {
    private Runnable runnable;
    private int priority;
    private String description;
    private boolean stopped;
    private Throwable throwable;

    public CmpRunnable(Runnable target, int priority, String description) {
      this.runnable = target;
      this.priority = priority;
      this.description = description;
      this.stopped = false;
      this.throwable = null;
    }

    public void run() {
      try {
        runnable.run();
      } catch (Throwable e) {
        this.throwable = e; 
      }
      // The flag is set under the lock so waitFor sees it together with the notify.
      synchronized(lock) {
        this.stopped = true;
        lock.notify();
      }
    }

    public int compareTo(Object o) {
      CmpRunnable r = (CmpRunnable)o;

      if (r == this) 
        return 0;
      /* We only need to check the priorities.  If priority is equal then
         check hashcode, this will ensure that two CmpRunnable objects with 
         the same priority get into the TreeSet */
      if (this.priority < r.priority) 
        return -1;
      else if (this.priority > r.priority) 
        return 1;
      
      // Equal priorities are ordered by hash code so both stay in the TreeSet; equal hash codes
      // still never compare as 0, so the order among them is not defined.
      return (this.hashCode() < r.hashCode()) ? -1 : 1;
    }

    public Runnable getRunnable() {
      return runnable;
    }

    public String toString() {
      int h = runnable.hashCode();

      StringBuffer l = new StringBuffer("task@");
      l.append(Integer.toHexString(h));
      l.append("[");

      if (priority == Integer.MAX_VALUE)
        l.append("MAX");
      else
        l.append(priority);

      if (description != null && description.length() != 0) {
        l.append(",");
        l.append(description);
      }

      l.append(']');
      return l.toString();
    }
  }
}
