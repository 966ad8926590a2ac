package beldetia.marvin.util;

import java.awt.Window;

/**
 * The window of a program that shows other windows of its own (dialogs, tool windows) and
 * tells its name and version.
 */
public interface ParentPanelIface {

    /**
     * Shows a window of the program.
     * @param w the window
     */
    void showWindow(Window w);

    /**
     * Hides a window of the program.
     * @param w the window
     */
    void hideWindow(Window w);

    /**
     * Releases a window of the program.
     * @param w the window
     */
    void unregWindow(Window w);

    /** @return the name of the program */
    String getProgName();

    /** @return the version of the program */
    String getVersion();
}
