package com.jnbridge.jnbtools;

import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the tools of the Java/.NET bridge (JNBridge), which is not available here. The
 * bridge gives a .NET host the native handle of a Java window so that the host can embed it;
 * without the bridge, each window gets a handle of its own from this registry (the same for the
 * same window every time), by which the host side of a bridge would know it.
 */
public final class JNBTools {

    private static final Map<Component, Long> HANDLES = new WeakHashMap<Component, Long>();
    private static long next = 1;

    private JNBTools() {
    }

    /**
     * Returns the handle of a window.
     * @param c the window
     * @return its handle, the same for the same window
     */
    public static synchronized long fetchHwnd(Component c) {
        Long h = HANDLES.get(c);
        if (h == null) {
            HANDLES.put(c, h = next++);
        }
        return h;
    }
}
