/*
 * Holds the conformer coordinates and energies for one calculation input, set through a family of
 * constructors that check the arrays against the input's atom count. Either array may be null: the
 * energy-only constructors leave coord null, the coordinate-only ones leave energies null, and
 * overrideEnergy can fill energies later. Fragment data is attached with setFrags; without it, the
 * result acts as its own single fragment.
 */
package beldetia.marvin.modelling.interfacing;

public class MultipleConformersResultImpl
    extends MultipleConformerResult {
  private double[][][] coord = null;
  private double[] energies = null;
  /**
   * Stays -1 until a constructor sets it; it counts conformers, not atoms.
   */
  private int conformerCount = -1;
  /**
   * Stays -1 until overrideOptLimit is called; collectOptLimits returns -1 for a whole group when
   * any limit is negative.
   */
  private double optLimit = -1.0;
  private CalculationInput input;
  private CalculationInput[] frags = null;
  private int[] atomToFrag = null;
  private boolean singleFrag = false;
  private int[] fragIndex = null;

  public int size() {
    return conformerCount;
  }

  public double[][][] getCoordinates() {
    return coord;
  }

  public double[] getEnergy() {
    return energies;
  }

  public double[][] getCoordinates(int conformerIndex) {
    return coord[conformerIndex];
  }

  public double getEnergy(int conformerIndex) {
    return energies[conformerIndex];
  }

  public boolean isEnergyAvailable() {
    return energies != null;
  }

  public boolean isCoordinatesAvailable() {
    return coord != null;
  }

  public double getOptLimit() {
    return optLimit;
  }

  public int getAtomCount() {
    // The count is the number of rows in the first conformer, or 0 when no coordinates are stored.
    if (!isCoordinatesAvailable()) {
      return 0;
    }
    return getCoordinates(0).length;
  }

  //without coordinates and energies a single conformer is assumed
  public void overrideEnergy(int index, double newEnergyValue) {
    // With no data at all, a single-conformer energy array is created; with coordinates only, it
    // gets one slot per conformer. index must fall within that size.
    if (energies == null && coord == null) {
      conformerCount = 1;
      energies = new double[1];
    }
    else if (energies == null) {
      energies = new double[conformerCount];
    }
    energies[index] = newEnergyValue;
  }

  /**
   * Replaces the optimization limit.
   * @param newOptLimit double
   */
  public void overrideOptLimit(double newOptLimit) {
    optLimit = newOptLimit;
  }

  public CalculationInput getInputDescriptor() {
    return input;
  }

  public void setFrags(MultipleConformerResult[] frags1, int[] atomToFrag1) {
    frags = frags1;
    atomToFrag = atomToFrag1;
  }

  public CalculationInput[] findFrags() {
    // Without setFrags, the result reports itself as its only fragment.
    if (frags == null) {
      return new CalculationInput[] {
          (CalculationInput) this};
    }
    return frags;
  }

  public int[] getAtomToFrag() {
    return atomToFrag;
  }

  /**
   * Not supported.
   */
  public int[] getFragIndex() {
    throw new UnsupportedOperationException(
        "Not supported yet.");
  }

  /**
   * Not supported.
   * @return boolean
   */
  public boolean isSingleFrag() {
    throw new UnsupportedOperationException(
        "Not supported yet.");
  }

  public MultipleConformersResultImpl(CalculationInput input1, double energy1) {
    conformerCount = 1;
    energies = new double[] {
        energy1};
    input = input1;
  }

  public MultipleConformersResultImpl(CalculationInput input1,
                                      double[][] coordinate1) {
    // The input must be a CxnMoleculeInput, since the cast is needed to get its atom count; a row
    // count that differs from it throws.
    if ( ( (CxnMoleculeInput) input1).getAtomCount() != coordinate1.length) {
      throw new UnsupportedOperationException();
    }
    conformerCount = 1;
    input = input1;
    coord = new double[][][] {
        coordinate1};
  }

  public MultipleConformersResultImpl(CalculationInput input1,
                                      double[][][] coordinate) {
    CxnMoleculeInput cminp = (CxnMoleculeInput) input1;

    for (int i = 0; i < coordinate.length; i++) {
      if (cminp.getAtomCount() != coordinate[i].length) {
        throw new UnsupportedOperationException();
      }
    }

    conformerCount = coordinate.length;

    input = input1;
    coord = coordinate;
  }

  public MultipleConformersResultImpl(CalculationInput input1,
                                      double[][] coordinate1, double energy1) {
    if ( ( (CxnMoleculeInput) input1).getAtomCount() != coordinate1.length) {
      throw new UnsupportedOperationException();
    }
    conformerCount = 1;
    input = input1;
    coord = new double[][][] {
        coordinate1};
    energies = new double[] {
        energy1};
  }

  public MultipleConformersResultImpl(CalculationInput input1,
               double[][][] coordinate, double[] energies1, int atomCount,
               int allconformerCount) {
    // Conformer rows may be longer than atomCount, and only the first atomCount rows of the first
    // allconformerCount conformers are kept. Example: atomCount 10 with 12-row conformers keeps
    // rows 0 to 9. The row arrays themselves are referenced, and allconformerCount must not exceed
    // coordinate.length.
    if ( ( (CxnMoleculeInput) input1).getAtomCount() != atomCount) {
      throw new UnsupportedOperationException();
    }
    for (int i = 0; i < coordinate.length; i++) {
      if (coordinate[i].length < atomCount) {
        throw new UnsupportedOperationException();
      }
    }
    if (coordinate.length != energies1.length) {
      throw new UnsupportedOperationException();
    }
    conformerCount = allconformerCount;
    input = input1;

    coord = new double[allconformerCount][atomCount][];
    energies = new double[allconformerCount];

    for (int i = 0; i < allconformerCount; i++) {
      for (int j = 0; j < atomCount; j++) {
        coord[i][j] = coordinate[i][j];
      }
      energies[i] = energies1[i];
    }
  }

  public MultipleConformersResultImpl(CalculationInput input1,
                                      double[][][] coordinate,
                                      double[] energies1, int allconformerCount) {
    CxnMoleculeInput cminp = (CxnMoleculeInput) input1;
    for (int i = 0; i < coordinate.length; i++) {
      if (cminp.getAtomCount() != coordinate[i].length) {
        throw new UnsupportedOperationException();
      }
    }
    if (coordinate.length != energies1.length) {
      throw new UnsupportedOperationException();
    }
    conformerCount = allconformerCount;
    input = input1;

    // Keeps the first allconformerCount conformers and references each coordinate array as given.
    coord = new double[allconformerCount][][];
    energies = new double[allconformerCount];

    for (int i = 0; i < allconformerCount; i++) {
      coord[i] = coordinate[i];
      energies[i] = energies1[i];
    }
  }

  public MultipleConformersResultImpl(CalculationInput input1,
                                      double[][][] coord1, double[] energy1) {
    CxnMoleculeInput cminp = (CxnMoleculeInput) input1;
    for (int i = 0; i < coord1.length; i++) {
      if (cminp.getAtomCount() != coord1[i].length) {
        throw new UnsupportedOperationException();
      }
    }
    if (coord1.length != energy1.length) {
      throw new UnsupportedOperationException();
    }
    conformerCount = coord1.length;

    input = input1;
    // The caller's arrays are stored directly, so later changes to them show up in this result.
    coord = coord1;
    energies = energy1;
  }

  /*
     constructor for
     coord==null
   */
  public MultipleConformersResultImpl(CalculationInput input1,
                                      double[] energy1) {
    // coord stays null here, so isCoordinatesAvailable is false and getAtomCount returns 0.
    conformerCount = energy1.length;
    input = input1;
    energies = energy1;
  }

}
