package beldetia.struc.graphics;

/**
 * The text box that shows the name of the molecule under it; its width follows the width the
 * canvas gives it.
 */
public class MNameTextBox extends MTextBox {
    private static final long serialVersionUID = 1L;

    /**
     * 0 until set, in molecule coordinates.
     */
    private double preferredWidth;

    /**
     * Creates an empty name box.
     */
    public MNameTextBox() {
        super();
    }

    /**
     * Copy constructor.
     * @param b the box to copy
     */
    protected MNameTextBox(MNameTextBox b) {
        super(b);
        // The copy keeps the width given to the original.
        preferredWidth = b.preferredWidth;
    }

    /**
     * Sets the width the name may take, in molecule coordinates.
     * @param w the width
     */
    public void setPreferredWidth(double w) {
        preferredWidth = w;
    }

    /**
     * Gets the width the name may take.
     * @return the width
     */
    public double getPreferredWidth() {
        return preferredWidth;
    }

    public Object clone() {
        return new MNameTextBox(this);
    }
}
