/*
 * Provides a menu action for each recent file. A fixed pool of Delegate actions is created once,
 * sized by the configured list size, and each getActions call relabels the first slots with the
 * current recent-file list. Selecting one opens that file in the panel. The list and its size come
 * from two protected hooks that read the sketch settings.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RecentFileActions {

    /**
     * One reusable action per list slot, numbered from 1; its name shows the number and a
     * shortened path, and its tooltip shows the full path.
     */
    protected static class Delegate extends AbstractAction {
        
        /**
         * Put in place of the dropped directories, for example "/.../" where the separator is "/".
         */
        private static final String SEPARATOR = File.separator + "..." + File.separator;
        private static final int MAX_PATH_LENGTH = 50;
        
        private int index;
        private String fileName;
        private MolPanel panel;
        
        public Delegate(MolPanel panel, int index) {
            this.index = index;
            this.panel = panel;
        }
        
        public void setFileName(String fileName) {
            this.fileName = fileName;
            
            // A null name disables the action and is shown as an empty path.
            if (this.fileName == null) {
                setEnabled(false);
                this.fileName = "";
            }
            
            String displayFileName = this.fileName;
            // Example with "/" as separator: a 60-character path ending in "mol.mrv" leaves 50 - 7
            // - 5 = 38 for the directory, so the nearest ancestor shorter than 38 characters is
            // kept and "/.../mol.mrv" is appended.
            if (displayFileName.length() > MAX_PATH_LENGTH) {
                File ioFile = new File(displayFileName);
                int maxLengthOfDirectory = MAX_PATH_LENGTH - ioFile.getName().length() - SEPARATOR.length();
                displayFileName = findDirectory(ioFile.getParentFile(), maxLengthOfDirectory) + SEPARATOR + ioFile.getName();
            }
            
            putValue(NAME, index + " " + displayFileName);
            putValue(SHORT_DESCRIPTION, fileName);
            
            // The mnemonic digit is index % 10, so slot 10 uses 0 and slots above 10 get none.
            if (index <= 10) {
                putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_0 + index % 10));
            }
        }
        
        public void actionPerformed(ActionEvent e) {
            panel.openMolfile(new File(fileName), null);
        }
        
        /**
         * Walks up from file and returns the first absolute path shorter than maxLength, or the
         * root's path when none is short enough; it returns "" only when file is null, for example
         * when the name has no parent directory.
         */
        private static String findDirectory(File file, int maxLength) {
            for (File parent = file; parent != null; parent = parent.getParentFile()) {
                if (parent.getAbsolutePath().length() < maxLength) {
                    return parent.getAbsolutePath();
                } else if (parent.getParentFile() == null) {
                    return parent.getAbsolutePath();
                }
            }
            return "";
        }
    }
    
    protected final MolPanel panel;
    
    /**
     * Created on the first getActions call and then reused; later changes to the size setting do
     * not resize it.
     */
    protected Delegate[] delegates;
    
    public RecentFileActions(MolPanel panel) {
        this.panel = panel;
    }
    
    public Action[] getActions() {
        if (delegates == null) delegates = createDelegates();
        // Delegates are relabelled on every call, so the returned actions follow the current list.
        return updateDelegates();
    }
    
    private Action[] updateDelegates() {
        List list = getFileList();
        // Returns at most as many actions as there are slots, and fewer when the list is shorter.
        Action[] actions = new Action[Math.min(list.size(), delegates.length)];
        for (int i = 0;  i < actions.length; i++) {
            Delegate a = delegates[i];
            // Each list element is turned into a path with toString.
            a.setFileName(list.get(i).toString());
            actions[i] = a;
        }
        return actions;
    }
    
    /** @return the recent files of the panel kind, most recent first */
    protected List getFileList() {
        // Protected so the list source can be swapped; this version reads the sketch list.
        return panel.getUserSettings().getSketchRecentFileList();
    }

    /** @return the most recent files listed */
    protected int getFileListSize() {
        // Sets the slot count when the delegates are first created.
        return panel.getUserSettings().getSketchRecentFileListSize();
    }

    private Delegate[] createDelegates() {
        // Slots are numbered from 1, which fixes both the visible number and the mnemonic digit.
        Delegate[] actions = new Delegate[getFileListSize()];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new Delegate(panel, i + 1);
        }
        return actions;
    }
    
}
