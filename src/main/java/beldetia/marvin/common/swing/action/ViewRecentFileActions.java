package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.util.List;

/**
 * The actions opening the files recently opened or saved in the viewer.
 */
public class ViewRecentFileActions extends RecentFileActions {

    /**
     * @param panel the viewer panel that opens the files
     */
    public ViewRecentFileActions(MolPanel panel) {
        super(panel);
    }

    protected List getFileList() {
        // The viewer's own list in the user settings.
        return panel.getUserSettings().getViewRecentFileList();
    }

    protected int getFileListSize() {
        // Read from the settings on its own, apart from the list itself.
        return panel.getUserSettings().getViewRecentFileListSize();
    }
}
