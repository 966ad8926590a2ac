/*
 * Visualizer variant whose init also records the starting geometry by calling showSteps once;
 * later steps behave exactly as in Visualizer.
 */
package beldetia.marvin.alignment;

import java.util.ArrayList;

class VisualizerWithMPlayer extends Visualizer {

    public VisualizerWithMPlayer() {
    }

    @Override
    public void init(ArrayList<AlignmentMolecule> am, ArrayList<? extends Interaction> extraConstraints) {
        super.init(am, extraConstraints);
        //print the first step
        super.showSteps();
    }

    @Override
    public void showSteps() {
        super.showSteps();
    }
}
