package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This JavaBeans wrapper class could be used to persist and transport a molecule viewer component and its content.
 */

public class MView implements Externalizable {
    /**
     * Only the wrapped pane's own external form is written, so this id covers no fields of the
     * wrapper itself.
     */
    private static final long serialVersionUID = 0L;
    private MViewPane viewPane;

    /**
     * Constructs a wrapper object with an empty MViewPane inside.
     */
    public MView() {
        viewPane = new MViewPane();
    }

    /**
     * Constructs a wrapper object with the given MViewPane inside.
     */
    public MView(MViewPane v) {
        viewPane = v;
    }

    /**
     * Returns the original MViewPane object.
     */
    public MViewPane getMViewPane() {
        return viewPane;
    }
    
    /**
     * Restores the original pane using stream read functionality of MViewPane.
     * @param in ObjectInput of the wrapping MView object
     */
    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads into the pane made by the public no-arg constructor, which Externalizable requires
        // for restoring.
        viewPane.readExternal(in);
    }
    
    /**
     * Persists the inner MViewPane using stream write functionality of MViewPane.
     * @param out ObjectOutput of the wrapping MView object
     */
    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // The stream format is entirely the pane's; it must stay symmetric with readExternal.
        viewPane.writeExternal(out);
    }
}
