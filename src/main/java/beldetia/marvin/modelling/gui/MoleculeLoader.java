/*
 * Streams molecules one at a time from a list of file names, opening each with a MolImporter only
 * when the one before it is used up, and can also read whole files in one call. hasNext reads one
 * molecule ahead into currentMolecule and sets giveNext, and next hands that molecule out and
 * clears both, so each molecule is returned once. Files that fail to open are removed from the
 * list, and in cyclic mode the index wraps to the first file after the last. A static helper
 * compares two molecules by atom count and by the arrays getGrinv fills.
 */
package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class MoleculeLoader
    implements Iterator<Molecule> {
  //to store && to avoid double loading
  Molecule currentMolecule = null;
  //index of the current file to load
  int currentFileIndex = -1;
  MolImporter mi = null;
  private boolean standardize = false;
  //should switch back to 1st structure after the last one
  private boolean cyclicMode = false;
  private boolean giveNext = false;
  /**
   * These buffers are shared by every sameMolecules call and are reallocated only when the atom
   * count changes.
   */
  private static int[] grInv = null;
  private static int[] tmpGrInv = null;

  private Vector<String> fileNames = new Vector<String> ();

  public MoleculeLoader(MViewPlayer player, String fileName1) {
    if (fileName1 != null) {
      fileNames.addElement(fileName1);
    }
  }

  public MoleculeLoader(String fileName1) {
    if (fileName1 != null) {
      fileNames.addElement(fileName1);
    }
  }

  public MoleculeLoader(MViewPlayer player, String[] fileNameArray1) {
    if (fileNameArray1 != null) {
      for (int i = 0; i < fileNameArray1.length; i++) {
        fileNames.addElement(fileNameArray1[i]);
      }
    }
  }

  public MoleculeLoader(String[] fileNameArray1) {
    if (fileNameArray1 != null) {
      for (int i = 0; i < fileNameArray1.length; i++) {
        fileNames.addElement(fileNameArray1[i]);
      }
    }
  }

  public boolean hasNext() {
    if (fileNames.size() == 0) {
      return false;
    }
    // It moves on to another file only when nothing is waiting; a non-null read here means the
    // open file still has molecules. Example with two files: index -1 becomes 0 and opens the
    // first; once that is empty, index 1 opens the second; once that is empty, index 1 equals
    // size-1 and the answer is false outside cyclic mode.
    if (! giveNext && getCurrentMolecule() == null) { //probably not loaded
      if (currentFileIndex >= fileNames.size() - 1 && ! isCyclicMode()) { //no more files
        return false;
      }
      currentFileIndex++;
      // The modulo wraps back to 0 past the last file, which is reached only in cyclic mode.
      currentFileIndex %= fileNames.size();
      boolean ret = true;
      // open the next readable file, dropping the ones that fail
      do {
        try {
          if (mi != null) {
            mi.close();
          }
          // The name "-" reads from standard input.
          if (fileNames.elementAt(currentFileIndex).equals("-")) {
            mi = new MolImporter(System.in);
          }
          else {
            mi = new MolImporter(fileNames.elementAt(currentFileIndex));
          }
          ret = true;
        }
        catch (IOException e) {
          System.err.println("MolImporter: " + e.getMessage());
          // A file that cannot be opened is dropped for good, so the following file slides into
          // the same index and the loop retries there.
          fileNames.removeElementAt(currentFileIndex);
          ret = false;
          if (currentFileIndex >= fileNames.size() && ! isCyclicMode()) { //no more files
            currentFileIndex = fileNames.size() - 1;
            mi = null;
            return false;
          }
          // Clamps the index after the removal; if the list becomes empty it ends at -1 and the
          // loop stops.
          currentFileIndex = Math.min(fileNames.size() - 1, currentFileIndex);
        }
      }
      while (! ret && currentFileIndex > -1);
      // Reads the first molecule of the newly opened file; an empty file is passed over to the
      // files after it, up to the last one.
      giveNext = getCurrentMolecule() != null;
      return giveNext || (currentFileIndex < fileNames.size() - 1 && hasNext());
    }
    return true;
  }

  public void add(String fileName) {
    fileNames.addElement(fileName);
  }

  public Molecule next() {
    // Calls hasNext only when nothing is waiting, then clears the cache so the following hasNext
    // reads a fresh molecule; returns null once the files are exhausted.
    if (giveNext || hasNext()) {
      Molecule ret = currentMolecule;
      currentMolecule = null;
      giveNext = false;
      return ret;
    }
    return null;
  }

  public void remove() {
  }

  public Molecule[] loadMolecules(String[] names) {
    return loadMolecules(names, false);
  }

  /**
   * Reads every molecule of each named file in order; an IOException prints its message and ends
   * the loop unless ignoreErrors is set, and molecules already read are kept. Returns null when
   * nothing was read.
   */
  public Molecule[] loadMolecules(String[] names, boolean ignoreErrors) {
    if (names == null) {
      return null;
    }

    Vector vMolTmp = new Vector();
    for (int i = 0; i < names.length; i++) {
      try {
        Molecule mol = null;
        MolImporter mi = new MolImporter(names[i]);
        try {
          do {
            mol = mi.read();
            if (mol != null) {
              vMolTmp.addElement(mol);
            }
          }
          while (mol != null);
        }
        finally {
          // The finally closes the importer even when a read throws.
          mi.close();
        }
      }
      catch (IOException ex) {
        System.err.println("" + ex.getMessage());
        if (! ignoreErrors) {
          break;
        }
      }
    }
    if (vMolTmp.size() == 0) {
      return null;
    }
    Molecule[] molArray = new Molecule[vMolTmp.size()];
    vMolTmp.toArray(molArray);
    return molArray;
  }

  /**
   * Reads lazily and caches the result, so repeated calls return the same molecule until next()
   * clears it; a read error is printed and yields null, as at end of input.
   */
  private Molecule getCurrentMolecule() {
    if (currentMolecule != null) {
      return currentMolecule;
    }
    if (mi == null) {
      return null;
    }
    try {
      currentMolecule = mi.read();
      if (currentMolecule != null) {
        if (standardize) {
        // standardization is not applied
        }
      }
    }
    catch (IOException e) {
      System.err.println("MolImporter read: " + e.getMessage());
      return null;
    }

    return currentMolecule;
  }

  public boolean isStandardize() {
    return standardize;
  }

  public void setStandardize(boolean standardize) {
    this.standardize = standardize;
  }

  public boolean isCyclicMode() {
    return cyclicMode;
  }

  public void setCyclicMode(boolean cyclicMode) {
    this.cyclicMode = cyclicMode;
  }

  /**
   * The same reference, including two nulls, counts as equal; otherwise the atom counts must match
   * and the two getGrinv arrays must agree element by element.
   */
  public static boolean sameMolecules(Molecule mol1, Molecule mol2) {
    if (mol1 == mol2) {
      return true;
    }
    if (mol1 == null || mol2 == null) {
      return false;
    }
    if (mol1.getAtomCount() != mol2.getAtomCount()) {
      return false;
    }
    if (grInv == null || grInv.length != mol1.getAtomCount()) {
      grInv = new int[mol1.getAtomCount()];
    }
    mol1.getGrinv(grInv);
    if (tmpGrInv == null || tmpGrInv.length != grInv.length) {
      tmpGrInv = new int[grInv.length];
    }
    mol2.getGrinv(tmpGrInv);
    for (int i = 0; i < tmpGrInv.length; i++) {
      if (grInv[i] != tmpGrInv[i]) {
        return false;
      }
    }
    return true;
  }
}
