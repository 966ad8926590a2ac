/*
 * Adapts a JMSpaceProgressBar to the MProgressMonitor interface by forwarding message, range,
 * progress and cancel queries to it; it never has a child monitor, always reports level 0, and
 * newInstance returns null.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.util.MProgressMonitor;

public class JMSpaceProgressMonitor implements MProgressMonitor {

    private JMSpaceProgressBar progressBar = null;


    public JMSpaceProgressMonitor(JMSpaceProgressBar progressBar){
        this.progressBar = progressBar;
    }

    public void initProgressMonitor(String text, int min, int max){
        progressBar.setMessage(text);
        progressBar.setMinimum(min);
        progressBar.setMaximum(max);
    }

    public boolean setProgressValue(int value){
        progressBar.setProgress(value);
        // Progress is passed on, though the bar ignores it until started, and the returned value
        // is the bar's canceled flag.
        return isCanceled();
    }

    public int getMaximum(){
        return progressBar.getMaximum();
    }

    public void setMaximum(int maximum){
        progressBar.setMaximum(maximum);
    }

    public boolean isCanceled(){
        return progressBar.isCanceled();
    }

    public MProgressMonitor getChild(){
        return null;
    }

    public int getLevel(){
        return 0;
    }

    public boolean isDialogVisible(){
        return progressBar.progressPanel.isVisible();
    }

    public MProgressMonitor newInstance(){
        return null;
    }
}
