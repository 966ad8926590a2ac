package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This JavaBeans wrapper class could be used to persist and transport a molecule sketcher component and its content.
 */

public class MSketch implements Externalizable {
    /**
     * Only the wrapped pane's own external form is written, so this id covers no fields of the
     * wrapper itself.
     */
    private static final long serialVersionUID = 0L;
    private MSketchPane sketchPane;

    /**
     * Constructs a wrapper object with an empty MSketchPane inside.
     */
    public MSketch() {
        sketchPane = new MSketchPane();
    }

    /**
     * Constructs a wrapper object with the given MSketchPane inside.
     */
    public MSketch(MSketchPane s) {
        sketchPane = s;
    }

    /**
     * Returns the original MSketchPane object.
     */
    public MSketchPane getMSketchPane() {
        return sketchPane;
    }
    
    /**
     * Restores the original pane using stream read functionality of MSketchPane.
     * @param in ObjectInput of the wrapping MSketch object
     */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads into the pane made by the public no-arg constructor, which Externalizable requires
        // for restoring.
        sketchPane.readExternal(in);
    }
    
    /**
     * Persists the inner MSketchPane using stream write functionality of MSketchPane.
     * @param out ObjectOutput of the wrapping MSketch object
     */
    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // The stream format is entirely the pane's; it must stay symmetric with readExternal.
        sketchPane.writeExternal(out);
    }
}
