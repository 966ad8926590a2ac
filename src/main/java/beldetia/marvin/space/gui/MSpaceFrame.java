package beldetia.marvin.space.gui;

import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.version.VersionInfo;

import java.awt.Window;

import javax.swing.JFrame;

/**
 * Base class for MarvinSpace Frames
 */
public class MSpaceFrame extends JFrame implements ParentPanelIface {
    public static final String version = VersionInfo.MARVIN_VERSION;
    public static final String programName = "MarvinSpace";

    /**
     * Make the window visible on the screen; implements
     * ParentPanelIface
     */
    public void showWindow(Window w){
        // Delegates straight to the window; no extra bookkeeping is done.
        w.setVisible(true);
    }

    /**
     * Make the window invisible on the screen; implements
     * ParentPanelIface
     */
    public void hideWindow(Window w){
        w.setVisible(false);
    }

    /**
     * Disposes the window; implements
     * ParentPanelIface
     */
    public void unregWindow(Window w){
        w.dispose();
    }

    /**
     * ParentPanelIface implementation
     */
    public String getProgName(){
        return programName;
    }

    /**
     * ParentPanelIface implementation
     */
    public String getVersion(){
        return version;
    }
    
}
