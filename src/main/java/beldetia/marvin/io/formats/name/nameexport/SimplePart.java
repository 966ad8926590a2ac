/*
 * Base class for naming a single part. The main constructor first records saturation and then the
 * per-atom chirality, charge suffixes and isotopes in the part's Modifiers. getName then takes the
 * candidate numberings from the subclass's recognize. It passes them through the missing-numbering
 * hooks, the heteroatom ranking and the modifier ranking, and picks one numbering. From that it
 * builds the skeleton name, adds prefixes and suffixes and applies the amino-acid ending rules.
 * Substituent parts hang off the Modifiers, and removeSubstituents and getRealParent walk them
 * recursively.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Responsible for naming simple parts.
*/
abstract class SimplePart extends Part {

    /**
     * Initialised before the constructor body runs, so analyseSaturation and analyseAtoms can
     * already write into it.
     */
    Modifiers modifiers = new Modifiers(this);
    int[] atomIndexMap;
    boolean notComplex = false;

    SimplePart(Molecule component, int[] atomIndexMap) {
        super(component);
        this.atomIndexMap = atomIndexMap;
        // Both calls can be overridden, so an override runs before the subclass's own field
        // initialisers. The radical constructor performs neither analysis and leaves atomIndexMap
        // null.
        analyseSaturation();
        analyseAtoms();
    }

    SimplePart(Molecule component) {
        this(component, null);
    }

    SimplePart(MolAtom radical) {
        super(radical);
    }
    
    /**
    * This method examines the current molecule and
    * collects all numbering schemes with minimal
    * locant set according to chemical name rules.
    */
    abstract int[][][] recognize();
    
    /**
     * A hook that returns the numberings unchanged. Subclasses may add numberings for atoms the
     * recognizer left out.
     */
    int[][][] addMissingNumbering(int[][][] partialNumberings,
            IntVector neverNumbered, boolean openFusion) {
        return partialNumberings;
    }
    
    int[][][] addMissingNumbering(int[][][] partialNumberings, Modifiers modifiers) {
        return partialNumberings;
    }
    
    /**
     * The primesOnly flag is dropped here, and the call goes to the four-argument form.
     */
    String nameDescriptor(
            int[] atomIndexes, int[] locants, boolean skipTypeCode,
            boolean useIndicatedHydrogen, boolean primesOnly) {
        return nameDescriptor(atomIndexes, locants, 
                skipTypeCode, useIndicatedHydrogen);
    }
    
    abstract String nameDescriptor(
            int[] atomIndexes, int[] locants, 
            boolean skipTypeCode, boolean useIndicatedHydrogen);
            
    void namePrefix(int[] atomIndexes, int[] locants, boolean skipTypeCode,
            boolean useIndicatedHydrogen, boolean primesOnly, StringBuffer buf) {
    }

    boolean hasRetainedName() {
        return false;
    }
    
    boolean hasSaturatedBase() {
        return true;
    }
    
    /*
    * Whether any atom of the part still carries a non-isotope hydrogen.
    */
    boolean hasSubstituablePosition() {
        for (int i = getAtomCount(); --i >= 0;) {
            MolAtom a = getAtom(i);
            // When the first suffix group consumes a carbon, the atom at its first locant is
            // replaced by the first atom of the group's query before the hydrogen count is
            // checked.
            if (modifiers.suffixGroups != null && 
                    i == modifiers.suffixLocants[0] &&
                    modifiers.suffixGroups.get(0).group != null &&
                    modifiers.suffixGroups.get(0).group.eatCarbon) {
                a = modifiers.suffixGroups.get(0).group.query.getAtom(0);
            }
            if (Chem.getNonIsotopeHCount(SubmoleculeBuilder.originalAtom(a)) > 0) {
                return true;
            }
        }
        return false;
    }
    
    boolean ignoreHeteroAtoms() {
        return false;
    }

    /*
     * Whether this part prints the positions of its heteroatoms itself.
     */
    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        return false;
    }
    
    /**
     * Each numbering is an int[2][] with atom indexes in [0] and locants in [1]. The result of the
     * first hook is ranked by heteroatom positions, using the radical atom when there is one. It
     * then goes through the modifiers hook, and through modifier ranking only when addModifiers is
     * set.
     */
    int[][][] bestNumberings(int[][][] partialNumberings, boolean addModifiers) {
        partialNumberings = addMissingNumbering(partialNumberings, null, false);
        partialNumberings = addMissingNumbering(HeteroAnalyser.bestHeteroResults(
                originalMolecule, hasRadical() ? radical : null, 
                partialNumberings), modifiers);
        if (addModifiers) {
            partialNumberings = modifiers.bestNumberings(partialNumberings);
        }
        return partialNumberings;
    }

    int[][][] bestNumberings(boolean addModifiers) {
        return bestNumberings(recognize(), addModifiers);
    }

    String getName() {
        int[] atomIndexes = null;
        int[] locants = null;
        
        // 1. Get all tied numberings of the part.
        int[][][] numberings = bestNumberings(recognize(), true);
        // We choose one random numbering among the best.
        if (numberings.length != 0) {
            // If there are no numberings, atomIndexes and locants stay null, and the later
            // printing calls receive null.
            int[][] r = numberings[Util.randomInt(numberings.length)];
            atomIndexes = r[0];
            locants = r[1];
        }
        
        // 2. Write out the name of the part's cyclic skeleton.
        boolean hasHeteroAtoms = HeteroAnalyser.hasHeteroAtoms(originalMolecule);
        HeteroAnalyser heteroAnalyser = new HeteroAnalyser(this);
        
        String name = heteroAnalyser.print(atomIndexes, locants);
        
        if (!heteroAnalyser.completeName) {
            // hasSaturatedBase is passed as skipTypeCode, and indicated hydrogen is never
            // requested here.
            name += nameDescriptor(atomIndexes, locants, hasSaturatedBase(), false);
        }
        
        // 3. Write out substituents and ending if there are any.
        if (!modifiers.isEmpty() || isAminoAcid()) {
            StringBuffer sb = new StringBuffer(name.length() + 20);
            // A true return means the prefix buffer already holds the whole name, so the skeleton
            // name is discarded.
            if (modifiers.printPrefix(locants,
                    null, sb)) {
                return sb.toString();
            }
            if (!modifiers.hasNoBonds() && name.endsWith("ane")) {
                // When bonds are recorded, the "ane" ending is removed, so "hexane" becomes "hex"
                // and the printed suffix completes the name.
                name = name.substring(0, name.length() - 3);
            }
            if (isAminoAcid()) {
                String ending = modifiers.getEnding();
                // Endings are compared by reference with the literals. An "ol" ending is dropped,
                // and an "amine" ending gives isoasparagine, isoglutamine or "amide". An "yl"
                // ending or none swaps the name for the acyl name built from atom 0 and root.
                if (ending == "ol") {
                    modifiers.setEnding(null);
                } else if (ending == "amine") {
                    if (name.equals("aspartic acid")) {
                        name = "isoasparagine";
                        modifiers.setEnding(null);
                    } else if (name.equals("glutamic acid")) {
                        name = "isoglutamine";
                        modifiers.setEnding(null);
                    } else {
                        modifiers.setEnding("amide");
                    }
                } else if (ending == "yl" || ending == null) {
                    name = AminoAcid.acylName(originalMolecule.getAtom(0), root);
                    modifiers.setEnding(null);
                }
            }
            // A dash separates prefix and name when the name starts with a non-letter, as in
            // "2-…", or has a dash as its second character, as in "N-…".
            if (sb.length() > 0 &&
                name.charAt(0) != '-' &&
                (!Character.isLetter(name.charAt(0)) ||
                 name.charAt(1) == '-')) {            
                Util.appendDash(sb);
            }
            sb.append(name);
            modifiers.printSuffix(locants, null, 
                    false,
                    hasHeteroAtoms, sb);
            name = sb.toString();
            return modifiers.getFullName(name);
        }
        
        return name;
    }
    
    boolean complex() {
        if (notComplex) {
            return false;
        }
        // An amino acid with at most one substituent is not complex. Otherwise a non-null
        // substituent list makes the part complex, even if that list is empty.
        if (isAminoAcid() && modifiers.getNumberOfSubstituents() <= 1) {
            return false;
        }
        return modifiers.substituents != null;
    }
    
    void addSubstituent(Part p, int attachmentPoint) {
        modifiers.addSubstituent(attachmentPoint, p);
    }
    
    void removeSubstituents(ArrayList substituents) {
        if (modifiers == null || modifiers.substituents == null) {
            return;
        }
        for (Iterator it = modifiers.substituents.iterator(); it.hasNext();) {
            Substituent s = (Substituent)it.next();
            // A substituent is removed if either it or its part is in the list. Only the
            // substituents that are kept are searched recursively.
            if (substituents.contains(s) || substituents.contains(s.part)) {
                it.remove();
                continue;
            }
            s.part.removeSubstituents(substituents);
        }
    }

    Part getRealParent(MolAtom atom) {
        if (modifiers.substituents != null) {
            for (Iterator it = modifiers.substituents.iterator(); it.hasNext();) {
                Substituent s = (Substituent)it.next();
                // The search is depth-first through substituents, and the first non-null result
                // wins. The part's own answer is used only as a fallback.
                Part realParent = s.part.getRealParent(atom);
                if (realParent != null) {
                    return realParent;
                }
            }
        }
        return super.getRealParent(atom);
    }
    
    void analyseSaturation() {
        SaturationAnalyser.analyse(this, modifiers);
    }
    
    void analyseAtoms() {
        analyseAtoms(originalMolecule, modifiers);
    }
    
    static void analyseAtoms(Molecule component, Modifiers modifiers) {
        for (int i = component.getAtomCount(); --i >= 0;) {
            MolAtom atom = SubmoleculeBuilder.originalAtom(
                    component.getAtom(i));
            int chirality = Chem.getChirality(atom);
            if (chirality != 0) {
                modifiers.addChiralAtom(i, chirality);
            }
            int charge = atom.getCharge();
            String suffix = Chem.suffix(atom,
                    component.getAtom(i), false, false);
            // A doubly charged atom with the combined suffix gets one "ium" and one "ylium". Any
            // other suffix is added once per unit of charge, so a charge of -2 adds it twice and a
            // charge of 0 adds nothing.
            if (suffix == "ium+ylium" && charge == 2) {
                modifiers.addCumulativeSuffix(i, "ium");
                modifiers.addCumulativeSuffix(i, "ylium");
            } else if (suffix != null) {
                charge = Math.abs(charge);
                while (--charge >= 0) {
                    modifiers.addCumulativeSuffix(i, suffix);
                }
            }
            int massno = atom.getMassno();
            if (massno != 0) {
                modifiers.addIsotope(i, massno);
            }
        }
    }
    
    int getParentRootBondStereo() {
        // Returns 0 unless the parent describes the root bond.
        return modifiers.rootBondDescribedInParent ? 
                modifiers.rootBondStereo : 0;
    }
     
    Modifiers getModifiers() {
        return modifiers;
    }

    void setRadical(MolAtom a, int extraRadicalCount) {
        // The extra count is added to the atom's own radical count. A total of zero leaves radical
        // and the ending untouched.
        int radicalCount = Chem.radicalCount(a, true) + extraRadicalCount;
        if (radicalCount == 0) {
            return;
        }
        this.radical = a;
        String suffix = Chem.ylSuffix(radicalCount);
        int index = originalMolecule.indexOf(a);
        modifiers.setEnding(index, suffix);
    }
}
