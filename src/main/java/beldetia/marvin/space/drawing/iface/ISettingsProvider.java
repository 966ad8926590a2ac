/*
 * Supplies rendering settings, namely radii, line widths, bond distance and width, insets, ring
 * sizes, and flags for hydrogens, lone pairs and scaled balls. It also supplies byte-array colors
 * for atoms and bonds, either alone or relative to a query molecule.
 */
package beldetia.marvin.space.drawing.iface;

import beldetia.struc.MoleculeIterators;

public interface ISettingsProvider {

  public float GetBondRadius();

  public float GetDoubleBondRadius();

  public float GetStickRadius();

  public float GetLineWidth();

  public float GetSelectedLineWidth();

  public int GetBondDistance();

  public int GetBondWidth();

  public int GetColorType();

  public float GetBallRadius();

  public float GetJointRadius();

  public float GetDefaultInset();

  public float GetARingInset();

  public float GetARingR1();

  public float GetARingDefaultR2();

  public boolean GetDrawHydrogens();

  public boolean GetDrawLonePairs();

  public boolean GetScaledBalls();

  public boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bond);

  /**
   * Colors come back as byte arrays, the same form that IDrawable.setColor accepts for RGBA.
   */
  public byte[] getConstantColor();

  public byte[] getConstantColor(MoleculeIterators.MoleculeInterface query);

  public byte[] getColor(MoleculeIterators.BondIteratorInterface bond, int atomNo);

  public byte[] getColor(MoleculeIterators.MoleculeInterface query, MoleculeIterators.BondIteratorInterface bond, int atomNo);

  public byte[] setGetColor(MoleculeIterators.BondIteratorInterface bond, int atomNo, MoleculeIterators.MoleculeInterface query);

  public byte[] getColor(MoleculeIterators.AtomIteratorInterface atom, MoleculeIterators.MoleculeInterface query);

}
