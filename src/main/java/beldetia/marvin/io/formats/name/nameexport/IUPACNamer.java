package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * Generates the systematic name of a structure. The {@link TopologyAnalyser} divides it into
 * parts (ring systems, chains, characteristic groups) and chooses the parent of each fragment;
 * each part names itself with its substituents ({@link SimplePart}, {@link Modifiers}).
 * Structures the namer does not cover fail with {@link UnsupportedError}.
 */
public class IUPACNamer {

    /** A structure that can not be named. */
    public static class Error extends RuntimeException {
        public Error(String message) {
            super(message);
        }
    }

    /** A situation the namer does not expect: a fault of the namer. */
    public static class Failure extends Error {
        public Failure(String message) {
            super(message);
        }
    }

    /** A structure outside what the namer covers. */
    public static class UnsupportedError extends Error {
        public UnsupportedError(String message) {
            super(message);
        }
    }

    /** The structure has no traditional name. */
    public static class NoCommonName extends Error {
        public NoCommonName() {
            super("No common name");
        }
    }

    private IUPACNamer() {
    }

    /**
     * Generates the name of a molecule: with the traditional or common name options the name the
     * dictionary of trivial names holds for the structure, else (or if it holds none and only
     * traditional names are asked) the systematic name, replaced by its retained or traditional
     * form where one is known.
     * @param mol the molecule
     * @param timeout time limit in milliseconds, or a value below 1 for none
     * @param checkLicense true to refuse without the "Structure to Name Plugin" licence
     * @param licenseEnvironment the environment the licence may be granted to
     * @return the name
     * @throws Error if the structure can not be named
     */
    public static String generateName(Molecule mol, int timeout, boolean checkLicense,
                                      String licenseEnvironment) {
        if (checkLicense) {
            LicenseHandler.getInstance().checkLicense("Structure to Name Plugin", licenseEnvironment);
        }
        // With common, a missing dictionary entry ends in NoCommonName. With traditionalNames
        // alone, the method falls through to the systematic name.
        if (Options.common || Options.traditionalNames) {
            try {
                return TraditionalDictionaryFromStructure.getTraditionalName(mol);
            } catch (NoCommonName e) {
                if (Options.common) {
                    throw e;
                }
            }
        }
        final Molecule prepared = Canonicalizer.prepareForS2N(mol);
        String name;
        if (timeout > 0) {
            try {
                name = (String) TimeLimitedTask.run(new TimeLimitedTask.Function() {
                    public Object run() {
                        return name(prepared);
                    }
                }, timeout);
            } catch (TimeoutException e) {
                // A timeout is reported as an unsupported structure, so callers that catch Error
                // also see it.
                throw new UnsupportedError("naming timed out");
            }
        } else {
            name = name(prepared);
        }
        return RetainedFullName.get(name);
    }

    /**
     * Names a prepared structure: each fragment by its parent, cations before anions.
     */
    private static synchronized String name(Molecule mol) {
        Part[] parts = analyse(mol);
        ArrayList<String> cations = new ArrayList<String>();
        ArrayList<String> others = new ArrayList<String>();
        boolean ionic = false;
        for (Part p : parts) {
            String n = p.getRewrittenName();
            int charge = charge(p);
            // A single charged fragment makes the whole name ionic, with its words separated by
            // spaces.
            ionic |= charge != 0;
            (charge > 0 ? cations : others).add(n);
        }
        cations.addAll(others);
        // identical ions once, with a multiplying prefix: "calcium diacetate"
        ArrayList<String> names = new ArrayList<String>();
        // Only adjacent equal names are merged, after the cations were moved to the front. In an
        // ionic name a run of n equal names gets Chem.greek(n) in front, as in "calcium
        // diacetate".
        for (int i = 0; i < cations.size();) {
            int j = i;
            while (j < cations.size() && cations.get(j).equals(cations.get(i))) {
                j++;
            }
            names.add(ionic ? Chem.greek(j - i) + cations.get(i) : cations.get(i));
            // A neutral mixture keeps every fragment, duplicates included, joined with ';': two
            // ethanol fragments give "ethanol;ethanol".
            if (!ionic) {
                j = i + 1;
            }
            i = j;
        }
        return Util.join(names, ionic ? ' ' : ';');
    }

    /** the charge of a fragment: the sum of the charges of its atoms */
    private static int charge(Part p) {
        Molecule m = SubmoleculeBuilder.globalMolecule;
        // The walk starts at the first atom of the part's own molecule, mapped back to the
        // analysed molecule, or else at its root. It is breadth-first over the whole connected
        // fragment, so atoms outside the part count too.
        beldetia.struc.MolAtom start = p.originalMolecule != null && p.originalMolecule.getAtomCount() > 0
                ? SubmoleculeBuilder.originalAtom(p.originalMolecule.getAtom(0)) : p.root;
        // A part whose start atom is not in the analysed molecule counts as neutral and is listed
        // after the cations.
        int s = start == null ? -1 : m.indexOf(start);
        if (s < 0) {
            return 0;
        }
        boolean[] seen = new boolean[m.getAtomCount()];
        java.util.ArrayDeque<beldetia.struc.MolAtom> queue = new java.util.ArrayDeque<beldetia.struc.MolAtom>();
        queue.add(m.getAtom(s));
        seen[s] = true;
        int charge = 0;
        while (!queue.isEmpty()) {
            beldetia.struc.MolAtom a = queue.poll();
            charge += a.getCharge();
            for (int i = 0; i < a.getBondCount(); i++) {
                int l = m.indexOf(a.getLigand(i));
                // Ligands outside the analysed molecule (index -1) are skipped; seen stops each
                // atom being counted twice through ring bonds.
                if (l >= 0 && !seen[l]) {
                    seen[l] = true;
                    queue.add(m.getAtom(l));
                }
            }
        }
        return charge;
    }

    /** divides the structure into its parts, one parent for each fragment */
    private static Part[] analyse(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.aromatize();
        // This check runs on the aromatized clone, so an empty structure fails before the analyser
        // runs.
        if (m.getAtomCount() == 0) {
            throw new UnsupportedError("empty structure");
        }
        Util.resetRandom();
        // This must be set before TopologyAnalyser runs, and it stays set afterwards for charge
        // and numbering.
        SubmoleculeBuilder.globalMolecule = m;
        return new TopologyAnalyser(m).analyse();
    }

    /**
     * @return the locant of each atom of the molecule in the parent of its name (packed as
     *         {@link Util#locant(int, int, int, int)} where they have letters or primes), 0 for
     *         the atoms outside the parent
     */
    static synchronized int[] numbering(Molecule mol) {
        Part[] parts = analyse(mol);
        int[] numbering = new int[mol.getAtomCount()];
        Molecule m = SubmoleculeBuilder.globalMolecule;
        for (Part p : parts) {
            if (!(p instanceof SimplePart)) {
                continue;
            }
            SimplePart sp = (SimplePart) p;
            int[][][] best = sp.bestNumberings(true);
            if (best.length == 0) {
                continue;
            }
            // Of tied best numberings, the first is used.
            int[] locants = best[0][1];
            for (int i = 0; i < locants.length && i < sp.getAtomCount(); i++) {
                // g is an index in the analysed clone, but it indexes a result sized by mol; the
                // bound check skips any index past the end. When two parts number the same atom,
                // the later part wins.
                int g = m.indexOf(SubmoleculeBuilder.originalAtom(sp.getAtom(i)));
                if (g >= 0 && g < numbering.length) {
                    numbering[g] = locants[i];
                }
            }
        }
        return numbering;
    }
}
