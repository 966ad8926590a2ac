/*
 * Declares the contract for a set of conformers, each with coordinates and optionally an energy,
 * plus an optimization limit, and provides static helpers that combine these values across several
 * results.
 */
package beldetia.marvin.modelling.interfacing;

public abstract class MultipleConformerResult
    implements CalculationResult, CalculationInput {
  public abstract int size();

  public abstract double[][] getCoordinates(int index);

  public abstract double[][][] getCoordinates();

  public abstract double getEnergy(int index);

  public abstract double[] getEnergy();

  public abstract boolean isEnergyAvailable();

  public abstract boolean isCoordinatesAvailable();

  public abstract void overrideEnergy(int index, double newEnergyValue);

  public abstract void overrideOptLimit(double newOptLimit);

  public abstract double getOptLimit();

  /**
   * @PRE results.length > 0
   * Returns max of opt limits, or -1 if any of them is negative
   */
  public static double collectOptLimits(MultipleConformerResult[] results) {
    // Starts from the first result's limit, so the array must not be empty, and any negative limit
    // returns -1 at once. Example: limits 0.5 and 2.0 give 2.0, while 0.5 and -1.0 give -1.
    double max = results[0].getOptLimit();
    for (int i = 0; i < results.length; i++) {
      double cur = results[i].getOptLimit();
      if (cur < 0.0) {
        return -1;
      }
      if (max < cur) {
        max = cur;
      }
    }
    return max;
  }

  /**
   * Returns true if every result has energies available.
   */
  public static boolean collectAllEnergyAvailable(MultipleConformerResult[] results) {
    // Returns true for an empty array.
    for (int i = 0; i < results.length; i++) {
      if (!results[i].isEnergyAvailable()) {
        return false;
      }
    }
    return true;
  }
/**
 * Returns true if every result has coordinates available.
 */
public static boolean collectAllCoordAvailable(MultipleConformerResult[] results) {
for (int i = 0; i < results.length; i++) {
  if (!results[i].isCoordinatesAvailable()) {
    return false;
  }
}
return true;
}
}
