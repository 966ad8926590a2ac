/*
 * Opens and tracks one sketch panel per view cell index for a ViewPanel, driven by string commands
 * to callback. init must come first; it stores the view panel and creates the index-to-panel map.
 * show creates a cell's panel on first use and refreshes it on every show, and remove drops it.
 * setStopped and destroy act on all panels, and destroy leaves the map null, so init must run
 * again before further use.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.util.HashMap;
import java.util.Map;

public class MViewSketch implements CallbackIface 
{
    private ViewPanel mvpan = null;
    private Map<Integer, SketchPanel> mspanels = null;
    
    public Object callback(String action, Object arg) {
        if (action.equals("init")) {
            mvpan = (ViewPanel)arg;
            mspanels = new HashMap<>();            
        } 
		else if (action.equals("show")) {
            int ix = ((Integer)arg).intValue();
            // An animated cell is stopped first by passing -ix-1, e.g. "-3" for cell 2.
            if (mvpan.isAnimated(ix)) {
                mvpan.animate(String.valueOf(-ix-1));
            }
            mvpan.setWinmode(0,ix);
            synchronized(mspanels) {
                SketchPanel mspan = mspanels.get(ix);
                if (mspan == null) {                   
                    mspan = new SketchPanel(mvpan, 2, ix, null, null);
                    mspanels.put(new Integer(ix), mspan);
					mspan.setProperties(mvpan.getProperties());
					mspan.makeMyFrame();
					mspan.init();
                }
				mspan.setMoleculeProvider(mvpan.getSketchMoleculeProvider());
				mspan.clearHistory();
				mspan.getEditor().historize();
				mspan.updateControls();
				mspan.setCleanDim(mvpan.getCleanDim());
				mspan.setScrollbars();
				mspan.startstop(false);
            }
            mvpan.firePropertyChangeEvent("windowOpened",null,"sketchInView"+Integer.toString(ix)); 
        } else if (action.equals("isOpened")) {
			// Returns a Boolean that is true while a panel is mapped for the index.
			return mspanels.get((Integer)arg) != null;
		} else if (action.equals("close")) {
			SketchPanel mspan = mspanels.get((Integer)arg);
			if (mspan != null) {
				// Only turns the panel's window mode off; the map entry stays until remove.
				mspan.setWinmode(false);
			}            
		}
        else if (action.equals("remove")) {
            Integer ix = (Integer)arg;
            synchronized(mspanels) {
				mspanels.remove(ix);
            }
            mvpan.firePropertyChangeEvent("windowClosing",null,"sketchInView"+ix.toString()); 
         } else if (action.equals("setStopped")) {
             boolean stop = ((Boolean)arg).booleanValue();
             synchronized(mspanels) {
 				for (SketchPanel p : mspanels.values()) {
 					p.startstop(stop);
				}	
             }
         } else if (action.equals("destroy")) {
             synchronized(mspanels) {
 				for (SketchPanel p : mspanels.values()) {
 					p.exit();
				}               
                 mspanels.clear();
 				mspanels = null;
            }
        }
        return null;
    }
}
