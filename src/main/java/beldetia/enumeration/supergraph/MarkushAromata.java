/*
 * Decides which rings of a generic molecule are aromatic, aliphatic or undecidable, and returns
 * the undecidable ones. aromatize first runs general aromatization on the molecule (root and every
 * R-group member for an RgMolecule), then walks the SSSR rings of the graph union. Each ring not
 * already fully aromatic is tested with Aromata.isDaylightAromatic. If that reports unknown or
 * ambiguous, a clone cut down to the ring's fragment is enumerated at its ENUMERATE-marked atoms,
 * recursively, and the verdicts of all enumerates are merged so that any disagreement yields
 * unknown. Calls on one instance share maxCount, currentCount, aromata and expansionCounter.
 */
package beldetia.enumeration.supergraph;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.Aromata;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.SearchEnumerator;
import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for handling generic molecules.
 *
 */
public class MarkushAromata {
    /**
     * Static, so all instances share one factory; it is built with the same constant that
     * isDaylightAromaticByEnumeration passes to SearchEnumerator.isEnumerable.
     */
    private static MarkushEnumeratorFactory factory =
            new MarkushEnumeratorFactory(6201);

    /**
     * Configured once in the constructor and pointed at each molecule in turn through setMol in
     * generalAromatize.
     */
    private Aromata aromata = null;

    private static final Logger logger = Logger.getLogger(MarkushAromata.class.getName());

    /** The maximal enumeration count for the aromaticity detection tests */
    public static final long MAX_ENUMERATION_COUNT = 100;

    /**
     * Aromaticity is default.
     */
    public static final int AROM_ORIG = 0;

    /**
     * Any aromaticity (even different from the original one) is OK in generic molecules.
     */
    public static final int AROM_ANY = 1;

    /**
     * Same aromaticity should be set in all enumerates.
     */
    public static final int AROM_SAME = 2;

    /**
     * The aromaticity of the enumerates comply with that of the generic.
     * For example if the generic structure is aromatic then the enumerates
     * have to be aromatic as well. However, if the generic is aliphatic
     * the enumerates might or might not be aromatic.
     */
    public static final int AROM_IMPLIES_AROM = 3;

    /**
     * The aliphatic aromaticity of the generic implies aliphatic aromaticity of the enumerates.
     */
    public static final int NONAROM_IMPLIES_NONAROM = 4;

    /**
     * Property key marking atoms that still have to be enumerated; it is passed to
     * isDaylightAromatic, read by getEnumIndexes and removed with AromUtil.unmarkAtoms/unmarkMol.
     */
    private static final String ENUMERATE = "ENUMERATE";

    /**
     * Expansion counter to track the expansion count of the supergraph
     */
    private final ExpansionCounter expansionCounter = new ExpansionCounter();

    /**
     * The limit to be used in the aromaticity detection tests.
     */
    private long maxCount = MAX_ENUMERATION_COUNT;
    /**
     * Running number of enumerates counted for the ring currently being tested; aromatize resets
     * it to 1 per ring and the recursive calls keep adding to it, so the limit applies to the
     * whole enumeration tree of that ring.
     */
    private long currentCount = 0;


    /**
     * Creates an instance with general, non-ambiguous, non-query aromatization.
     */
    public MarkushAromata() {
        // The settings below apply to every later generalAromatize call, including those on
        // enumerates.
        aromata = new Aromata();
        aromata.setAmbiguousGeneralAromatization(false);
        aromata.setQueryAromatization(false);
    }

    private void generalAromatize(Molecule mol) {
        // A GUI-contracted molecule is expanded for aromatization, and the finally block restores
        // the contraction even if aromatization throws, so the caller's display state is kept.
        boolean hascg = mol.isGUIContracted();

        if (hascg) {
            mol.setGUIContracted(false);
        }
        try {
            aromata.setMol(mol);
            aromata.generalAromatize();
        } finally {
            if (hascg) {
                mol.setGUIContracted(true);
            }
        }
    }

    /**
     * Makes a general aromatization of the given molecule. The goal of this
     * process is to mark those rings which are ambiguous.
     * @param mol the molecule to be aromatized
     * @return the ambiguous rings, each given as an array of atom indexes
     * in the graph union of mol.
     */
    public int[][] aromatize(Molecule mol) {
        // Uses the default limit of 100 enumerates per ring.
        return aromatize(mol, MAX_ENUMERATION_COUNT);
    }

    /**
     * General aromatization of generic molecules. Rings whose aromaticity
     * cannot be decided directly are checked by enumerating the structure,
     * up to the given number of enumerates.
     *
     * @param mol the molecule to be aromatized
     * @param enumerationCount the maximal enumeration count
     * @return the ambiguous rings, each given as an array of atom indexes
     * in the graph union of mol.
     */
    public int[][] aromatize(Molecule mol, long enumerationCount) {
    	// An R-group molecule is aromatized part by part: the root and each member separately,
    	// with members visited from the last index down to the first.
    	if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;

            generalAromatize(rgmol.getRoot());
            for (int i = rgmol.getRgroupCount() - 1; i >= 0; i--) {
                for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    generalAromatize(rgmol.getRgroupMember(i, j));
                }
            }
        } else {
            generalAromatize(mol);
        }

        // Stored on the instance so the recursive enumeration sees it; a value of 0 or less skips
        // enumeration entirely (see the check below).
        maxCount = enumerationCount;

        // All ring atom indexes here, including the returned ones, refer to this union graph.
        MoleculeGraph union = mol.getGraphUnion();
        ArrayList<int[]> ambiguousList = new ArrayList<int[]>();
        int atomCount = union.getAtomCount();

        int[][] SSSR = AromUtil.getSSSR(union);

        BitSet allRingBondIdxes = union.getSSSRBondSet();

        for (int i = 0; i < SSSR.length; i++) {
            int[] r = SSSR[i];

            if (logger.isLoggable(Level.FINEST)) {
                try {
                    logger.finest("Processing:\n" + MolExporter.exportToFormat(mol, "mrv"));
                } catch (IOException e) {
                    logger.finest("Error during MRV export: " + e);
                }
            }

            if (logger.isLoggable(Level.FINE)) logger.fine("Processing ring: " + StringUtil.arrayToString(r, 1, " "));

            if (isAromatic(union, r)) { // ring was already set to aromatic in the first
	                                   // generalAromatize()
                if (logger.isLoggable(Level.FINE)) logger.fine("ring is aromatic");
            } else {
                BitSet s = new BitSet(atomCount);

                for (int j = 0; j < r.length; j++) {
                    s.set(r[j]);
                }

                // The index this ring will get if it is added to ambiguousList; it is used as the
                // mark value below, so marks on the union match positions in the returned array.
                int k = ambiguousList.size();
                int[] edonation = new int[atomCount];
                // The edonation array is fresh scratch space for each ring and is not read
                // afterwards.
                int dlArom =
                        Aromata.isDaylightAromatic(s, union, allRingBondIdxes, edonation, ENUMERATE);

                if (logger.isLoggable(Level.FINE))
                    logger.fine("Aromata.isDaylightAromatic(): " + MarkushAromata.getAromString(dlArom));

                // Only unknown (-3) or ambiguous (-4) verdicts are retried by enumeration, and
                // only when the limit is positive.
                if (maxCount > 0 && (dlArom == -3 || dlArom == -4)) {
                	if (logger.isLoggable(Level.FINE)) logEnumIndexes(mol);

                    // a new molecule is built from the unknown ring and its neighbors
                    currentCount = 1;
                    // The clone is changed by buildBaseStructure, so mol stays intact. r0 is a
                    // copy because buildBaseStructure rewrites it into the clone's numbering,
                    // while r must keep the union indexes for marking and setAromatic below.
                    Molecule m = mol.cloneMolecule();
                    int[] r0 = new int[r.length];
                    System.arraycopy(r, 0, r0, 0, r.length);
                    // Returns the indexes of the clone's ENUMERATE-marked atoms, with their marks
                    // removed.
                    int[] atomIndexesToEnumerate = buildBaseStructure(m, union, r0); // r new indexes

                    // No atoms to enumerate means the ring's verdict cannot be refined by
                    // enumeration.
                    if (atomIndexesToEnumerate.length > 0) {
                        AromUtil.markAtoms(m, r0);
                        dlArom = isDaylightAromaticByEnumeration(atomIndexesToEnumerate, m);

                        if (logger.isLoggable(Level.FINE))
                            logger.fine("isDaylightAromaticByEnumeration(): " + MarkushAromata.getAromString(dlArom));
                    } else {
                        // A ring sharing no atom with another SSSR ring is settled as aliphatic
                        // instead of staying unknown.
                        if (!isOverlappingRing(r, SSSR)) {
                            dlArom = -1;
                            logger.fine("Isolated ring considered aliphatic.");
                        } else {
                            AromUtil.markAtoms(m, r0);
                            dlArom = -3;
                            logger.fine("Unknown.");
                        }
                    }
                }

                // Setting the ring's bonds to type 4 in the union makes isAromatic true for these
                // bonds when later SSSR rings are checked.
                if (dlArom == -2) {
                    AromUtil.unmarkMol(union, ENUMERATE);
                    setAromatic(union, r);

                    logger.fine("Aromatic.");
                } else if (dlArom == -4 || dlArom == -3) {
                    AromUtil.unmarkMol(union, ENUMERATE);
                    // Marks the ring's atoms with its position k in the returned array.
                    AromUtil.markAtoms(union, r, k);
                    ambiguousList.add(r);

                    logger.fine("Unknown.");
                } else {
                    AromUtil.unmarkMol(union, ENUMERATE);
                }
            }
        }

        AromUtil.unmarkMol(union);

        int[][] ambiguous = new int[ambiguousList.size()][];
        ambiguousList.toArray(ambiguous);

        if (mol instanceof RgMolecule) {
            AromUtil.markAmbigAromPathsInRgroupMembers((RgMolecule) mol);
        }
        return ambiguous;
    }

    /**
     * Returns -2, -1 or -3 for the marked ring by enumerating mol at indexes. Enumerates that
     * still carry ENUMERATE atoms are collected and handled by recursive calls after the loop, so
     * one ring may be tested across several levels of enumeration.
     */
    private int isDaylightAromaticByEnumeration(int[] indexes, Molecule mol) {
    	if (logger.isLoggable(Level.FINEST)) {
            Molecule m = (mol instanceof RgMolecule) ? ((RgMolecule) mol).getRoot() : mol;

            try {
                logger.finest("Processing:\n" + MolExporter.exportToFormat(m, "mrv"));
            } catch (IOException e) {
                logger.finest("Error during MRV export: " + e);
            }
        }

        // The counter must be set before countExpansions, which counts the enumerates of mol at
        // these indexes.
        expansionCounter.setMolecule(mol, indexes);
        currentCount -= 1; // the current enumeration itself is not included in the
	                       // enumeration counting

        try {
            long count = expansionCounter.countExpansions();

            // A count of 1 from a molecule that SearchEnumerator does not accept is turned into a
            // SupergraphException, so it ends as unknown through the catch below.
            if (count == 1 && !SearchEnumerator.isEnumerable(mol, indexes, 6201)) {
                throw new SupergraphException("Molecule is not enumerable.");
            }
            currentCount += count;
        } catch (ExpansionException e) {
            logger.fine("Catching ExpansionException, returning DL_UNKNOWN");
            logger.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", e);
            return -3;
        } catch (SupergraphException e) {
            logger.fine("Catching SupergraphException, returning DL_UNKNOWN");
            logger.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", e);
            return -3;
        } catch (ExpansionCounter.ArithmeticOverflowException e) {
	    logger.fine("Catching ExpansionCounter.ArithmeticOverflowException, returning DL_UNKNOWN");
	    logger.throwing("MarkushAromata", "isDaylightAromaticByEnumeration", e);
	    return -3;
            }

        // Example: at the top level currentCount goes from 1 to 0 and then to 12 for 12
        // expansions; a nested call with 5 expansions makes it 12 - 1 + 5 = 16. The result becomes
        // unknown once the total exceeds maxCount.
        if (currentCount > maxCount) {
            return -3;
        }

        // 0 means no verdict yet; updateAromaticity replaces it with the first enumerate's
        // verdict.
        int result = 0;
        ArrayList<int[]> indexList = new ArrayList<int[]>();
        ArrayList<Molecule> molList = new ArrayList<Molecule>();
        MolEnumerator enumerator = factory.createEnumerator(mol, indexes);

        // Each enumerate is aromatized and then either decided here, or deferred to molList if
        // ENUMERATE atoms remain.
        while (enumerator.hasMoreElements()) {
            Molecule eMol = enumerator.nextElement();

            if (logger.isLoggable(Level.FINEST)) {
                Molecule m = (eMol instanceof RgMolecule) ? ((RgMolecule) eMol).getRoot() : eMol;

                try {
                    logger.finest("Enumerate before arom:\n" + MolExporter.exportToFormat(m, "mrv"));
                } catch (IOException e) {
                    logger.finest("Error during MRV export: " + e);
                }
            }

            generalAromatize(eMol);

            if (logger.isLoggable(Level.FINEST)) {
                Molecule m = (eMol instanceof RgMolecule) ? ((RgMolecule) eMol).getRoot() : eMol;

                try {
                    logger.finest("Enumerate after arom:\n" + MolExporter.exportToFormat(m, "mrv"));
                } catch (IOException e) {
                    logger.finest("Error during MRV export: " + e);
                }
            }

            // The ring atoms carry the marks set on the clone, so the same ring can be found in
            // each enumerate under its new indexes.
            int[] eRing = AromUtil.getMarkedRing(eMol);
            int aromaticityOfEnumerate;

            // An enumerate whose ring is already aromatic after aromatization is decided here;
            // continue skips the deferral check, so it is not enumerated further.
            if (isAromatic(eMol, eRing)) {
                aromaticityOfEnumerate = -2;
                logger.finer("Ring in enumerate: aromatic.");
                result = updateAromaticity(result, aromaticityOfEnumerate);

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Result: " + getAromString(result));
                }

                if (result == -3) {
                    logger.finer("Returning: unknown.");
                    return -3;
                }

                continue;
            }

            int atomCount = eMol.getAtomCount();
            int[][] SSSR = eMol.getSSSR();
            BitSet allRingBondIdxes = eMol.getSSSRBondSet();

            BitSet s = new BitSet(atomCount);

            for (int j = 0; j < eRing.length; j++) {
                s.set(eRing[j]);
			}

            int[] edonation = new int[atomCount];
            // Daylight test on the enumerate's own SSSR data, run only when the ring is not
            // already aromatic.
            aromaticityOfEnumerate =
                    Aromata.isDaylightAromatic(s, eMol, allRingBondIdxes, edonation, ENUMERATE);

            if (logger.isLoggable(Level.FINER)) logger.finer("Ring in enumerate: " + getAromString(aromaticityOfEnumerate));

            int[] eIndexes;

            // Remaining ENUMERATE atoms make the verdict just computed provisional: it is
            // discarded, the marks are removed and the enumerate is queued for a deeper
            // enumeration.
            if ((eIndexes = getEnumIndexes(eMol)).length > 0) {
                AromUtil.unmarkAtoms(eMol, eIndexes, ENUMERATE);
                molList.add(eMol);
                indexList.add(eIndexes);

                logger.finer("Enumerate further: " + eMol);

                continue;
            }

            if (aromaticityOfEnumerate == -3) { // this cannot go in the isOverlapping part
            	if (!isOverlappingRing(eRing, SSSR)) {
            		aromaticityOfEnumerate = -1;
            	}
            }

            // Any disagreement with earlier enumerates, or an unknown verdict, ends the whole test
            // at once.
            result = updateAromaticity(result, aromaticityOfEnumerate);

            if (logger.isLoggable(Level.FINER)) logger.finer("Result: " + getAromString(result));

            if (result == -3) {
                logger.finer("Returning: unknown.");

                return -3;
            }
        }

        // Deferred enumerates are handled in reverse order of collection. Each recursive call adds
        // to the shared currentCount, so nested enumeration also counts toward maxCount.
        for (int i = molList.size() - 1; i >= 0; i--) {
            Molecule eMol = molList.get(i);
            int[] eIndexes = indexList.get(i);

            logger.finer("Calling isDaylightAromaticByEnumeration() for " + eMol);

            int dlArom = isDaylightAromaticByEnumeration(eIndexes, eMol);

            if (logger.isLoggable(Level.FINER)) {
                logger.finer("isDaylightAromaticByEnumeration() RESULT for " + eMol + ": " + getAromString(dlArom));
            }

            result = updateAromaticity(result, dlArom);

            if (logger.isLoggable(Level.FINER)) logger.finer("Result: " + getAromString(result));

            if (result == -3) {
                logger.finer("Returning unknown.");

                return -3;
            }
        }

        if (logger.isLoggable(Level.FINER)) logger.finer("Returning: " + getAromString(result));

        return result;
    }

    // returns true if an atom of the ring occurs in more than one SSSR ring
    private static boolean isOverlappingRing(int[] eRing, int[][] SSSR) {
        // When eRing is itself one of the SSSR rings, as in aromatize, each atom's first hit is
        // its own ring, so a second hit means the ring shares that atom with another ring.
        // Example: an atom found in rings 0 and 2 returns true.
        for (int ringAtom : eRing) {
            boolean alreadyFound = false;
            for (int[] otherRing : SSSR) {
                if (ArrayTools.foundInArray(otherRing, ringAtom)) {
                    if (alreadyFound) {
                        return true;
                    } else {
                        alreadyFound = true;
                    }
                }
            }
        }
        return false;
    }

    private static int updateAromaticity(int result, int dlArom) {
        // Merges per-enumerate verdicts. Example: 0 with -2 gives -2; -2 with -2 stays -2; -2 with
        // -1 gives -3; any -3 or -4 input gives -3.
        if (dlArom == -3 || dlArom == -4) {
            return -3;
        } else {
            if (result == 0) {
                return dlArom;
            } else if (result != dlArom) {
                return -3;
            }
            return result;
        }
    }

    private int[] buildBaseStructure(Molecule mol, MoleculeGraph union, int[] r) {
        // With a single fragment of this kind, the clone keeps its whole structure and r itself is
        // returned as the index array.
        if (union.getFragCount(2) == 1) {
        	return r;
        }

        SelectionMolecule structure = new SelectionMolecule();
        Molecule root;

        // Collects the fragment containing the ring's first atom into structure.
        union.findFrag(r[0], 2, structure);

        for (int i = 0; i < r.length; i++) {
        	// Rewrites r in place into fragment-local indexes, so the caller's r0 follows the new
        	// numbering.
        	r[i] = structure.indexOf(union.getAtom(r[i]));
        }

        structure = (SelectionMolecule) structure.clone();

        // For an R-group molecule only the root is replaced with the fragment; other molecules are
        // cleared and refilled with it.
        if (mol instanceof RgMolecule) {
            root = new Molecule();
            root.fuse(structure);
            ((RgMolecule) mol).setRoot(root);
        } else {
            mol.clear();
            mol.fuse(structure);
        }

        AromUtil.unmarkMol(mol);

        int[] indexes = getEnumIndexes(mol);
        // Removes the ENUMERATE marks from the atoms whose indexes are returned.
        AromUtil.unmarkAtoms(mol, indexes, ENUMERATE);

        return indexes;
    }

    private static int[] getEnumIndexes(Molecule mol) {
        // Collects the indexes of ENUMERATE-marked atoms in ascending order; the result is empty
        // if none are marked.
        int count = mol.getAtomCount();
        MolAtom a;
        IntVector v = new IntVector(count);

        for (int i = 0; i < count; i++) {
            a = mol.getAtom(i);

            if (AromUtil.isMarkedAtom(a, ENUMERATE)) {
                v.addElement(i);
            }
        }

        return v.toArray();
    }

    private static boolean isAromatic(MoleculeGraph union, int[] r) {
        // j trails i, starting at the last atom, so the first bond checked is the closing one.
        // Example: for ring [3, 7, 9] the bonds 9-3, 3-7 and 7-9 must all have type 4.
        int j = r.length - 1;

        for (int i = 0; i < r.length; i++) {
            MolBond bond = union.getAtom(r[j]).getBondTo(union.getAtom(r[i]));

            if (bond.getType() != 4) {
                return false;
            }

            j = i;
        }

        return true;
    }

    private static void setAromatic(MoleculeGraph union, int[] r) {
        // Walks the same consecutive atom pairs as isAromatic, including the closing bond, and
        // gives each bond type 4.
        int j = r.length - 1;

        for (int i = 0; i < r.length; i++) {
            MolBond bond = union.getAtom(r[j]).getBondTo(union.getAtom(r[i]));

            bond.setType(4);
            j = i;
        }
    }

    public static final void setAllRingAtomIdxes(BitSet AAidxes, int[][] sssr) {
        // Sets the bit of every atom in any ring; bits already set in AAidxes are kept.
        int sssrL = sssr.length;

        for (int i = 0; i < sssrL; i++) {
            int[] r = sssr[i];
            int rl = r.length;

            for (int j = 0; j < rl; j++) {
                int idx = r[j];
                AAidxes.set(idx);
            }
        }
    }

    private static String getAromString(int dlArom) {
        // Labels for the verdict codes used throughout this class; any other value yields null.
        switch (dlArom) {
        case -2:
            return "Aromatic";
        case -1:
            return "Aliphatic";
        case -3:
            return "Unknown";
        case -4:
            return "Ambiguous";
        case 0:
            return "Initial";
        default:
            return null;
        }
    }

    private static void logEnumIndexes(Molecule mol) {
        // Called only at FINE level. It tests for the presence of the ENUMERATE key and logs
        // 1-based atom numbers.
        StringBuilder b = new StringBuilder();

        int count = mol.getAtomCount();

        for (int i = 0; i < count; i++) {
            if (mol.getAtom(i).containsPropertyKey(ENUMERATE)) {
                b.append(" " + (i + 1));
            }
        }

        logger.fine("Enum indexes: " + b.toString());
    }
}
