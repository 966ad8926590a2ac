/*
 * Builds screening fingerprints for chemical structures by joining a hashed path fingerprint with
 * a block of structural-key bits, one bit for each configured key structure that the input
 * contains. Construction reads the key structures, standardizes each one, precomputes its hashed
 * fingerprints and prepares a MolSearch with the key as query. getCombinedFingerprints computes
 * the input's hashed fingerprints (or a reaction fingerprint in reaction mode) and stores them in
 * cfp and cfp_noRings. getStructuralKeys then uses those stored arrays to screen keys before
 * running substructure searches. cfp, cfp_noRings, ringInfoIncomplete and queryIsKey are
 * overwritten by every call, so results and flags for one molecule must be read before the next
 * call.
 */
package beldetia.sss.screen;

import beldetia.core.calculations.FindAllRings;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphFindAllRings;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.TableInfo;
import beldetia.jep.FingerprintGenerator;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.MolHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CombinedFingerprint implements FingerprintGenerator
{
    /**
     * Per-key data computed once in init: the standardized key molecule, its source text for
     * exact-string comparison, its [without rings, with rings] fingerprints, and a searcher whose
     * query is that key.
     */
    private static class StructuralKeyData
    {
        public StructuralKeyData(final Molecule structuralKey, final String structuralKeyString, final int[][] fingerprint, final MolSearch searcher) {
            this.structuralKey = structuralKey;
            this.structuralKeyString = structuralKeyString;
            this.fingerprint = fingerprint;
            this.searcher = searcher;
        }

        public Molecule structuralKey;
        public String structuralKeyString;
        public int[][] fingerprint;
        public MolSearch searcher;
    }

    private int numberOfInts = 0;//fp méret
    private int numberOfBits = 0;//fp bit szám
    private int numberOfKeys = 0;//structural key numberofkey
    private int[] cfp = null;//a combined fp
    private int[] cfp_noRings = null;
    /**
     * Set by every getFingerprints call, including the per-key calls in init. It is true when the
     * ring search was skipped or hit its timeout, and getStructuralKeys then compares the
     * ring-free fingerprints. The reaction path does not update it.
     */
    private boolean ringInfoIncomplete = false;
    private boolean reactionMappingIncomplete = false;
    private final List<StructuralKeyData> structKeyData = new ArrayList<StructuralKeyData>();

    /**
     * ScreenMol receives this as cFPInts*4, which convertBytesToInts turns back into cFPInts ints
     * at four bytes per int.
     */
    private int cFPInts = 0; // a combined fp-be hány int-nyit berak
    private int cFPPath = 0;
    private int cFPBits = 0;


    /**
     * Reset on each getStructuralKeys call. It becomes true when the input text equals a key's
     * text, or in query mode when the second search with options built from 5 also matches.
     */
    private boolean queryIsKey;
    private boolean smartsMode;
    private boolean reactionFP = false;

    private static final Logger logger = Logger.getLogger(CombinedFingerprint.class.getName());

    /**
     *
     * @param numberOfInts the number of ints in the bit string
     * @param config a config string, which is a list of SMARTS queries, onebyoneline
     * @param std the standardize
     */
    public CombinedFingerprint(final int numberOfInts, final String config, final Standardizer std, final int cFPInts, final int cFPPath, final int cFPBits) throws IOException
    {
        StrucFPConfig sc = new StrucFPConfig();
        // The config text is parsed into key molecules, their source strings and the SMARTS flag
        // before init reads them.
        sc.parseConfig(config);
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    public CombinedFingerprint(final int numberOfInts, final String config, final Standardizer std, final int cFPInts, final int cFPPath, final int cFPBits, final boolean reactionFP) throws IOException
    {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);
        // Reaction mode changes only how the input molecule is fingerprinted later; init still
        // computes the key fingerprints through ScreenMol.
        this.reactionFP = reactionFP;
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }

    /**
     *
     * @throws IOException When keys cannot be read from structures.
     */
    public CombinedFingerprint(final int numberOfInts, final InputStream structures, final Standardizer std,
            final int cFPInts, final int cFPPath,
            final int cFPBits, final boolean smartsMode) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        // The smartsMode flag is kept by StrucFPConfig and later compared with the caller's
        // isSmarts for the exact-text shortcut.
        sc.readMolecules(structures, smartsMode);
        init(numberOfInts, sc, std, cFPInts, cFPPath, cFPBits);
    }


    /**
     * Fills structKeyData so that list index x matches key index x, which getStructuralKeys uses
     * as the bit position.
     */
    private void init(final int numberOfInts, final StrucFPConfig sc, final Standardizer std, final int cFPInts, final int cFPPath, final int cFPBits)
    {
        this.numberOfInts = numberOfInts;
        // The bit count is the modulus in getStructuralKeys, so keys beyond the capacity wrap
        // around; with 32 bits, key 33 sets the same bit as key 1.
        numberOfBits = BinaryDataUtil.translateIntCountToBitCount(numberOfInts);

        this.cFPInts = cFPInts;
        this.cFPPath = cFPPath;
        this.cFPBits = cFPBits;

        structKeyData.clear();

        numberOfKeys = sc.getNumberOfKeys();//struktural key szam
        smartsMode = sc.getSmartsMode();
        List<Molecule> molecules = sc.getMolecules();
        List<String> molStrings = sc.getMolStrings();

        for (int keyIndex = 0; keyIndex < numberOfKeys; keyIndex += 1) //minden structkey-re ...
        {
            Molecule mol = molecules.get(keyIndex);
            String keyString = molStrings.get(keyIndex);

            // Each key is standardized before fingerprinting, so the stored fingerprint and the
            // search query describe the same form of the key.
            TableInfo.standardize(mol, std, false);
            
            // Passing true asks for ring information. The result is [without rings, with rings],
            // and the call overwrites ringInfoIncomplete.
            int[][] fingerprint = getFingerprints(mol, true);//molekula a structkey-rol: fingerprint

            // for general query: preset query in structKeyData.searcher
            MolSearch ms = new MolSearch();
            ms.setQuery(mol);
            structKeyData.add(new StructuralKeyData(mol, keyString, fingerprint, ms));//szamontartja a fp-t a molekulat, a molekula stringet, es egy MolSearch kereses
        }
    }


    /**
     * Every int is -1, meaning every bit is set, in both the ring-free and the ring row, each
     * cFPInts long.
     */
    public int[][] getBlackFingerprints()
    {
        int[][] res = new int[2][cFPInts];
        for (int i = 0; i < 2; ++i) for (int j = 0; j < cFPInts; ++j) res[i][j] = -1;
        return res;
    }

    /**
     * Calculates the screening fingerprints of the structure: [0] without, [1] with ring information.
     */
    private int[][] getFingerprints(final Molecule mol, boolean calcWithRings)
    {
        boolean calcWithRingsCorrected = calcWithRings;
        // Supergraphs never get ring information. Those with Markush query atoms get the all-ones
        // fingerprints in place of a computed one.
        if (mol instanceof Supergraph)
        {
            calcWithRingsCorrected = false;
            if (SearchUtil.hasMarkushQueryAtom(mol)) return getBlackFingerprints();
        }

        Molecule molToScreen = mol;
        // The multicenter transform runs on a clone, so the molecule passed in is left as given.
        if (MulticenterTransform.hasTransformableMulticenters(molToScreen))
        {
            molToScreen = molToScreen.cloneMolecule();
            MulticenterTransform.transformWithoutRestore(molToScreen);
        }

        final ScreenMol screen = new ScreenMol(molToScreen, cFPInts*4);

        if (calcWithRingsCorrected)
        {
            FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(molToScreen);
            allRingsSearcher.startRingSearch(14, false, 0, 50);
            int[][][] rings = allRingsSearcher.getAromaticAndAliphaticRings();
            // A timeout here marks the ring data as incomplete, which is why getStructuralKeys
            // falls back to the ring-free fingerprints.
            ringInfoIncomplete = allRingsSearcher.timeoutReached();
            screen.setRings(rings[1], rings[0]);
        }
        else ringInfoIncomplete = true;
        
        // Row [0] is without and row [1] with ring information. When rings were skipped, setRings
        // was never called before this.
        byte[][] fingerprints = screen.getFingerprints(cFPPath,cFPBits);
        int[][] result = new int[2][];
        
        result[0] = convertBytesToInts(fingerprints[0]);
        result[1] = convertBytesToInts(fingerprints[1]);
        return result;
    }

    /**
     * Packs each group of four bytes into one int and drops any trailing remainder: 10 bytes give
     * 2 ints. Null input gives null.
     */
    public static int[] convertBytesToInts(final byte[] bytes)
    {
        if (bytes == null) return null;
        int intCount = bytes.length/4;
        int[] ints = new int[intCount];
        for (int i = 0; i < intCount; ++i) ints[i] = BinaryDataUtil.getFingerprintInInt(bytes, i);
        return ints;
    }

    public boolean queryIsKey()
    {
        return queryIsKey;
    }

    /**
     * Constructs and returns int array of fingerprint only by searching for the structural keys.
     * @param mol molekula
     * @param molString a molekula stringben
     * @param isSmarts smarts mode
     * @param queryMode query mode
     * @return the structural key bits
     */
    public int[] getStructuralKeys(final Molecule mol, final String molString, final boolean isSmarts, final boolean queryMode)
    {
        queryIsKey = false;
        int[] strucFP = new int[numberOfInts];
        int[]   targetFP   = null;

        // In reaction mode, the target for screening is a chemical hash derived from cfp rather
        // than cfp itself.
        if ( reactionFP ) {
          targetFP = new int[numberOfInts];
          targetFP = ReactionFingerprint.getChemicalHashedFingerprint(cfp, (cfp.length));
        } else {
          // The target is chosen by the same ring flag as keyFP below, so both sides are compared
          // with or without ring bits together.
          targetFP = ringInfoIncomplete ? cfp_noRings : cfp;
        }

        for (int x = 0; x < numberOfKeys; x++)
        {
            int[][] keyFPs = structKeyData.get(x).fingerprint;
            // At this point the flag reflects the input molecule's fingerprinting, which ran last.
            int[] keyFP    = ringInfoIncomplete ? keyFPs[0] : keyFPs[1];

            if (logger.isLoggable(Level.FINE))
            {
                if (keyFP == null) logger.fine("keyFP is null ");
                if (targetFP == null) logger.fine("targetFP is null ");
            }

            // A null fingerprint skips screening and goes straight to the exact check. Otherwise
            // the key's bits must pass FingerprintHandler's containment test before any search
            // runs.
            if (keyFP == null || targetFP  == null ||
                FingerprintHandler.targetContainsQuery(keyFP, targetFP /* cfp or cfp_noRing */))
            {
                boolean hit = false;

                // Identical trimmed source text in the same SMARTS mode counts as a hit and marks
                // the query as a key without searching.
                if (    molString != null
                     && isSmarts == smartsMode
                     && molString.trim().equals(structKeyData.get(x).structuralKeyString.trim()) )
                {
                    hit = true;
                    queryIsKey = true;
                }
                else
                {
                    MolSearch ms = structKeyData.get(x).searcher;
                    try
                    {
                        // The searcher is shared across calls and its options are replaced below,
                        // so every option is set again on each use.
                        ms.getSearchOptions().setImplicitHMatching(queryMode ? 2 : 1);
                        if (mol.isQuery())
                        {
                            ms.getSearchOptions().setExactQueryAtomMatching(true);
                            ms.getSearchOptions().setExactBondMatching(true);
                        }
                        else
                        {
                            ms.getSearchOptions().setExactQueryAtomMatching(false);
                            ms.getSearchOptions().setExactBondMatching(false);
                        }
                        ms.setTarget(mol);

                        hit = ms.isMatching();
                        // In query mode, a hit is rechecked with options built from 5 and implicit
                        // H matching 2. Options from 2 are then installed, and the next use
                        // overwrites them again.
                        if (queryMode && hit && !queryIsKey)
                        {
                            ms.setSearchOptions(new MolSearchOptions(5));
                            ms.getSearchOptions().setImplicitHMatching(2);
                            if (ms.isMatching()) queryIsKey = true;
                            ms.setSearchOptions(new MolSearchOptions(2));
                        }
                    }
                    catch (SearchException e)
                    {
                        if (logger.isLoggable(Level.SEVERE))
                          logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }

                if (hit)
                {
                    // Example: x = 37 with 64 bits gives bitToSet 37, intToSet 1 and bitIndex 5,
                    // so strucFP[1] is ORed with 32.
                    int bitToSet = x % numberOfBits;
                    int intToSet = bitToSet / 32;
                    int bitIndex = bitToSet % 32;
                    int theInt   = strucFP[intToSet];
                    theInt = theInt | (1 <<  bitIndex);
                    strucFP[intToSet]=theInt;
                }
                
            }
        }

        return strucFP;
    }

    @Override
    public int[] getFingerprint(final Molecule mol)
    {
        return getCombinedFingerprint(mol, null, false, true, true);
    }

    public int[] getCombinedFingerprint(final MolHandler mh, final String molString, final boolean isSmarts, boolean queryMode)
    {
        return getCombinedFingerprint(mh.getMolecule(), molString, isSmarts, queryMode, true);
    }


    public int[] getCombinedFingerprint(final Molecule mol, final String molString, final boolean isSmarts, boolean queryMode, boolean withBranchCalculation)
    {
        // Returns row [1], the hashed fingerprint with ring information followed by the key bits.
        return getCombinedFingerprints(mol, molString, isSmarts, queryMode, true, withBranchCalculation)[1];
    }

    // [0]: without ring information, [1]: with ring information
    public int[][] getCombinedFingerprints(final Molecule mol, final String molString, final boolean isSmarts, final boolean queryMode, final boolean withRings, final boolean withBranchCalculation)
    {
        int[][] fingerprints = (int [][])null;

        reactionMappingIncomplete = false;

        // Polymer structures are replaced by their general representation for both hashing and key
        // searching.
        Molecule transformedMol = PolymerMatcher.getGeneralRepresentation(mol);

        if ( reactionFP ) {
            fingerprints = getReactionFingeprints(transformedMol);
        } else
          fingerprints = getFingerprints(transformedMol, withRings);//combifp a molekularol

        cfp         = fingerprints[1];
        cfp_noRings = fingerprints[0];

        // With no key ints, only the hashed fingerprints are returned and queryIsKey is cleared.
        if (numberOfInts < 1)
        {
            queryIsKey = false;
            return fingerprints;
        }

        int[] strucFP = getStructuralKeys(transformedMol, molString, isSmarts, queryMode);//strucFP a molekularol
        // Layout is the hashed ints followed by the key ints; with a 16-int hashed part and
        // numberOfInts 1, the key bits sit in index 16 of a 17-int array.
        int[] result0 = new int[cfp_noRings.length + strucFP.length];
        System.arraycopy(cfp_noRings, 0, result0, 0             , cfp_noRings.length);
        System.arraycopy(strucFP, 0, result0, cfp_noRings.length, strucFP.length);

        int[] result1 = new int[cfp.length + strucFP.length];
        System.arraycopy(cfp, 0, result1, 0             , cfp.length);
        System.arraycopy(strucFP, 0, result1, cfp.length, strucFP.length);

        int[][] result = new int[2][];
        result[0] = result0;
        result[1] = result1;
        return result;
    }             

    /**
     * Builds one reaction fingerprint of cFPInts*32 bits, using cFPBits and cFPPath, and returns
     * it as both rows, so ring and ring-free rows are identical. A generator failure is rethrown
     * unchecked.
     */
    private int[][] getReactionFingeprints(final Molecule mol) {
      ReactionFingerprint rfp     = new ReactionFingerprint();
      RFParameters        rfParam = new RFParameters();

        rfParam.setBitCount( cFPBits  );
        rfParam.setBondCount(cFPPath);
        rfParam.setLength ( cFPInts * 32  );
        rfp.setParameters(rfParam);

        try {
          rfp.generate(mol);
        } catch (MDGeneratorException e) {
          throw new UnsupportedOperationException(e);
        }

        reactionMappingIncomplete = rfp.isReactionMappingIncomplete();

        byte[] fpByte = rfp.toData();
        int[]  fp     = convertBytesToInts(fpByte);

        return new int[][] { fp, fp };
    }

    /**
     * Reflects the most recent fingerprint calculation, so it must be read before the next
     * molecule is processed.
     */
    public boolean isRingInfoIncomplete()
    {
        return ringInfoIncomplete;
    }

    /**
     * Reset at the start of getCombinedFingerprints and set only on the reaction path.
     */
    public boolean isReactionMappingIncomplete() {
        return reactionMappingIncomplete;
    }
    
    /**
     * Writes each int to standard error, testing bits from position 31 down to 0, as one line of 0
     * and 1 characters.
     */
    private static void printFP(int[] fp)
    {
        for (int x=0; x < fp.length*32; x++)
        {
            int idx = x / 32;
            int bitIdx = x % 32;
            int bit = (fp[idx] & (1 << (31-bitIdx))) > 0 ? 1 : 0;
            System.err.print(bit);
        }

        System.err.println("");
    }

    /**
     * For testing only.
     */
    public static void main(String[] args) throws Exception
    {
        String keysFile = args[0];
        String molsFile = args[1];
        CombinedFingerprint sk = new CombinedFingerprint(1, new FileInputStream(keysFile), null, 16,6,2, true);

        MolInputStream mis = new MolInputStream(new FileInputStream(molsFile));
        MolImporter molimp = new MolImporter(mis);
        Molecule mol;

        while (true)
        {
            // A fresh RgMolecule for each record keeps read from filling an object left over from
            // the previous record. The loop stops when read returns false.
            mol = new RgMolecule();
            if (molimp.read(mol))
            {
                TableInfo.standardize(mol, null, true);
                int[] fp = sk.getCombinedFingerprint(new MolHandler(mol), null, false, true);
                printFP(fp);
            }
            else break;
        }
    }
}
