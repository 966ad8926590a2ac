package beldetia.license;

import java.util.ArrayList;

/**
 * A thread that carries the license context of the code that created it: license usages granted
 * to a class (for example the sketcher panel) still apply when that class hands work to a
 * background thread. LicenseHandler looks at the creating call stack as well as the running one.
 */
public class LicenseThread extends Thread {

    private final String[] creatorClasses;

    /**
     * Creates a thread to be run through its own run method.
     */
    public LicenseThread() {
        super();
        // Taken in the constructor, so on the creating thread: the creator's stack, plus that
        // thread's own creators if it is a LicenseThread, making the chain pass on through nested
        // threads.
        creatorClasses = currentCallerClasses();
    }

    /**
     * Creates a thread that runs the given task.
     * @param target the task
     */
    public LicenseThread(Runnable target) {
        super(target);
        creatorClasses = currentCallerClasses();
    }

    /**
     * Returns the class names on the call stack of the current thread, followed by those of the
     * code that created it if it is a LicenseThread.
     */
    static String[] currentCallerClasses() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        ArrayList<String> names = new ArrayList<String>();
        for (StackTraceElement e : stack) {
            names.add(e.getClassName());
        }
        Thread current = Thread.currentThread();
        if (current instanceof LicenseThread) {
            // The creators' classes follow the current stack, so the running code's classes come
            // first.
            for (String name : ((LicenseThread) current).creatorClasses) {
                names.add(name);
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
