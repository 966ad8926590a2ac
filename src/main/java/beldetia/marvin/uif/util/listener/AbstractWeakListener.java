/*
 * Base for listeners that reach their target and source only through weak references, so being
 * registered on a source does not keep the target alive. When the target is collected, its
 * reference goes onto a shared queue. A daemon thread then calls removeListener, which invokes the
 * source's "remove" plus listener-type method reflectively and drops both references.
 * Serialization writes the referents and rebuilds the weak references on read.
 */
package beldetia.marvin.uif.util.listener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AbstractWeakListener implements Serializable {

    private transient OwnedWeakReference target;
    private transient OwnedWeakReference source;

    private static ListenerQueue queue = null;

    private Class listenerType;
    
    public AbstractWeakListener(Object target, Object source, Class listenerType) {
        // The type must be an interface, since it names the remove method and is its parameter
        // type.
        if (!listenerType.isInterface()) {
            throw new IllegalArgumentException();
        }
        setTarget(target);
        setSource(source);
        this.listenerType = listenerType;
    }

    /**
     * For ShortcutListener this gives "removeShortcutListener", which ShortcutScheme declares.
     */
    protected String getRemoveMethodName() {
        return "remove" + listenerType.getSimpleName();
    }

    private void cleanUp() {
        source = null;
        target = null;
        
    }

    /**
     * Both the cleanup thread and getTarget can call this. If the source is already gone there is
     * nothing to unregister from. A reflection failure is only printed, and both references stay
     * set.
     */
    public synchronized void removeListener() {
        try {
            Object source = getSource();
            if (source == null) {
                cleanUp();
                return;
            }
            Method m = source.getClass().getMethod(getRemoveMethodName(), 
                    new Class[] {listenerType});
            m.invoke(source, new Object[] {this});
            cleanUp();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }        
    }

    private void setTarget(Object referent) {
        // Only the target reference is queued, so only the target's collection triggers cleanup.
        target = new OwnedWeakReference(referent, this, getQueue());
    }

    private void setSource(Object referent) {
        source = new OwnedWeakReference(referent, this, null);
    }

    WeakReference getTargetRef() {
        return target;
    }

    WeakReference getSourceRef() {
        return source;
    }
    
    /**
     * Null means the target was collected or the listener was removed. A collected target also
     * unregisters the listener here.
     */
    public Object getTarget() {
        if (target == null) {
            return null;
        } else {
            Object referent = target.get();
            if (referent == null) {
                removeListener();
            }
            return referent;
        }
    }

    public Object getSource() {
        if (source == null) {
            return null;
        } else {
            return source.get();
        }        
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Both reference fields are transient, so the live referents are written explicitly, as
        // null if already collected.
        out.writeObject(getTarget());
        out.writeObject(getSource());
    }

    private void readObject(ObjectInputStream in) throws IOException,
    ClassNotFoundException {
        in.defaultReadObject();
        // Reads in the same order as writeObject. A null saved value leaves that field as written
        // by default reading.
        Object savedTarget = in.readObject();
        if (savedTarget != null) {
            setTarget(savedTarget);
        }
        Object savedSource = in.readObject();
        if (savedSource != null) {
            setSource(savedSource);
        } 
    }
    
    /**
     * Creates the single shared queue lazily and starts its thread once, under the class lock.
     */
    private static synchronized ReferenceQueue getQueue() {
        if (queue == null) {
            queue = new ListenerQueue();
            queue.startCleanUpThread();
        }
        return queue;
    }
    
    private static class ListenerQueue extends ReferenceQueue implements Runnable {

        public void run() {
            while (true) {
                OwnedWeakReference wr = null;
                try {
                    // remove(0) blocks until a target reference is enqueued. Failures are printed
                    // so the loop keeps serving.
                    wr = (OwnedWeakReference) remove(0);
                    AbstractWeakListener weaklistener;
                    try {
                        weaklistener = wr.getOwner();
                        weaklistener.removeListener();
                        wr = null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        wr = null;
                    }
                } catch (InterruptedException e) {
                    // no problem
                }
            }
        }
        
        private synchronized void startCleanUpThread() {
            Thread qThread = new Thread(this, "Reference cleanup thread");
            // Daemon, so this endless loop does not keep the JVM running.
            qThread.setDaemon(true);
            qThread.setPriority(Thread.MIN_PRIORITY);
            qThread.start();
        }
        
    }
    
    private static class OwnedWeakReference extends WeakReference {
        
        /**
         * Links each reference back to its listener for the cleanup thread.
         */
        private AbstractWeakListener owner;
        
        OwnedWeakReference(Object target, AbstractWeakListener owner, ReferenceQueue queue) {
            super(target, queue);
            this.owner = owner;
        }
        
        public AbstractWeakListener getOwner() {
            return owner;
        }
    }
    
}
