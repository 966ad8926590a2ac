package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Description of new SaltEnding.
 * If the salt ending has the 'hydro' flag the attached suffixes
 * will be joined with it, otherwise the salt suffixes will be considered as negative ion. 
 * 
 */
public class SaltEnding extends Suffix implements Cloneable {

  private String atom = null;

  private boolean hydro = false;

  /**
   * (mono|di|tri|...)atomicLabel(ate|ide|uide|...)<br>
   * Note this constructor should be call if the name do not required 'a' letter to get anionic system.
   * @param name
   * @param maxOxidation
   * @param atomicLabel
   * @param multiplicity
   */
  public SaltEnding(String name, int maxOxidation, String atomicLabel, int multiplicity) {
    super(name, null, maxOxidation, 3, multiplicity);
    this.atom = atomicLabel;
  }
  /**
   * (mono|di|tri|...)atomicLabel(ate|ide|uide|...)<br>
   * Note this constructor should be call if the name do not required 'a' letter to get anionic system.
   * @param name
   * @param maxOxidation
   * @param atomicLabel
   * @param multiplicity
   * @param hydro
   */
  public SaltEnding(String name, int maxOxidation, String atomicLabel, int multiplicity, boolean hydro) {
    // Same as the four-argument form, but also records whether this is a hydro ending.
    super(name, null, maxOxidation, 3, multiplicity);
    this.atom = atomicLabel;
    this.hydro = hydro;
  }
  /**
   * (mono|di|tri|...)atomicLabel(ate|ide|uide|...)<br>
   * If the name do not required 'a' then the final string will get anionic salt.
   * @param name
   * @param maxOxidation
   * @param atomicLabel
   * @param multiplicity
   * @param hydro
   * @param doubleBond
   */
  public SaltEnding(String name, int maxOxidation, String atomicLabel, int multiplicity, boolean hydro,
      int doubleBond) {
    this(name, maxOxidation, atomicLabel, multiplicity, hydro);
    // buildMol overwrites this value for every atom except oxygen.
    this.radical = doubleBond;
  }

  public String getAtom() {
    return atom;
  }
  public void setAtom(String atom) {
    this.atom = atom;
  }
  public boolean hasHydro() {
    return hydro;
  }
  public void setHydro(boolean hasHydro) {
    this.hydro = hasHydro;
  }

  @Override
  public Suffix cloneSuffix() {
    try {
      return (Suffix) this.clone();
    }
    catch (CloneNotSupportedException e) {
      // There is no reason to throw the CloneNotSupportedException because all
      // elements were copied
      throw new RuntimeException(e);
    }
  }

  public String toString() {
    return super.toString() + " atom:" + atom + (hydro ? " hydro" : "");
  }

  @Override
  public boolean is(String type) {
    // "sulfide" matches only when the atom symbol is exactly "S".
    if ("sulfide".equals(type)) {
      return "S".equals(atom);
    }
    else
      return super.is(type);
  }

  @Override
  protected Molecule buildMol() {
    Molecule mol = Util.newMolecule();
    MolAtom atm = getMolAtom();
    // Only non-hydro 'ide' endings get charge -1. Hydro endings stay neutral.
    if (!hydro) {
      if (is("ide")) {
        // set charge for non-hydride version in case of 'ide'
        atm.setCharge(-1);
      }
    }
    mol.add(atm);
    // not for oxygen
    if (atm.getAtno() != 8) {
      radical = Chem.standardValence(atm.getAtno());
    }
    return mol;
  }

  public MolAtom getMolAtom() {
    // `atom` must be a symbol PeriodicSystem can resolve.
    return new MolAtom(PeriodicSystem.getAtomicNumber(atom));
  }

  @Override
  public MolAtom getRadicalAtom() {
    // buildMol puts exactly one atom into the molecule, so index 0 is that atom.
    return getMol().getAtom(0);
  }

  @Override
  public int getRadical(Molecule mol) {
    // -1 marks that this suffix is not connected to mol.
    if (doNotConnect(mol))
      return -1;
    return super.getRadical(mol);
  }

  /**
   * True for hydro endings. Also true when mol holds a charged atom whose sign differs from this
   * suffix atom's. A neutral suffix atom counts as non-positive, so any positive atom in mol
   * blocks it.
   */
  private boolean doNotConnect(Molecule mol) {
    if (hydro)
      return true;
    for (MolAtom atm : mol.getAtomArray()) {
      if (atm.getCharge() != 0 && (atm.getCharge() > 0) != (getRadicalAtom().getCharge() > 0))
        return true;
    }
    return false;
  }
}
/* EOF */
