/*
 * Adapts either a whole Molecule or a SelectionMolecule to the CalculationInput interface,
 * answering atom count, connectivity and coordinate queries and storing computed conformers and
 * energies back on the molecule. Fragments are found once, on demand, and cached in infrags as
 * child inputs. Each child holds a SelectionMolecule plus fragIndex, the parent's atom indices,
 * and getAtomToFrag inverts these into a fragment number per atom. When both forms are set, atom
 * count and graph access use mol, while coordinate reads use selMol. The store methods and
 * isMolecule3D work on mol, and getSelMolFrag builds and caches a Fragment with stereo criteria
 * from selMol.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

public class CxnMoleculeInput
    implements CalculationInput {
  private Molecule mol = null;
  private SelectionMolecule selMol = null;
  /**
   * Caches connectivity: 0 means not yet computed, 1 means one fragment, 2 means several.
   */
  int singleFragStatus = 0;
  private int[] fragIndex = null;
  private int[] atomToFrag = null;
  /**
   * Holds the fragment inputs built by findFrags; null until the first call.
   */
  private CxnMoleculeInput[] infrags = null;
  public static String ENERGYPROPLABEL = "Energy";
  public static String ENERGYPROPABORTEDVALUE = "CLEAN3D_ABORTED";
  public static String ENERGYPROPFAILEDVALUE = "CLEAN3D_FAILED";
  // To spare CPU time the fragments with and without hydrogens are cached
  private Fragment selMolFragH = null;
  private Fragment selMolFragNonH = null;

  /**
   * Returns an array which contains the index of the fragment each atom is in.
   */

  public int[] getAtomToFrag() {
    // Built only once: every atom starts at -1 and is given the index of the fragment whose
    // fragIndex lists it, and an atom listed by two fragments throws. Example: fragments {0,1} and
    // {2} give [0,0,1].
    if (atomToFrag == null) {
      findFrags(); //trigger fragment finding process

      atomToFrag = new int[getAtomCount()];

      for (int i = 0; i < atomToFrag.length; i++) {
        atomToFrag[i] = -1;
      }

      for (int i = 0; i < infrags.length; i++) {
        int[] fragIndex = infrags[i].getFragIndex();
        for (int j = 0; j < fragIndex.length; j++) {
          if (atomToFrag[fragIndex[j]] != -1) {
            throw new UnsupportedOperationException();
          }
          atomToFrag[fragIndex[j]] = i;
        }
      }
    }
    return atomToFrag;
  }

  public CxnMoleculeInput(Molecule mol1) {
    this.mol = mol1;
  }

  public CxnMoleculeInput(SelectionMolecule selMol1) {
    this.selMol = selMol1;
  }

  /**
   * fragIndex1 holds the indices of the fragment's atoms in the parent molecule.
   */
  public CxnMoleculeInput(SelectionMolecule selMol1, int[] fragIndex1) {
    this.selMol = selMol1;
    this.fragIndex = fragIndex1;
  }

  public int[] getFragIndex() {
    return fragIndex;
  }

  private boolean isSelMolPresent() {
    return selMol != null;
  }

  private boolean isMolPresent() {
    return mol != null;
  }

  public Molecule getMol() {
    return mol;
  }

  public SelectionMolecule getSelMol() {
    return selMol;
  }

  public int getAtomCount() {
    MoleculeGraph mol1 = null;
    if (isMolPresent()) {
      mol1 = getMol();
      return mol1.getAtomCount();
    }
    if (isSelMolPresent()) {
      mol1 = getSelMol();
      return mol1.getAtomCount();
    }
    throw new UnsupportedOperationException();
  }

  public CalculationInput[] findFrags() {
    SelectionMolecule[] frags = null;
    MoleculeGraph mol2 = null;
    if (infrags == null) {
      if (isMolPresent()) {
        mol2 = getMol();
        frags = getMol().findFrags();
        // Each fragment takes the parent's dimension so that its coordinates are read the same
        // way.
        for (int i = 0; i < frags.length; i++) {
          frags[i].setDim(getMol().getDim());
        }
      }
      else if (isSelMolPresent()) {
        mol2 = getSelMol();
        frags = getSelMol().findFrags(SelectionMolecule.class);
        for (int i = 0; i < frags.length; i++) {
          frags[i].setDim(getSelMol().getDim());
        }
      }
      else {
        throw new UnsupportedOperationException();
      }

      infrags = new CxnMoleculeInput[frags.length];
      for (int i = 0; i < infrags.length; i++) {
        int[] fragIndex1 = new int[frags[i].getAtomCount()];
        // indexOf maps every fragment atom back to the parent, so fragIndex1[j] is the parent
        // position of the fragment's atom j.
        for (int j = 0; j < fragIndex1.length; j++) {
          fragIndex1[j] = mol2.indexOf(frags[i].getAtom(j));
        }
        infrags[i] = new CxnMoleculeInput(frags[i], fragIndex1);
      }
    }
    return infrags;
  }

  public MoleculeGraph getMoleculeGraph() {
    if (isMolPresent()) {
      return getMol();
    }
    else if (isSelMolPresent()) {
      return getSelMol();
    }
    else {
      throw new UnsupportedOperationException();
    }
  }

  public boolean isSingleFrag() {
    // Walks depth first from atom 0 over the connection table. Each atom is marked before it is
    // pushed, so it enters the stack at most once and an array of atomCount entries is enough. The
    // structure counts as a single fragment only if the walk reaches every atom.
    if (singleFragStatus == 0) {
      int actAt = 0;
      MoleculeGraph mol1 = getMoleculeGraph();
      BitSet atom2AtomWoken = new BitSet(mol1.getAtomCount());
      atom2AtomWoken.set(actAt);
      int[] atom2AtomStack = new int[mol1.getAtomCount()];
      atom2AtomStack[0] = actAt;
      int inAtom2AtomStack = 1; //atoms near to actAt are in queue
      int[][] ctab = mol1.getCtab();
      while (inAtom2AtomStack > 0) {
        actAt = atom2AtomStack[--inAtom2AtomStack];
        for (int i = 0; i < ctab[actAt].length; ++i) {
          int atomNear = ctab[actAt][i];
          if (!atom2AtomWoken.get(atomNear)) {
            atom2AtomWoken.set(atomNear, true);
            atom2AtomStack[inAtom2AtomStack++] = atomNear;
          }
        }
      }
      singleFragStatus = (atom2AtomWoken.cardinality() == mol1.getAtomCount())
          ? 1 : 2;
    }
    return singleFragStatus == 1;
  }

  public void storeConformer(MultipleConformerResult res,
                             boolean writeConfDesc) {
    // Only the first conformer's coordinates become the molecule's atom positions; the descriptor,
    // when requested, records all conformers and their energies.
    ConformersDescriptor.writeCoords(mol, res.getCoordinates(0), true);
    mol.setDim(3);
    if (writeConfDesc) {
      ConformersDescriptor.createAndStoreConformersDescriptor(mol,
          res.getCoordinates(), res.getEnergy());
    }
  }

  public void storeEnergy(double energy) {
    // The energy is rounded to two decimals before it becomes text: -12.3456 times 100 is
    // -1234.56, rint gives -1235, and "-12.35" is stored.
    mol.setProperty(ENERGYPROPLABEL, "" + (Math.rint(energy * 100.0) / 100.0));
  }

  public void storeEnergyAborted() {
    mol.setProperty(ENERGYPROPLABEL, ENERGYPROPABORTEDVALUE);
  }

  public void storeEnergyFailed() {
    mol.setProperty(ENERGYPROPLABEL, ENERGYPROPFAILEDVALUE);
  }

  public void removeEnergyProperty() {
    mol.setProperty(ENERGYPROPLABEL, null);
  }

  /**
   * A structure is accepted as 3D only when its dimension is 3 and, fragment by fragment, the
   * coordinates pass U.isDoubleOK and every atom pair is at a plausible distance. It reads
   * getMol(), so it applies to inputs built from a Molecule.
   */
  public boolean isMolecule3D() {
    if (getMol().getDim() != 3) {
      return false;
    }
    //check bond lengths
    MoleculeGraph[] molFrags = getMol().findFrags(SelectionMolecule.class);
    for (int i = 0; i < molFrags.length; i++) {
      SelectionMolecule frag = (SelectionMolecule) molFrags[i];
      BondTable bt = frag.getBondTable();
      double[][] sysCoo = new double[frag.getAtomCount()][3];
      for (int atNum = 0; atNum < sysCoo.length; atNum++) {
        MolAtom atom = frag.getAtom(atNum);
        sysCoo[atNum][0] = atom.getX();
        sysCoo[atNum][1] = atom.getY();
        sysCoo[atNum][2] = atom.getZ();

      }
      if (!U.isDoubleOK(sysCoo)) {
        return false;
      }
      // Each unordered atom pair is checked once because atNum2 < atNum: unbonded pairs closer
      // than 1.0 fail, and bonded pairs must lie between 0.6 and 5. Example: a bonded pair at 0.5,
      // or an unbonded pair at 0.9, makes the result false.
      for (int atNum = 1; atNum < frag.getAtomCount(); atNum++) {
        for (int atNum2 = 0; atNum2 < atNum; atNum2++) {
          double cartLen = V.vectLen(sysCoo[atNum], sysCoo[atNum2]);
          if (bt.getBondIndex(atNum, atNum2) == -1) {
            // non-bonded atoms must not be too close
            if (cartLen < 1.0) {
              return false;
            }
          }
          else {
            if (cartLen < 0.6 || cartLen > 5) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * @param includingHydrogens whether hydrogens are added before building the fragment
   * @return the cached fragment with its stereo criteria
   */
  public Fragment getSelMolFrag(boolean includingHydrogens, CleanSettings cs) {
    // Each hydrogen setting has its own cache slot, filled on the first call; later calls return
    // it without rebuilding, so the cs they pass is not used.
    if ( (includingHydrogens ? selMolFragH : selMolFragNonH) == null) {
      Fragment fragOfProtein = null;
      Molecule selMolFrag;

      debugPrintout debugO = CleanArgs.getDebug();

      // work on a copy of the selection
      selMolFrag = new Molecule();
      getSelMol().clonecopy(selMolFrag);

      if (getAtomCount() != selMolFrag.getAtomCount()) {
        throw new UnsupportedOperationException();
      }
      // Hydrogens are added to the copy made above, not to getSelMol() itself.
      if (includingHydrogens) {
        if (!selMolFrag.hydrogenize(true)) {
          throw new UnsupportedOperationException("Hydrogenize failed");
        }
      }
      SelectionMolecule[] frags = selMolFrag.findFrags();
      // The first fragment must contain every atom, so the selection has to form one connected
      // piece.
      if (frags[0].getAtomCount() != selMolFrag.getAtomCount()) {
        throw new UnsupportedOperationException();
      }
      myMolecule cleanMol = new myMolecule(frags[0], debugO, cs);

      if (debugO != null) {
        cleanMol.placeApplet("Molecule");
        debugO.incLevel("MyMole details");
        cleanMol.printout(debugO);
        debugO.decLevel();
      }

      // Stereo criteria come from the same structure together with the connection and bond tables
      // of cleanMol, and are then attached to the Fragment.
      StereoCriteriaList scList = new StereoCriteriaList(frags[0], cs,
          cleanMol.ctab, cleanMol.bat, cleanMol.bonds);

      if (debugO != null) {
        scList.printout(debugO, cleanMol);
      }

      fragOfProtein = new Fragment(cleanMol, cs);
      fragOfProtein.setStereo(scList);
      if (includingHydrogens) {
        selMolFragH = fragOfProtein;
      }
      else {
        selMolFragNonH = fragOfProtein;
      }
    }
    return includingHydrogens ? selMolFragH : selMolFragNonH;
  }

  public double[][] getSingleFragCoordinates() {
    double[][] ret = new double[getAtomCount()][3];
    Molecule molTmp;
    // A selection, when set, supplies the coordinates; otherwise mol does. Each row holds the x, y
    // and z of one atom.
    if (isSelMolPresent()) {
      SelectionMolecule molTmp1 = getSelMol();
      for (int i = 0; i < ret.length; i++) {
        ret[i][0] = molTmp1.getAtom(i).getX();
        ret[i][1] = molTmp1.getAtom(i).getY();
        ret[i][2] = molTmp1.getAtom(i).getZ();
      }
    }
    else {
      molTmp = getMol();
      for (int i = 0; i < ret.length; i++) {
        ret[i][0] = molTmp.getAtom(i).getX();
        ret[i][1] = molTmp.getAtom(i).getY();
        ret[i][2] = molTmp.getAtom(i).getZ();
      }

    }
    return ret;
  }

  public double[][] getCoordinates(int conformerIndex) {
    // Only conformer 0 exists; any other index throws.
    if (conformerIndex != 0) {
      throw new IndexOutOfBoundsException();
    }
    return getSingleFragCoordinates();
  }

  public double[][][] getCoordinates() {
    return new double[][][] {
        getSingleFragCoordinates()}
        ;
  }

  public double getEnergy(int conformerIndex) {
    throw new UnsupportedOperationException();
  }

  public double[] getEnergy() {
    throw new UnsupportedOperationException();
  }

  /**
   * No energy is held here, so callers can check this flag before calling getEnergy, which throws.
   */
  public boolean isEnergyAvailable() {
    return false;
  }

  public boolean isCoordinatesAvailable() {
    return true;
  }

  public CalculationInput getInputDescriptor() {
    return this;
  }
}
