package beldetia.marvin.alignment;

/**
 * A degree of freedom of a molecule in an alignment (its translation, its rotation, a dihedral
 * angle): some consecutive variables of the optimizer's variable vector, from its position on.
 */
interface DegreeOfFeedom {

    /** Sets the index of the first variable in the vector. */
    void setPosition(int pos);

    /** @return the index of the first variable in the vector */
    int getPosition();

    /** @return the number of variables */
    int getLength();

    /** @return the ID of the molecule it moves */
    int getMolID();

    /**
     * Adds the derivative of the interaction's energy by the variables to their slots.
     * @param value the gradient vector
     * @param interaction the interaction
     * @return the gradient vector
     */
    double[] gradient(double[] value, Interaction interaction);

    /** Writes the current values to their slots of the vector. @return the vector */
    double[] getVariable(double[] value);

    /** Moves the nodes to the values of the vector and keeps the values. */
    void setVariable(double[] x);

    /** Keeps the values of the vector without moving the nodes. */
    void setVariableValueOnly(double[] value);

    /** @return whether the degree of freedom may change */
    boolean isEnabled();

    /** @return whether the values of the vector are near the current ones */
    boolean isSmallStep(double[] x);
}
