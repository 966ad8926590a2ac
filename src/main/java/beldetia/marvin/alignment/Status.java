package beldetia.marvin.alignment;

import java.io.Serializable;
import java.util.ArrayList;

public class Status implements Serializable {

    private double volumeScore;
    private double constraintScore;
    private int stepCount;
    private long time;
    /**
     * Starts as true and stays true until setConverged(false) is called.
     */
    private boolean converged = true;
    private boolean timeLimeitReached = false;
    private boolean stepLimeitReached = false;

    private ArrayList<StatusMol> mols;


    @Override
    protected Status clone() {
        // Copies every field, with a deep copy of the per-molecule list: each StatusMol is cloned,
        // so changing the copy never touches this instance's list. A null list stays null in the
        // copy.
        Status s = new Status();
        s.volumeScore = volumeScore;
        s.constraintScore = constraintScore;
        s.stepCount = stepCount;
        s.time = time;
        s.converged = converged;
        s.timeLimeitReached = timeLimeitReached;
        s.stepLimeitReached = stepLimeitReached;
        if (mols != null) {
            s.mols = new ArrayList<StatusMol>();
            for (StatusMol sm : mols) {
                s.mols.add(sm.clone());
            }
        }
        return s;
    }

    /**
     * number of steps performed by the alignment method
     */
    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    /**
     * time spent by the alignment method
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * constraint score for the best structure
     */
    public double getConstraintScore() {
        return constraintScore;
    }

    public void setConstraintScore(double constraintScore) {
        this.constraintScore = constraintScore;
    }

    /**
     * overlap volume score for the best structure
     */
    public double getVolumeScore() {
        return volumeScore;
    }

    public void setVolumeScore(double volumeScore) {
        this.volumeScore = volumeScore;
    }

    /**
     * best structure fits perfectly or not (within the Constraint threshold)
     */
    public boolean isConverged() {
        return converged;
    }

    public void setConverged(boolean converged) {
        this.converged = converged;
    }

    /**
     * was the step limit reached
     */
    public boolean isStepLimeitReached() {
        return stepLimeitReached;
    }

    public void setStepLimitReached(boolean stepLimeitReached) {
        this.stepLimeitReached = stepLimeitReached;
    }

    /**
     * was the time limit reached
     */
    public boolean isTimeLimeitReached() {
        return timeLimeitReached;
    }

    public void setTimeLimitReached(boolean timeLimeitReached) {
        this.timeLimeitReached = timeLimeitReached;
    }

    /**
     * get status for a molecule
     *
     * @param i index of the molecule
     */
    public StatusMol getStatusMol(int i) {
        // Throws NullPointerException if no StatusMol was ever added, because the list is only
        // created by addStatusMol.
        return mols.get(i);
    }

    public void addStatusMol(StatusMol statusMol) {
        // The list is created on the first add, so a Status with no molecules keeps mols null.
        if (mols == null) {
            this.mols = new ArrayList<StatusMol>();
        }
        mols.add(statusMol);
    }

    /**
     * print the status to a string (for tests and debug)
     */
    @Override
    public String toString() {
        // Labels the constraint score as "RmsdScore" in the output; tests reading this text depend
        // on the labels and their order.
        String s = "StepCount: " + stepCount + " " +
                "\nConverged: " + converged +
                "\nStepLimitReached: " + stepLimeitReached;
        s += "\nTimeLimitReached:" + timeLimeitReached +
                "\nVolumeScore: " + volumeScore +
                "\nRmsdScore: " + constraintScore+" ";
        s += "\n";
        if (mols != null) {
            for (StatusMol sm : mols) {
                s += sm.toString() + "\n";
            }
        }
        return s;
    }

}
