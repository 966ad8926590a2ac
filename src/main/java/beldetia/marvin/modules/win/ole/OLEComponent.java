package beldetia.marvin.modules.win.ole;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * A COM object of the OLE server, reached through JACOB. It is usable when COM
 * is supported and the server created the object.
 */
abstract class OLEComponent {
    private ActiveXComponent component;

    OLEComponent(boolean comSupported, String progId) {
        if (comSupported) {
            try {
                // If the server object cannot be created, the component stays null, so isUsable
                // reports false instead of the constructor throwing.
                component = new ActiveXComponent(progId);
            } catch (RuntimeException e) {
                component = null;
            }
        }
    }

    /**
     * Tells whether the server object exists.
     * @return whether it can be called
     */
    public boolean isUsable() {
        return component != null;
    }

    Variant call(String method, Object... args) {
        // Calls on an unusable object fail at once with IllegalStateException.
        if (component == null) {
            throw new IllegalStateException("The OLE server is not available");
        }
        return Dispatch.call(component, method, args);
    }

    /**
     * Releases the server object.
     */
    public void release() {
        if (component != null) {
            component.safeRelease();
            // Cleared after release, so a second release does nothing and later calls throw.
            component = null;
        }
    }
}
