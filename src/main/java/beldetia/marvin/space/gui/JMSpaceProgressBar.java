package beldetia.marvin.space.gui;

import beldetia.marvin.space.ProgressBarInterface;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress bar of MarvinSpace with variables of the implemented functionalities.
 *
 */
public class JMSpaceProgressBar implements ProgressBarInterface {

    /**
     * The component given at construction.
     */
    Component component;

    /**
     * The progress bar note.
     */
    String note = " ";

    /**
     * The progress bar message.
     */
    String message = " ";

    /**
     * The progress bar minimum value.
     */
    int min;

    /**
     * The progress bar maximum value.
     */
    int max;

    /**
     * The progress bar state.
     */
    int progress;

    /**
     * JProgressBar for internal use.
     */
    JProgressBar progressBar;

    /**
     * The progress bar note label.
     */
    JLabel noteLabel;

    /**
     * Message label attached to the JMSpaceProgressBar.
     */
    JLabel messageLabel;

    /**
     * This JPanel contains the messageLabel and the progressBar.
     */
    JPanel progressPanel;
    /**
     * setProgress is ignored while started is false.
     */
    boolean canceled;
    boolean started;
    /**
     * Set by stop, so after any stop the next start shows an indeterminate bar until the first
     * setProgress call.
     */
    boolean indeterminate;
    /**
     * Tells refresh that a label's text changed and the layout must be validated.
     */
    boolean labelChanged;


    //------------------------CONSTRUCTORS--------------------------------------


    /**
     * Creates a new instance of JMSpaceProgressBar.
     *
     * @param comp    a component from the dialog box where the progress bar has
     *                to be appear.
     * @param message a <code>String</code> object.
     * @param note    a <code>String</code> object.
     * @param min     a initial minimum value for the progress bar.
     * @param max     a initial maximum value for the progress bar.
     */
    public JMSpaceProgressBar(Component comp, String message, String note,
            int min, int max){
        component = comp;
        this.message = message;
        this.note = note;
        this.min = min;
        this.max = max;

        // createDialog reads min, max, indeterminate, message and note, so all of them must be set
        // before this call.
        createDialog();
    }


    /**
     * Creates a new instance of JMSpaceProgressBar with indeterminate
     * property.
     *
     * @param comp    a component from the dialog box where the progress bar has
     *                to be appear.
     * @param message a <code>String</code> object.
     * @param note    a <code>String</code> object.
     */
    public JMSpaceProgressBar(Component comp, String message, String note){
        component = comp;
        this.message = message;
        this.note = note;
        // Same range as the JProgressBar default, so start and stop reset the bar to 0.
        min = 0;
        max = 100;
        indeterminate = true;

        createDialog();
    }


    //--------------------------METHODS-----------------------------------------


    /**
     * This method starts the progress bar. If the progress bar is set to
     * indeterminate, this method sets it to indeterminate.
     */
    public void start(){
        if(indeterminate){
            progressBar.setIndeterminate(true);
        }else{
            progressBar.setValue(min);
            progressBar.setStringPainted(true);
        }
        started = true;
    }


    /**
     * This method stops the current progress bar.
     */
    public void stop(){
        // Ends the animation whether it came from this constructor or from a start after stop.
        if(progressBar.isIndeterminate()){
            progressBar.setIndeterminate(false);
        }

        if(!indeterminate){
            progressBar.setValue(min);
            progressBar.setStringPainted(false);
        }

        setMessage(" ");
        started = false;
        // A determinate bar becomes indeterminate again from here on.
        indeterminate = true;
    }


    /**
     * This method modifies the value of progress property of the progress bar.
     * If the progress bar is set to indeterminate, this method sets it to
     * determinate.
     *
     * @param progress the new value of progress.
     */
    public void setProgress(int progress){
        // A value sent before start is discarded, not stored.
        if(!started){
            return;
        }
        this.progress = progress;

        // The first value received switches an animated bar to a determinate one that shows its
        // percentage.
        if(indeterminate){
            progressBar.setIndeterminate(false);
            progressBar.setStringPainted(true);
            indeterminate = false;
        }
        progressBar.setValue(progress);
        refresh();
    }


    /**
     * This method returns the minimum value of the progress bar.
     *
     * @return the minimum value of the progress bar.
     */
    public int getMinimum(){
        return min;
    }


    /**
     * This method modifies the minimum value of the progress bar.
     *
     * @param r_min the new value of the minimum.
     */
    public void setMinimum(int r_min){
        min = r_min;
        progressBar.setMinimum(r_min);
    }


    /**
     * This method returns the maximum value of the progress bar.
     *
     * @return the maximum value of the progress bar.
     */
    public int getMaximum(){
        return max;
    }


    /**
     * This method modifies the maximum value of the progress bar.
     *
     * @param r_max the new value of the maximum.
     */
    public void setMaximum(int r_max){
        max = r_max;
        progressBar.setMaximum(r_max);
    }


    public boolean isCanceled(){
        return canceled;
    }


    /**
     * This method returns the note of the progress bar.
     *
     * @return the note of the progress bar.
     */
    public String getNote(){
        return note;
    }


    /**
     * This method modifies the note of the progress bar.
     *
     * @param note_ the new note of the progress bar.
     */
    public void setNote(String note_){
        // Both constructors create the labels, so the label branch is the one taken and the note
        // field keeps its construction value.
        if(noteLabel != null){
            noteLabel.setText(note_);
            labelChanged = true;
        }else{
            note = note_;
        }
    }


    /**
     * This method modifies the message of the progress bar.
     *
     * @param message_ the new message of the progress bar.
     */
    public void setMessage(String message_){
        if(messageLabel != null){
            messageLabel.setText(message_);
            labelChanged = true;
        }else{
            // Appending "" turns a null message into the text "null".
            message = message_ + "";
        }
    }


    /**
     * This method returns the panel which contains the progress
     * bar.
     */
    public JPanel getProgressPanel(){
        return progressPanel;
    }


    /**
     * Repaints the updated components.
     */
    public void refresh(){
        // A new label text may need a different size, so the layout is validated before painting.
        if(labelChanged){
            progressPanel.validate();
        }
        // Paints synchronously instead of queueing a repaint, so progress appears even while the
        // calling thread stays busy.
        progressPanel.paintImmediately(progressPanel.getVisibleRect());
    }


    private void createDialog(){
        if(indeterminate){
            progressBar = new JProgressBar();
        }else{
            // Only a determinate bar gets the min and max range; an indeterminate one uses the
            // JProgressBar default.
            progressBar = new JProgressBar(min, max);
            progressBar.setStringPainted(true);
        }

        messageLabel = new JLabel(message);
        noteLabel = new JLabel(note);
        progressPanel = new JPanel();
        progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        progressPanel.add(messageLabel);
        progressPanel.add(progressBar);
    }
}
