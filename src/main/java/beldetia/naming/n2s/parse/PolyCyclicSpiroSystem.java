/*
 * Joins several component structures into one spiro molecule. The constructor makes this object
 * the parent of each component. createParentMolecule fuses the complete structure of every
 * component into a new molecule. It then merges pairs of atoms named by the locants, and each
 * merged pair becomes one spiro junction. Each half of a locant is turned into an atom through
 * getAtom, where the locant's parent index selects the component.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class PolyCyclicSpiroSystem extends SpiroStr{

  protected LocantList locants;
  protected ArrayList<Molecule> moleculeList = new ArrayList<Molecule>();
  
  public PolyCyclicSpiroSystem(ArrayList<Str> structures, LocantList locants) {
    this.name = "Spiro";
    this.structures = structures;
    setParent(this.structures);
    this.locants = locants;
  }

  public ArrayList<Str> getAllStructures() {
    return structures;
  }
  public LocantList getLocants() {
    return locants;
  }

  @Override
  public Molecule createParentMolecule() {
    Molecule target = Util.newMolecule();
    // The new molecule becomes this object's molecule before any atoms are merged into it.
    setMol(target);
    // The list is rebuilt on each call, so molecules from an earlier call do not pile up.
    moleculeList = new ArrayList<Molecule>();
    for (int i=0; i<structures.size(); i++){
      moleculeList.add(structures.get(i).getCompleteStructure());
    }
    for(int idx=0; idx<structures.size();idx++){
      target.fuse(moleculeList.get(idx));
    }
    // Simple locants come in pairs; the parent index of each locant picks its structure through
    // getAtom. The list needs an even count.
    if (locants.getType() == LocantList.SIMPLE_LOCANTS) {
      // For four locants, step i=0 merges the atoms of locants 0 and 1, and step i=2 merges those
      // of locants 2 and 3.
      for (int i = 0; i < locants.size(); i += 2) {
        SimpleLocant target_loc = (SimpleLocant) locants.getLocant(i);
        MolAtom target_atm = getAtom(target_loc);
        SimpleLocant prev_spiro_loc = (SimpleLocant) locants.getLocant(i + 1);
        MolAtom prev_spiro_atm = getAtom(prev_spiro_loc);
        mergeAtoms(target_atm, prev_spiro_atm);
      }
    }
    else if (locants.getType() == LocantList.COMPLEX_LOCANTS){
      // Complex locants: each entry is a complex locant. The parent index of each half picks its structure
      // through getAtom.
      for(int i = 0; i < locants.size(); i++){
        SimpleLocant target_loc = ((ComplexLocant)locants.getLocant(i)).getFirstLocant();
        SimpleLocant prev_spiro_loc = ((ComplexLocant)locants.getLocant(i)).getSecondLocant();
        MolAtom target_atm = getAtom(target_loc);
        MolAtom prev_spiro_atm = getAtom(prev_spiro_loc);
        mergeAtoms(target_atm, prev_spiro_atm);
      }
    }
    else {
      // Locant lists that are neither simple nor complex are rejected.
      throw new NameImportException("Invalid numbering: " + locants);
    }

    return target;
  }
  private void setParent(ArrayList<Str> structures){
    for(int idx = 0; idx < structures.size(); idx++)
      structures.get(idx).setParent(this);
  }
  
  public Str cloneMe() {
    return clone();
  }
  
}
