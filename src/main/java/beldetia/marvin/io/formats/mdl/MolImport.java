/*
 * Parses molfile, SDfile, RDfile and reaction records from a MolInputStream into Molecule objects,
 * one record per readMol call. initMolImport consumes an optional RDfile header. readMol then
 * picks a reader from the record's first line and fills the molecule in one of two ways: through
 * readHeader, readCtab and the V2 atom, bond, atom-list and properties blocks, or by delegating to
 * MolImportX. After reading, it rescales coordinates, contracts and re-expands S-groups, and turns
 * special data S-groups into page, bond and multicenter settings. All readers share one cursor,
 * currentLine plus currentColumn, which readLine, atoiV2, atofV2 and readString advance;
 * fixed-column fields must therefore be read in order, or the column must be set explicitly.
 * Per-record state such as the S-group arrays and the header's generator field steers later steps
 * like scaling and attachment-point conversion.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MolImport extends MolImportModule implements StereoConstants {

    /**
     * Maps the three-letter subtype codes of "M  SST" lines to subtype numbers; readSubtype
     * returns null for any other code, and the properties reader turns that null into a
     * MolFormatException.
     */
    private static final Map<String, Integer> SGROUP_SUBTYPES;
    /**
     * Values of xyzScaleMode: 0 means no scale option was given, XYZSCALE_SET means a fixed factor
     * taken from a "b<number>" option, and XYZSCALE_AVERAGE means the factor is derived from the
     * molecule's measured bond length ("bA").
     */
    private static final int XYZSCALE_SET = 1;
    private static final int XYZSCALE_AVERAGE = 2;
    /**
     * Lookup from the 7-bit atom code of compressed atom lines to the atomic number stored in the
     * molecule; it is the identity except for the entries overwritten in the static block.
     */
    private static final int[] OLD_ATNO_MAP;
    /**
     * Bit flags that are ORed into a format index, so FORMATS[flags] gives the format name; any
     * combination of the three bits stays below FORMATS.length, which is 8.
     */
    static final int FMT_COMPRESSED = 1;
    static final int FMT_SDF = 2;
    static final int FMT_V3 = 4;
    /**
     * With this option setOptions computes 1.54 / 1.54 = 1.0, so coordinates keep their stored
     * size.
     */
    static final String NOSCALEOPT = "b1.54";
    static final String[] FORMATS = new String[8];

    private int xyzScaleMode = 0;

    /**
     * Shared read cursor: currentLine is the line last returned by readLine (null at end of
     * input), and currentColumn is the next character to parse in it.
     */
    String currentLine;
    int currentColumn;
    /**
     * First ten characters of the second header line, trimmed and reset to "" per record;
     * importOldAPOFormat, getVersionNumber, rescaleIfRequired and calcScale all decide from it.
     */
    String generatorProgram;
    /**
     * Set per atom or bond line from the line's length; while true, atoiV2 decodes 6-bit
     * characters instead of decimal text.
     */
    private boolean isCompressed;
    /**
     * Factor applied by rescaleIfRequired; it is set by a "b<number>" option or recomputed from
     * the average bond length.
     */
    private double xyzScale;
    MolInputStream molInputStream;
    /**
     * Indexed by zero-based S-group number from "M  STY". sgroupBonds and sgroupConnections run
     * parallel to it and hold the bonds of "M  SBL" and "M  CRS" lines until both halves of a
     * crossing-bond pair are known.
     */
    private Sgroup[] sgroups = null;
    private ArrayList[] sgroupBonds = null;
    private ArrayList[] sgroupConnections = null;
    private int sgroupCount;
    /**
     * Set to 2 or 3 by readPropertiesBlockV2; readCtab uses it to choose the V3 continuation, and
     * readMol uses it to choose how attachment points are handled.
     */
    int molfileVersion;
    private boolean skipMMRV = false;
    private boolean expandAllSgroups = false;
    private boolean ungroupAllSgroups = false;
    private boolean noMMoleculeProps = false;
    private boolean readAtomValues = true;
    /**
     * S-groups named on "M  SDS EXP" lines; readMol leaves them out of both the contract and
     * expand passes so they keep the state they were read in.
     */
    Set<Sgroup> expandedSgroups = null;
    /**
     * S-groups flagged with bracket type 1 on "M  SBT" lines; their brackets are switched to round
     * ones after the contract pass.
     */
    ArrayList<Sgroup> roundedBrackets = null;
    /**
     * True when the last data line was "M  SED"; the next "M  SCD"/"M  SED" line then starts a new
     * data line instead of extending the last one.
     */
    private boolean isLastSED = false;
    /**
     * Set when the molecule's previous format names rdf/csrdf; it makes readMol accept RDfile
     * record lines and makes getFormat report rdf names.
     */
    boolean inputIsRDF = false;
    
    private boolean inputIsRgfV2 = false;
    /**
     * Holds FMT_SDF when the molecule was previously read as SDF, so readCtab and readMol0 keep
     * that flag in the format they set.
     */
    private int origInputFormatFlags = 0;

    static {
        SGROUP_SUBTYPES = new HashMap<String, Integer>();
        SGROUP_SUBTYPES.put("ALT", new Integer(1));
        SGROUP_SUBTYPES.put("RAN", new Integer(2));
        SGROUP_SUBTYPES.put("BLO", new Integer(3));

        // Fills FORMATS for each flag combination. Index 2 gives "sdf", index 5 (compressed, V3)
        // gives "csmol:V3", and index 7 gives "cssdf:V3".
        for (int i = 0; i < FORMATS.length; i++) {
            StringBuffer sb = new StringBuffer((i & FMT_COMPRESSED) != 0 ? "cs" : "");
            sb.append((i & FMT_SDF) != 0 ? "sdf" : "mol");
            if ((i & FMT_V3) != 0) {
                sb.append(":V3");
            }
            FORMATS[i] = sb.toString();
        }

        // Has 128 entries so that any code masked with 0x7f indexes it without bounds checks.
        OLD_ATNO_MAP = new int[128];
        for (int i = 0; i < OLD_ATNO_MAP.length; i++) {
            OLD_ATNO_MAP[i] = i;
        }
        OLD_ATNO_MAP[110] = 128;
        OLD_ATNO_MAP[111] = 130;
        OLD_ATNO_MAP[112] = 131;
        OLD_ATNO_MAP[113] = 132;
        OLD_ATNO_MAP[114] = 133;
        OLD_ATNO_MAP[115] = 134;
        OLD_ATNO_MAP[116] = 135;
        OLD_ATNO_MAP[117] = 136;
        OLD_ATNO_MAP[118] = 137;
    }

    /**
     * Scans the option string one character at a time. It recognises the tokens "nomolp",
     * "skipMMRV", "skipAtomValue", "b<number>", "bA", "Xsg" and "Usg". Characters other than X, U
     * and the start of a known token are skipped, while an X or U not followed by "sg" throws
     * IllegalArgumentException. The flags reset at the top are the ones a fresh option string may
     * switch on.
     */
    @Override
    public void setOptions(String optionString) {
        skipMMRV = false;
        expandAllSgroups = false;
        ungroupAllSgroups = false;
        noMMoleculeProps = false;
        expandedSgroups = null;
        inputIsRDF = false;

        if (optionString != null) {
            for (int i = 0; i < optionString.length(); ++i) {
                char c = optionString.charAt(i);
                // After a token matches, i is moved past it and the loop's ++i also skips the next
                // character, so tokens are expected to be separated by one character such as a
                // space or comma.
                if (optionString.length() >= i + "nomolp".length()
                        && optionString.substring(i, i + "nomolp".length()).equals("nomolp")) {
                    noMMoleculeProps = true;
                    i += "nomolp".length();
                }
                else if (optionString.length() >= i + "skipMMRV".length()
                        && optionString.substring(i, i + "skipMMRV".length()).equals("skipMMRV")) {
                    skipMMRV = true;
                    i += "skipMMRV".length();
                }
                else if (optionString.length() >= i + "skipAtomValue".length()
                        && optionString.substring(i, i + "skipAtomValue".length()).equals("skipAtomValue")) {
                    readAtomValues = false;
                    i += "skipAtomValue".length();
                }
                else if (c != 'X' && c != 'U') {
                    if (c == 'b') {
                        int j;
                        // Collects the number after 'b': digits and dots, or a single 'A' directly
                        // after the 'b'. Example: "b2.0,X" yields s = "2.0" and stops at the
                        // comma.
                        for (j = i + 1; j < optionString.length(); ++j) {
                            char ch = optionString.charAt(j);
                            if (j == i + 1 && ch == 'A') {
                                ++j;
                                break;
                            }
                            if ((ch < '0' || ch > '9') && ch != '.') {
                                break;
                            }
                        }

                        String s = optionString.substring(i + 1, j);

                        try {
                            if (s.equals("A")) {
                                xyzScaleMode = XYZSCALE_AVERAGE;
                            }
                            else {
                                final double d = Double.valueOf(s);
                                // The stored factor is 1.54 divided by the given length, so "b2.0"
                                // gives 0.77 and "b0" is treated as 1.0. An unparsable or empty
                                // value throws NumberFormatException, which is ignored and leaves
                                // the mode unchanged.
                                xyzScale = d == 0.0 ? 1.0 : 1.54 / d;
                                xyzScaleMode = XYZSCALE_SET;
                            }
                        }
                        catch (NumberFormatException ex) {
                            // noop
                        }
                        i = j;
                    }
                }
                else if (i + 2 < optionString.length()
                        && optionString.substring(i + 1, i + 3).equals("sg")) {
                    if (c == 'X') {
                        expandAllSgroups = true;
                    }
                    else {
                        ungroupAllSgroups = true;
                    }
                    i += 2;
                }
                else {
                    throw new IllegalArgumentException("Unknown import option(s) " + optionString.substring(i));
                }
            }
        }
    }

    /**
     * Binds the stream and checks the first line for an RDfile header. "$RDFILE 1" must be
     * followed by a "$DATM" line, and both lines are consumed. Any other first line is pushed back
     * so readMol sees it again, while an empty stream returns without reading anything.
     */
    @Override
    public void initMolImport(MolInputStream input) throws MolFormatException, IOException {
        setMolInputStream(input);
        String str = input.readLine();
        if (str == null) {
            return;
        }
        if (str.startsWith("$RDFILE ")) {
            str = str.substring(8);
            if (!str.startsWith("1")) {
                throw new MolFormatException("Only version 1 RDfiles can be imported");
            }
            str = input.readLine();
            if (str == null) {
                throw new MolFormatException("Missing \"$DATM\" line in RDfile");
            }
            if (!str.startsWith("$DATM")) {
                throw new MolFormatException("Bad RDfile line, \"$DATM\" expected");
            }
        }
        else {
            input.putBackLine();
        }
    }

    void setMolInputStream(MolInputStream sp) {
        this.molInputStream = sp;
    }

    /**
     * Reads one record and returns false at end of input. The first line chooses the path: RDfile
     * "$MFMT"/"$RFMT" wrappers, RDfile registration lines, "$RXN" reactions (V2000 or V3000),
     * "$MDL" blocks, an SDF data line with no structure, or a plain molfile. Every path except the
     * data line puts the line back so the chosen reader starts on it. On success the molecule is
     * post-processed; attachment-point conversion at the end runs whether or not reading
     * succeeded.
     */
    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        MolInputStream sp = molInputStream;
        String str = sp.readLine();
        if (str == null) {
            return false;
        }

        generatorProgram = "";
        inputIsRgfV2 = false;

        // The previous format of the passed molecule carries context between records: an sdf name
        // keeps the SDF flag in origInputFormatFlags, and an rdf name keeps inputIsRDF on even if
        // setOptions was not called again.
        String oldformat = m.getInputFormat();
        this.origInputFormatFlags = 0;
        if (oldformat != null) {
            if (oldformat.equals("sdf") || oldformat.equals("cssdf")
                    || oldformat.endsWith(":sdf") || oldformat.endsWith(":cssdf")) {
                origInputFormatFlags |= FMT_SDF;
            }
            if (oldformat.equals("rdf") || oldformat.equals("csrdf")
                    || oldformat.endsWith(":rdf") || oldformat.endsWith(":csrdf")) {
                inputIsRDF = true;
            }            
        }
        boolean ok;
        boolean rdo = false;
        if (inputIsRDF && (str.startsWith("$MFMT") || str.startsWith("$RFMT"))) {
            // A registration tag on the wrapper line becomes the "$REGNO" property. For "$MFMT
            // $RIREG 42", reg is "$RIREG 42", so the property is "RI" + "42" = "RI42".
            if (str.contains("$RIREG") || str.contains("$REREG")) {
                String reg = str.contains("$RIREG") ? str.substring(str.indexOf("$RIREG")) : str.substring(str.indexOf("$REREG"));
                m.setProperty("$REGNO", reg.substring(1, 3) + reg.substring(6).trim());
            }
            // Peeks at the next line to pick the inner reader and then pushes it back, so that
            // reader starts on it.
            str = sp.readLine();
            sp.putBackLine();
            if (str.startsWith("$RXN")) {
                if (str.startsWith("$RXN V3000")) {
                    ok = readRxnV3(m) != -1;
                }
                else {
                    ok = readRxnV2(m) != -1;
                }
            }
            else if (str.startsWith("$MDL ")) {
                ok = this.readRgfV2(m, false);
            }
            else {
                ok = readMol0(m, false);
            }
            String format = m.getInputFormat();
            m.setInputFormat(format != null && format.startsWith("cs") ? "csrdf" : "rdf");
            rdo = true;
        }
        else if (inputIsRDF && (str.startsWith("$MIREG") || str.startsWith("$MEREG") || str.startsWith("$RIREG") || str.startsWith("$REREG"))) {
            this.readLine();
            m.clearForImport("rdf");
            m.setProperty("$REGNO", str.substring(1, 3) + str.substring(6).trim());
            ok = true;
            String format = m.getInputFormat();
            m.setInputFormat(format != null && format.startsWith("cs") ? "csrdf" : "rdf");
            rdo = true;
        }
        else if (str.startsWith("$RXN")) {
            sp.putBackLine();
            if (str.startsWith("$RXN V3000")) {
                ok = readRxnV3(m) != -1;
            }
            else {
                ok = readRxnV2(m) != -1;
            }
            rdo = true;
        }
        else if (str.startsWith("$MDL ")) {
            sp.putBackLine();
            ok = this.readRgfV2(m, true);
        }
        else if (str.startsWith(">  <")) {
            inputIsRDF = false;
            m.clear();
            m.setInputFormat("sdf");
            currentLine = str;
            ok = tryReadingSDF(m, 2);
        }
        else {
            sp.putBackLine();
            ok = readMol0(m, true);
        }
        if (ok) {
            // initDim runs before rescaling because rescaleIfRequired checks getDim() == 2. If
            // rescaling finds only zero-length bonds, it zeroes the coordinates and sets dim 0, so
            // initDim runs again to recompute the container's dimension.
            initDim(m);
            if (!rescaleIfRequired(m)) {
                initDim(m);
            }
            if (m.getSgroupCount() != 0) {
                int flags = 0;
                // Flag value 4 is used unless "Xsg" or "Usg" was given; the expand pass below adds
                // 2 under the same condition.
                if (!this.expandAllSgroups && !this.ungroupAllSgroups) {
                    flags |= 4;
                }
                Sgroup[] sgroups = m.getSortedSgroups();
                // Contracts expandable S-groups from the end of the sorted list toward the start,
                // skipping those listed by "M  SDS EXP".
                for (int n = sgroups.length - 1; n >= 0; --n) {
                    Sgroup g = sgroups[n];
                    if (g instanceof Expandable) {
                        Expandable e = (Expandable) g;
                        if (this.expandedSgroups == null || !this.expandedSgroups.contains(e)) {
                            e.contract(flags);
                        }
                    }
                }
                // Bracket shapes are changed only after contraction, on every bracket of each
                // group collected from "M  SBT".
                if (this.roundedBrackets != null) {
                    for (int n = 0; n < this.roundedBrackets.size(); ++n) {
                        ArrayList bracketList = this.roundedBrackets.get(n).getBrackets();
                        for (int i = 0; i < bracketList.size(); ++i) {
                            ((MBracket) bracketList.get(i)).setType(MBracket.T_ROUND);
                        }
                    }
                }
                flags = 0;
                if (!(this.expandAllSgroups || this.ungroupAllSgroups)) {
                    flags |= 4 | 2;
                }
                // Expands the same groups front to back. The sorted list is fetched again after
                // each expand because expanding can change the molecule's S-groups; later indices
                // therefore refer to the refreshed array.
                for (int n = 0; n < sgroups.length; ++n) {
                    Sgroup g = sgroups[n];
                    if (g instanceof Expandable) {
                        Expandable e = (Expandable) g;
                        if (this.expandedSgroups == null || !this.expandedSgroups.contains(e)) {
                            e.expand(flags);
                            sgroups = m.getSortedSgroups();
                        }
                    }
                }
                if (this.ungroupAllSgroups) {
                    m.ungroupSgroups();
                }
            }
            if (rdo) {
                this.reCalcRxn(m);
            }
            setReactionArrow(m);
            // An empty molecule that still has a registration number, as produced by the
            // registration-line branch, is handed to MolImportUtil.fixBeilsteinRDF.
            if (m.isEmpty() && m.getProperty("$REGNO") != null) {
                fixBeilsteinRDF(m);
            }
            convertSpecialDataSgroup(m);
            m.revalidateCoordDependentProps();
        }
        // Older files keep S-group-style attachment data that is converted here. That covers files
        // judged old by importOldAPOFormat, and V3 files whose Mrv generator version is below 541.
        // Other V2 files get their attachment points computed with the scale calcScale returns.
        if (this.importOldAPOFormat() || (this.molfileVersion == 3 && this.getVersionNumber() < 541)) {
            MolImportUtil.convertSgroupLikeRgroupAttachments(m);
        }
        else if (this.molfileVersion != 3) {
            MolImportUtil.calcAttachmentPoints(m, this.calcScale(m));
        }
        return ok;
    }

    /**
     * Turns an "M  APO" value into R-group attachment points on the atom and places each one with
     * CleanUtil.setBestLigandPosition. A value of 1 or 2 adds that point, and 3 adds both. The
     * return value counts the points added (0 for any other value) and is summed into the count
     * that readCtab passes to endReuse.
     */
    private int convertAttachmentPointInformation(MolAtom atom, int apo) {
        double scale = 1.54 / this.calcScale(atom.getParent());
        int result = 0;
        if (apo == 1) {
            CleanUtil.setBestLigandPosition(atom, atom.addRgroupAttachmentPoint(1, 1), scale);
            result = 1;
        }
        if (apo == 2) {
            CleanUtil.setBestLigandPosition(atom, atom.addRgroupAttachmentPoint(2, 1), scale);
            result = 1;
        }
        if (apo == 3) {
            CleanUtil.setBestLigandPosition(atom, atom.addRgroupAttachmentPoint(1, 1), scale);
            CleanUtil.setBestLigandPosition(atom, atom.addRgroupAttachmentPoint(2, 1), scale);
            result = 2;
        }
        return result;
    }

    /**
     * Walks up while m is the root of an RgMolecule, so the new MDocument wraps the outermost such
     * container rather than the root itself.
     */
    private MDocument addDocument(MoleculeGraph m) {
        MDocument doc = null;
        MoleculeGraph parent = m.getParent();
        if (parent instanceof RgMolecule && ((RgMolecule) parent).getRoot() == m) {
            doc = this.addDocument(parent);
        }
        else {
            doc = new MDocument(m);
        }
        return doc;
    }

    /**
     * Shared helper for page-setting data groups. It makes sure the molecule has a document,
     * removes the data S-group at index i (so the caller must decrement its loop index), and
     * parses the value. On unparsable data it returns 0 without enabling page settings, and the
     * caller still applies that 0.
     */
    private int parseIntData(String data, Molecule m, String fieldName, int i) {
        int result = 0;
        MDocument doc = m.getDocument();
        if (doc == null) {
            doc = this.addDocument(m);
        }
        m.ungroupSgroup(i);
        try {
            result = Integer.parseInt(data);
        } catch (NumberFormatException ex) {
            return result;
        }
        doc.getPageSettings().setEnabled(true);
        return result;
    }

    /**
     * Double counterpart of parseIntData, with the same side effects: it creates the document if
     * needed, removes S-group i, and returns 0 and leaves page settings disabled when parsing
     * fails.
     */
    private double parseDoubleData(String data, Molecule m, String fieldName, int i) {
        double result = 0;
        MDocument doc = m.getDocument();
        if (doc == null) {
            doc = this.addDocument(m);
        }
        m.ungroupSgroup(i);
        try {
            result = Double.parseDouble(data);
        } catch (NumberFormatException ex) {
            return result;
        }
        doc.getPageSettings().setEnabled(true);
        return result;
    }

    /**
     * Converts special data S-groups (implicit H count, page settings,
     * multicenter, coordinate bond, charge location) based on the field name.
     */
    private void convertSpecialDataSgroup(Molecule m) {
        if (m instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) m;
            convertSpecialDataSgroup(rgm.getRoot());
            for (int i = 0; i < rgm.getRgroupCount(); ++i) {
                for (int j = 0; j < rgm.getRgroupMemberCount(i); ++j) {
                    convertSpecialDataSgroup(rgm.getRgroupMember(i, j));
                }
            }
        }
        else if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            for (int i = 0; i < rxn.getReactantCount(); ++i) {
                convertSpecialDataSgroup(rxn.getReactant(i));
            }
            for (int i = 0; i < rxn.getAgentCount(); ++i) {
                convertSpecialDataSgroup(rxn.getAgent(i));
            }
            for (int i = 0; i < rxn.getProductCount(); ++i) {
                convertSpecialDataSgroup(rxn.getProduct(i));
            }
        }
        else {
            // Each recognised data group is removed from the molecule, so i is decremented to
            // revisit the slot now holding the next group. Groups whose data is null, or whose
            // implicit-H count does not parse, are left in place.
            for (int i = 0; i < m.getSgroupCount(); ++i) {
                Sgroup s = m.getSgroup(i);
                if (s instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) s;
                    String data = dsg.getData();
                    // Data such as "IMPL_H3" sets the total hydrogen count. The implicit part
                    // becomes h minus explicit hydrogens, so an atom with one explicit H gets
                    // implicit count 2.
                    if ("MRV_IMPLICIT_H".equalsIgnoreCase(dsg.getFieldName())
                            && data != null && data.length() > 6 && "IMPL_H".equalsIgnoreCase(data.substring(0, 6))) {
                        String hs = dsg.getData().substring(6);
                        int h;
                        try {
                            h = Integer.parseInt(hs);
                        }
                        catch (NumberFormatException ex) {
                            continue;
                        }
                        for (int j = 0; j < dsg.getAtomCount(); ++j) {
                            MolAtom a = dsg.getAtom(j);
                            a.setImplicitHcount(h - a.getExplicitHcount());
                        }
                        m.ungroupSgroup(i);
                        --i;
                    }
                    else if ("MRV_PAGE_WIDTH".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final double width = this.parseDoubleData(data, m, "MRV_PAGE_WIDTH", i);
                            m.getDocument().getPageSettings().setWidth(width);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_HEIGHT".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final double height = this.parseDoubleData(data, m, "MRV_PAGE_HEIGHT", i);
                            m.getDocument().getPageSettings().setHeight(height);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_COLUMN_COUNT".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final int columnCount = this.parseIntData(data, m, "MRV_PAGE_COLUMN_COUNT", i);
                            m.getDocument().getPageSettings().setColumnCount(columnCount);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_ROW_COUNT".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final int rowCount = this.parseIntData(data, m, "MRV_PAGE_ROW_COUNT", i);
                            m.getDocument().getPageSettings().setRowCount(rowCount);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_SELECTED".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final int selected = this.parseIntData(data, m, "MRV_PAGE_SELECTED", i);
                            m.getDocument().getPageSettings().setSelectedPage(selected);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_LEFT_MARGIN".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final double margin = this.parseDoubleData(data, m, "MRV_PAGE_LEFT_MARGIN", i);
                            m.getDocument().getPageSettings().setLeftMargin(margin);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_RIGHT_MARGIN".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final double margin = this.parseDoubleData(data, m, "MRV_PAGE_RIGHT_MARGIN", i);
                            m.getDocument().getPageSettings().setRightMargin(margin);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_TOP_MARGIN".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final double margin = this.parseDoubleData(data, m, "MRV_PAGE_TOP_MARVIN", i);
                            m.getDocument().getPageSettings().setTopMargin(margin);
                            --i;
                        }
                    }
                    else if ("MRV_PAGE_BOTTOM_MARGIN".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            final double margin = this.parseDoubleData(data, m, "MRV_PAGE_BOTTOM_MARGIN", i);
                            m.getDocument().getPageSettings().setBottomMargin(margin);
                            --i;
                        }
                    }
                    else if ("MRV_MULTICENTER_ATOM_INDEX".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            this.convertFromDataToMulticenter(dsg, m);
                            --i;
                        }
                    }
                    else if ("MRV_COORDINATE_BOND_TYPE".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            this.convertFromDataToCoordinateBond(dsg, m);
                            --i;
                        }
                    }
                    else if ("MRV_CHARGE_ON_GROUP".equalsIgnoreCase(dsg.getFieldName())) {
                        if (data != null) {
                            this.convertFromDataToChargeLocation(dsg, m);
                            --i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces a data group with a MulticenterSgroup over the same atoms, under the same parent
     * S-group. The data is a one-based atom index, for example "5", which turns atom 4 into the
     * multicenter atom and makes it the group's central atom. Data that is missing, unparsable or
     * not positive leaves the group without a central atom.
     */
    private void convertFromDataToMulticenter(DataSgroup s, Molecule m) {
        String index = s.getData();
        MulticenterSgroup mulsg = new MulticenterSgroup(m);
        for (int i = 0; i < s.getAtomCount(); i++) {
            m.setSgroupParent(s.getAtom(i), mulsg, true);
        }
        if (s.getParentSgroup() != null) {
            s.getParentSgroup().addChildSgroup(mulsg);
        }
        int atomIndex = -1;
        try {
            atomIndex = Integer.parseInt(index);
        }
        catch (NumberFormatException e) {
        }
        if (atomIndex > 0) {
            m.getAtom(atomIndex - 1).setAtno(MolAtom.MULTICENTER);
            mulsg.setCentralAtom(m.getAtom(atomIndex - 1));
        }
        m.ungroupSgroup(s);
    }

    /**
     * The data holds a one-based bond index despite the variable name. "3" sets bond 2 to a
     * coordinate bond, and non-positive or unparsable data changes no bond. The data group is
     * removed either way.
     */
    private void convertFromDataToCoordinateBond(DataSgroup s, Molecule m) {
        String index = s.getData();
        int atomIndex = -1;
        try {
            atomIndex = Integer.parseInt(index);
        }
        catch (NumberFormatException e) {
        }
        if (atomIndex > 0) {
            m.getBond(atomIndex - 1).setType(MolBond.COORDINATE);
        }
        m.ungroupSgroup(s);
    }

    /**
     * Sets charge location 2 on the parent S-group whatever the data says, so the data group must
     * have a parent; the data group itself is then removed.
     */
    private void convertFromDataToChargeLocation(DataSgroup s, Molecule m) {
        String data = s.getData();
        int i = 0;
        try {
            i = Integer.parseInt(data);
        } catch (NumberFormatException ex) {
        }
        s.getParentSgroup().setChargeLocation(2);
        m.ungroupSgroup(s);
    }

    /**
     * Reaction streams ("rxn", "csrxn") get an RgMolecule whose root is a RxnMolecule, while every
     * other format gets a plain RgMolecule; readMol later fills whichever object is passed to it.
     */
    @Override
    public Molecule createMol() {
        String fmt = molInputStream.getFormat();
        if (fmt.equals("rxn") || fmt.equals("csrxn")) {
            RgMolecule dm = new RgMolecule();
            dm.setRoot(new RxnMolecule());
            return dm;
        }
        else {
            return new RgMolecule();
        }
    }

    protected int getMolfileVersion() {
        return this.molfileVersion;
    }

    /**
     * Reads one plain connection table. readHeader returns null at end of input, and readCtab
     * returns -1 when the counts line is missing; both make this return false. Number parse errors
     * from the fixed-column readers are rethrown as MolFormatException. For V3 tables, trailing
     * R-group blocks are read and the end marker is checked before the format name is set. The
     * valence check runs only after the whole table is read.
     */
    private boolean readMol0(Molecule m, boolean isSdf) throws MolFormatException, IOException {
        String fmt = m.getInputFormat();
        Object[] oarr = readHeader();
        if (oarr == null) {
            return false;
        }
        try {
            fmt = m.getInputFormat();
            final int n = readCtab(m, oarr, null, null, null);
            if (n < 0) {
                return false;
            }
            // keep the format flags of the original input (e.g. the SDF flag)
            int flags = n | this.origInputFormatFlags;
            if ((flags & FMT_V3) != 0) {
                // readRgroupBlockV3 must advance currentLine past each block, or this loop would
                // not end.
                while (currentLine.startsWith("BEGIN RGROUP ")) {
                    readRgroupBlockV3((RgMolecule) m);
                }
                checkEnd();
            }
            m.setInputFormat(getFormat(flags));
            if (isSdf) {
                tryReadingSDF(m, flags);
            }
        } catch (NumberFormatException ioe) {
            throw new MolFormatException("Neither in MDL mol nor in SDfile format.", ioe);
        }
        m.valenceCheck();
        return true;
    }

    private void setReactionArrow(Molecule m) {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null) {
            rxn.setReactionArrow();
        }
    }

    /**
     * Reads the three header lines into slots of the returned array: 0 is the name, 1 the
     * dimension as an Integer, 2 the comment, and 3 the energy as a Double or null. Returns null
     * if any of the three lines is missing.
     */
    Object[] readHeader() throws IOException {
        String str;
        int dim = -1;
        Object[] oarr = new Object[5];
        for (int index = 0; index < 3; ++index) {
            str = molInputStream.readLine();
            if (str == null) {
                return null;
            }
            if (index == 0 || index == 2) {
                oarr[index] = str;
            }
            else if (index == 1) {
                generatorProgram = str.length() > 10 ? str.substring(0, 10).trim() : str.trim();
                if (str.length() >= 22) {
                    // Columns 20 and 21 carry the dimension, such as "2D" or "3D"; a digit above 3
                    // gives -1. readCtab turns any negative value into dimension 0.
                    if (str.charAt(21) == 'D') {
                        dim = str.charAt(20) - '0';
                        if (dim > 3) {
                            dim = -1;
                        }
                    }
                    // The energy is taken from columns 34 to 45; an empty field, an unparsable one
                    // or exactly 0.0 leaves slot 3 null, so no "Energy" property is set.
                    if (str.length() > 34) {
                        str = str.substring(34, Math.min(46, str.length())).trim();
                        Double d = null;
                        if (str.length() > 0) {
                            try {
                                d = Double.valueOf(str);
                                if (d.doubleValue() == 0.0) {
                                    d = null;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                        oarr[3] = d;
                    }
                }
            }
        }
        oarr[1] = new Integer(dim);
        return oarr;
    }

    /**
     * Looks at the line after the table. A "$$$$" line is consumed and adds FMT_SDF to the format;
     * any other line is pushed back for the next readMol call. When currentLine is null, the
     * format is left as it was.
     */
    boolean tryReadingSDF(Molecule m, int fl) throws IOException {
        boolean sdf = false;
        MolInputStream sp = molInputStream;
        String str;
        if ((str = currentLine) != null) {
            if (str.startsWith("$$$$")) {
                sdf = true;
            }
            else {
                sp.putBackLine();
            }
            if (sdf) {
                fl |= FMT_SDF;
            }
            m.setInputFormat(FORMATS[fl]);
        }
        return sdf;
    }

    /**
     * Returns the format flags read, or -1 if the counts line is missing. The counts line holds
     * the atom, bond and atom-list counts in three-character fields and the chiral flag at columns
     * 12 to 14; "  5  4  0     1" gives 5 atoms, 4 bonds, no lists and absolute stereo. The
     * molecule is cleared before any block is read, so fields of a reused object never leak
     * between records.
     */
    int readCtab(Molecule m, Object[] oarr, Object[] txtBlock, List<Integer> idxList, List<String> txtList) throws MolFormatException, IOException, NumberFormatException {
        String name = (String) oarr[0];
        int dim = ((Integer) oarr[1]).intValue();
        String comment = (String) oarr[2];
        Double energy = (Double) oarr[3];
        int fl = 0;

        String fmt = m.getInputFormat();
        fl = this.origInputFormatFlags;

        if (readLine() == null) {
            return -1;
        }
        int na = atoiV2(3);
        int nb = atoiV2(3);
        int nl = atoiV2(3);
        currentColumn = 12;
        int chiralflag = atoiV2(3);
        m.clearForImport(getFormat(fl));
        m.setName(name);
        m.setComment(comment);
        m.setAbsStereo(chiralflag != 0);
        m.setDim(dim >= 0 ? dim : 0);
        if (energy != null) {
            m.setProperty("Energy", energy.toString());
        }
        int ns = 0;
        if (na > 0) {
            boolean[] hilite = new boolean[na];
            fl |= readAtomBlockV2(m, hilite);
            fl |= readBondBlockV2(m, hilite, nb);
        }
        else if (nb != 0) {
            throw new MolFormatException("Molfile contains bonds but no atoms");
        }
        readAtomListBlockV2(m, nl);
        ns = readPropertiesBlockV2(m, txtBlock, idxList, txtList);
        // readPropertiesBlockV2 sets molfileVersion to 3 when it meets "M  V30 BEGIN CTAB"; the V3
        // body is then read in place of the V2 count trimming.
        if (molfileVersion == 3) {
            fl |= FMT_V3;
            readCtab2V3(m);
        }
        else {
            // endReuse receives the atom count plus the attachment-point count returned by the
            // properties block.
            m.endReuse(na + ns);
        }
        m.setInputFormat(getFormat(fl));
        return fl;
    }

    /**
     * In RDfile mode the name depends only on the compressed and V3 bits (fl = 5 gives "csrdf:V3")
     * and the SDF bit is dropped. Otherwise FORMATS[fl] is used, for example fl = 6 gives
     * "sdf:V3".
     */
    private String getFormat(int fl) {
        if (this.inputIsRDF) {
            boolean compressed = ((fl & FMT_COMPRESSED) != 0);
            String format = compressed ? "csrdf" : "rdf";
            StringBuffer sb = new StringBuffer(format);
            if ((fl & FMT_V3) != 0) {
                sb.append(":V3");
            }
            return sb.toString();
        }
        else {
            return FORMATS[fl];
        }
    }

    void correctSgroup(Sgroup s) {
        if (s instanceof MultipleSgroup) {
            correctMUL((MultipleSgroup) s);
        }
    }

    /**
     * Accepts "M  END" or "$MOL" and moves to the next line, and throws on anything else. A null
     * currentLine (end of input) passes without error.
     */
    void checkEnd() throws MolFormatException, IOException {
        if (currentLine != null) {
            if (currentLine.startsWith("M  END") || currentLine.startsWith("$MOL")) {
                readLine();
            }
            else {
                throw new MolFormatException("Molfile does not end with M  END");
            }
        }
    }

    /**
     * Reads one line per atom and sets coordinates, element, charge, parity and the other
     * fixed-column fields. Lines of 10 or 14 characters are compressed: two 4-character
     * coordinates, an optional third, then a 2-character atom code. Any other line must be at
     * least 32 characters long. hilite[i] records a '1' in column 47; the bond reader uses it to
     * mark double bonds whose stereo matters. Returns FMT_COMPRESSED if any compressed line was
     * seen.
     */
    private int readAtomBlockV2(Molecule m, boolean[] hilite) throws MolFormatException, IOException, NumberFormatException {
        int na = hilite.length;
        int fl = 0;
        boolean planar = true;
        int aidx = 0;
        for (int i = 0; i < na; i++) {
            double z = 0;
            MolAtom atm;
            readLine();
            int slen = currentLine.length();
            if (slen == 10 || slen == 14) {
                isCompressed = true;
            }
            else {//not compressed code
                isCompressed = false;
                if (slen < 32) {
                    throw new MolFormatException("Line too short in atom block.");
                }
            }
            double x = atofV2();
            double y = atofV2();
            if (slen != 14 && isCompressed) {
                z = 0;
            }
            else {
                z = atofV2();
            }
            // An atom counts toward planar only when x and y both lie within 0.00005 of zero and z
            // does too; any nonzero z sets dimension 3 at once.
            boolean zz = x > -0.00005 && x < 5.0E-5 && y > -5.0E-5 && y < 5.0E-5;
            if (z < -5.0E-5 || z > 5.0E-5) {
                m.setDim(3);
                zz = false;
            }
            planar &= zz;
            int charge = 0;
            if (isCompressed) {
                // The 2-character code carries 12 bits: the low 7 give the atom code mapped
                // through OLD_ATNO_MAP, and bits 7 to 8 give the parity.
                int code = atoiV2(2);
                int atno = OLD_ATNO_MAP[code & 0x7f];
                fl |= FMT_COMPRESSED;
                atm = m.reuseAtom(atno, aidx);
                atm.setXYZ(x, y, z);
                atm.setFlags(decodeMDLParity((code >> 7) & 0x3), 7);
            }
            else {
                // The symbol sits in columns 31 to 33. decodeSymbol also accepts case variants
                // such as "CL", and a symbol it cannot resolve gives 0 and is replaced by 136.
                String isotope = currentLine.substring(31, slen < 34 ? slen : 34).trim();
                int atno = decodeSymbol(isotope);
                // unrecognized symbol: kept as an alias
                if (atno == 0)
                {
                    atno = 136;
                }
                atm = m.reuseAtom(atno, aidx);
                if (atno == MolAtom.PSEUDO) {
                    atm.setAliasstr(convertMDL2Short(isotope));
                }
                atm.setForSpecIsotopeSymbol(isotope);
                atm.setXYZ(x, y, z);
                currentColumn = 34;
                // Columns 34 to 35 give a mass difference added to the most frequent natural
                // isotope, and columns 36 to 38 give the charge code. An H count of h > 0 means h
                // - 1 implicit hydrogens, so 1 gives 0.
                int massno = atoiV2(2);
                if (massno != 0) {
                    atm.setMassno(PeriodicSystem.getMostFrequentNaturalIsotope(atno) + massno);
                }
                int chgcode = atoiV2(3);
                atm.setFlags(decodeMDLParity(atoiV2(3)), 7);
                int h = atoiV2(3);
                if (h > 0) {
                    atm.setImplicitHcount(h - 1);
                }
                hilite[aidx] = (slen > 47 && currentLine.charAt(47) == '1');
                currentColumn = 48;
                int wsat = atoiV2(3);
                // The valence field uses 0 for "not set", which is stored as -1, and 15 for zero
                // valence; other values pass through unchanged.
                switch (wsat) {
                    case 0: {
                        wsat = -1;
                        break;
                    }
                    case 15: {
                        wsat = 0;
                        break;
                    }
                }
                atm.setValenceProp(wsat);
                // Charge codes 1 to 7 map to 4 - code, so 3 gives +1, 5 gives -1 and 1 gives +3;
                // codes 0 and 4 leave the charge at 0.
                if (chgcode != 0 && chgcode != 4) {
                    charge = 4 - chgcode;
                }
                currentColumn = 60;
                // Columns 60 to 62 hold the atom map and 63 to 65 the reaction stereo flag; a map
                // value of -1 is stored as 0.
                int map = atoiV2(3);
                if (map == -1) {
                    map = 0;
                }
                atm.setAtomMap(map);
                atm.setReactionStereo(atoiV2(3));
            }
            atm.setCharge(charge);
            aidx++;
        }
        // planar stays true only when every atom sits at the origin, which is read as "no
        // coordinates" (dimension 0). Otherwise at least dimension 2 is set.
        if (planar) {
            m.setDim(0);
        }
        else if (m.getDim() < 2) {
            m.setDim(2);
        }
        return fl;
    }

    /**
     * Passes parity codes 1 to 3 through unchanged and maps every other value to 0.
     */
    static int decodeMDLParity(int code) {
        switch (code) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 3;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Reads nb bond lines. A 5-character line is compressed: two 2-character atom numbers and one
     * character holding the type in its low 3 bits and the stereo code above them. Other lines
     * need at least 9 characters. Atom numbers are one-based, must lie in 1..na and must differ. A
     * bond between atoms that are already bonded is skipped, so duplicate lines add nothing.
     */
    private int readBondBlockV2(Molecule m, boolean[] hilite, int nb) throws MolFormatException, IOException, NumberFormatException {
        int na = hilite.length;
        int flags = 0;
        for (int i = 0; i < nb; ++i) {
            readLine();
            int n;
            int slen = currentLine.length();
            if (slen == 5) {
                isCompressed = true;
            }
            else {
                isCompressed = false;
                if (slen < 9) {
                    throw new MolFormatException("Line too short in bond block.");
                }
            }
            int offs = isCompressed ? 2 : 3;
            int a1 = atoiV2(offs) & 0x3FF;
            int a2 = atoiV2(offs) & 0x3FF;
            if (a1 < 1 || a1 > na || a2 < 1 || a2 > na || a1 == a2) {
                throw new MolFormatException("Invalid atom indices in bond definition (" + a1 + ", " + a2 + ")");
            }
            --a1;
            --a2;
            int bt;
            if (isCompressed) {
                n = atoiV2(1);
                bt = n & 7;
                n = convertMolStereoToFlags(n >> 3);
                bt |= n;
                flags |= FMT_COMPRESSED;
            }
            else {
                // The standard layout is type at columns 6 to 8 and stereo at 9 to 11; the column
                // is then moved by 3 to skip 12 to 14, topology is read at 15 to 17 and reacting
                // center at 18 to 20. Type 8 becomes MolBond.ANY, and any type outside 1..8 is
                // rejected.
                bt = atoiV2(3);
                if (bt == 8) {// bond type 8 is stored as 0
                    bt = MolBond.ANY;
                }
                else if (bt < 1 || bt > 8) {
                    throw new MolFormatException("Bad bond type " + bt);
                }
                int bondType = bt;
                n = convertMolStereoToFlags(atoiV2(3));
                bt |= n;
                int topology = 0;
                int reactingCenter = 0;
                if (currentLine.length() >= 18) {
                    currentColumn += 3;
                    topology = atoiV2(3);
                    if (topology == 1) {
                        topology = MolBond.TOPOLOGY_RING;
                    }
                    else if (topology == 2) {
                        topology = MolBond.TOPOLOGY_CHAIN;
                    }
                    else {
                        topology = 0;
                    }
                    currentColumn = 18;
                    reactingCenter = atoiV2(3);
                    if (reactingCenter != 0) {
                        reactingCenter = parseReactingCenterBlock(reactingCenter);
                    }
                }
                bt |= topology | reactingCenter;
                // A double bond between two atoms both marked in column 47 of their atom lines
                // gets STEREO2_CARE.
                if (hilite[a1] && hilite[a2] && bondType == MolBond.DOUBLE) {
                    bt |= MolBond.STEREO2_CARE;
                }
            }
            MolAtom at1 = m.getAtom(a1);
            MolAtom at2 = m.getAtom(a2);
            if (!at1.isBoundTo(at2)) {
                m.add(new MolBond(at1, at2, bt));
            }
        }
        return flags;
    }

    /**
     * Maps reacting-center codes to bond flags. Both -1 and 15 mean "not a center"; unknown codes
     * give 0, which readBondBlockV2 ORs in as no flag.
     */
    int parseReactingCenterBlock(int code) {
        switch (code) {
            case 1:
                return MolBond.RC_REACTING_CENTER;
            case 2:
                return MolBond.RC_NOT_MODIFIED;
            case 4:
                return MolBond.RC_MAKE_OR_BREAK;
            case 8:
                return MolBond.RC_CHANGE;
            case 12:
                return MolBond.RC_MAKE_AND_CHANGE;
            case -1:
                return MolBond.RC_NOT_CENTER;
            case 15:
                return MolBond.RC_NOT_CENTER;
            default:
                return 0;

        }
    }

    /**
     * Reads up to nl atom-list lines. Each line has a one-based atom index in columns 0 to 2, 'T'
     * (NOT list) or 'F' at column 4, a single-digit count at column 9, and four-character atomic
     * numbers from column 10. For "  3 F    2   6   7", atom 2 gets the list {6, 7}. A blank,
     * non-numeric or non-positive index ends the block early, and that line is pushed back for the
     * properties reader.
     */
    private void readAtomListBlockV2(Molecule m, int nl) throws MolFormatException, IOException, NumberFormatException {
        MolInputStream sp = molInputStream;
        int na = m.getAtomCount();
        for (int i = 0; i < nl; ++i) {
            if (readLine() == null) {
                return;
            }
            int t0 = 0;
            // Atom-list lines are always decimal, so the compressed flag from the preceding blocks
            // is suspended while they are parsed.
            boolean old = this.isCompressed;
            isCompressed = false;
            try {
                t0 = atoiV2(3);
            } catch (NumberFormatException nfe) {
                sp.putBackLine();
                return;
            }
            isCompressed = old;
            if (t0 < 1) {
                sp.putBackLine();
                return;
            }
            if (t0 > na) {
                throw new MolFormatException("atom index too in atom list block too large, " + t0 + " > " + na);
            }
            MolAtom at = m.getAtom(t0 - 1);
            char c = currentLine.charAt(4);
            if (c == 'T') {
                at.setAtno(MolAtom.NOTLIST);
            }
            else if (c != 'F') {
                throw new MolFormatException("T or F expected in column 5 of atom list block");
            }
            int k = currentLine.charAt(9) - '0';
            int[] atno = new int[k];
            currentColumn = 10;
            isCompressed = false;
            for (int j = 0; j < k; ++j) {
                atno[j] = atoiV2(4);
                if (atno[j] < 0) {
                    isCompressed = old;
                    throw new MolFormatException("Invalid atomic number " + atno[j] + " in atom list block");
                }
            }
            isCompressed = old;
            at.setList(atno);
        }
    }

    /**
     * Reads the properties block line by line until "M  END", an SDF field header, "$$$$", "$MOL"
     * or "$DTYPE". Each line of at least six characters is dispatched on its first six characters;
     * shorter lines are skipped. Returns the number of attachment points added by "M  APO". A
     * first line of "M  V30 BEGIN CTAB" marks a V3 table and returns at once with that line as
     * currentLine.
     */
    private int readPropertiesBlockV2(Molecule m, Object[] txtBlock, List<Integer> idxList, List<String> txtList) throws MolFormatException, IOException, NumberFormatException {
        MolInputStream sp = molInputStream;
        int ns = 0;
        isCompressed = false;
        currentColumn = 0;
        if (readLine() == null) {
            molfileVersion = 2;
            return ns;
        }
        if (currentLine.equals("$$$$")) {
            molfileVersion = 2;
            return ns;
        }
        if (currentLine.startsWith("M  V30 BEGIN CTAB")) {
            molfileVersion = 3;
            return ns;
        }

        // Per-table S-group state is reset here, after the early returns, so the arrays belong to
        // the connection table being read.
        sgroupCount = 0;
        sgroups = null;

        boolean prcont = false;
        while (!currentLine.startsWith("$MOL") && !currentLine.startsWith("$DTYPE ")) {
            int len = currentLine.length();
            if (len >= 6) {
                String mstr = currentLine.substring(0, 6);
                if (mstr.startsWith(">") || mstr.startsWith("$$$$")) {
                    break;
                }
                // The line after "M  END" is read and stays in currentLine for tryReadingSDF and
                // checkEnd; it is pushed back only when it starts a "$RXN" record.
                if (mstr.equals("M  END")) {
                    String nextLine = readLine();
                    if (nextLine != null && nextLine.startsWith("$RXN")) {
                        sp.putBackLine();
                    }
                    break;
                }
                currentColumn = 6;
                // Alias: the atom index is in columns 3 to 5 and the text is on the next line. A
                // quoted alias on an "any" atom, or a generic group recognised by MolfileUtil,
                // turns the atom into a pseudo atom.
                if (mstr.startsWith("A  ")) {
                    currentColumn = 3;
                    MolAtom atom = m.getAtom(atoiV2(3) - 1);
                    String str = sp.readLine();
                    if (str.startsWith("'") && str.endsWith("'") && str.length() > 2 && atom.getAtno() == MolAtom.ANY) {
                        str = str.substring(1, str.length() - 1);
                        atom.setAtno(MolAtom.PSEUDO);
                    }
                    else {
                        if (MolfileUtil.isSpecBeilsteinGeneric(str)) {
                            atom.setAtno(MolAtom.PSEUDO);
                        }
                    }
                    str = convertMDL2Short(str);
                    atom.setAliasstr(str);
                }
                else if (mstr.startsWith("V  ") && this.readAtomValues) {
                    currentColumn = 3;
                    MolAtom atom = m.getAtom(atoiV2(3) - 1);
                    atom.setExtraLabel(this.currentLine.substring(currentColumn + 1));
                }
                else if (mstr.equals("M  CHG")) {
                    int nc = atoiV2(3);
                    while (nc-- > 0) {
                        m.getAtom(atoiV2(4) - 1).setCharge(atoiV2(4));
                    }
                }
                else if (mstr.equals("M  RAD")) {
                    int nr = atoiV2(3);
                    while (nr-- > 0) {
                        int n = atoiV2(4);
                        MolAtom a = m.getAtom(n - 1);
                        n = atoiV2(4);
                        setRadical(a, n);
                    }
                }
                else if (mstr.equals("M  ISO")) {
                    int nv = atoiV2(3);
                    while (nv-- > 0) {
                        m.getAtom(atoiV2(4) - 1).setMassno(atoiV2(4));
                    }
                }
                else if (mstr.equals("M  LOG") && txtBlock != null && idxList != null && txtList != null) {
                    readRlogicLine(0, false, txtBlock);
                    idxList.add((Integer) txtBlock[0]);
                    txtList.add((String) txtBlock[1]);
                }
                else if (mstr.equals("M  RGP")) {
                    int nr = atoiV2(3);
                    while (nr-- > 0) {
                        int n = atoiV2(4);
                        int ri = atoiV2(4);
                        m.getAtom(n - 1).setRgroup(ri);
                    }
                }
                else if (mstr.equals("M  APO")) {
                    // Older attachment data is stored directly as the atom's attach value;
                    // otherwise points are added geometrically and counted in ns.
                    boolean oldFormat = this.importOldAPOFormat();
                    int nr = atoiV2(3);
                    while (nr-- > 0) {
                        int atomNumber = atoiV2(4);
                        int apoNumber = atoiV2(4);
                        MolAtom atom = m.getAtom(atomNumber - 1);
                        if (oldFormat) {
                            atom.setAttach(apoNumber);
                        }
                        else {
                            ns += this.convertAttachmentPointInformation(atom, apoNumber);
                        }
                    }
                }
                else if (mstr.equals("M  ALS")) {
                    // The atom index is in columns 7 to 9, the count in 10 to 12, T/F at column
                    // 14, and four-character element symbols from column 16; symbols are decoded,
                    // so case variants are accepted.
                    MolAtom a = m.getAtom(atoiV2(4) - 1);
                    int nv = atoiV2(3);
                    int[] nums = new int[nv];
                    char ch = currentLine.charAt(14);
                    if (ch == 'T') {
                        a.setAtno(MolAtom.NOTLIST);
                    }
                    else if (ch != 'F') {
                        throw new MolFormatException("Error at \"M  ALS\"");
                    }
                    for (int j = 0; j < nv; ++j) {
                        int idx = 16 + (j << 2);
                        String symbol = idx + 4 < currentLine.length() ? currentLine.substring(idx, idx + 4) : currentLine.substring(idx);
                        nums[j] = decodeSymbol(symbol);
                    }
                    a.setList(nums);
                }
                else if (mstr.equals("M  LIN")) {
                    // Each entry holds the link atom, its maximum repetition count, and two
                    // one-based outer atoms; an outer atom of 0 is stored as -1, and any other is
                    // stored as its ligand index on the link atom.
                    int nr = atoiV2(3);
                    while (nr-- > 0) {
                        int atomNumber = atoiV2(4);
                        int cnt = atoiV2(4);
                        MolAtom atom = m.getAtom(atomNumber - 1);
                        atom.setMaxRepetitions(cnt);
                        atomNumber = atoiV2(4) - 1;
                        atom.setLinkNodeOuterAtom(0, atomNumber == -1 ? -1 : atom.getLigandIndex(m.getAtom(atomNumber)));
                        atomNumber = atoiV2(4) - 1;
                        atom.setLinkNodeOuterAtom(1, atomNumber == -1 ? -1 : atom.getLigandIndex(m.getAtom(atomNumber)));
                    }
                }
                else if (mstr.equals("M  SUB")) {
                    // For these query properties a stored value of 0 means "not set" and -1 means
                    // an explicit 0; unsaturation passes its value through unchanged.
                    int a = atoiV2(3);
                    while (a-- > 0) {
                        MolAtom atom = m.getAtom(atoiV2(4) - 1);
                        final int val = atoiV2(4);
                        if (val != 0) {
                            atom.setQProp("s", val == -1 ? 0 : val);
                        }
                    }
                }
                else if (mstr.equals("M  RBC")) {
                    int a = atoiV2(3);
                    while (a-- > 0) {
                        MolAtom atom = m.getAtom(atoiV2(4) - 1);
                        final int val = atoiV2(4);
                        if (val != 0) {
                            atom.setQProp("rb", val == -1 ? 0 : val);
                        }
                    }
                }
                else if (mstr.equals("M  UNS")) {
                    int a = atoiV2(3);
                    while (a-- > 0) {
                        MolAtom atom = m.getAtom(atoiV2(4) - 1);
                        final int val = atoiV2(4);
                        if (val != 0) {
                            atom.setQProp("u", val);
                        }
                    }
                }
                else if (mstr.equals("M  STY")) {
                    // S-group numbers are one-based and may arrive in any order. The first
                    // allocation leaves 16 spare slots, and a number past the end doubles the
                    // arrays to 2 * (n + 1). Example: "M  STY  1   1 SUP" gives n = 0, and the
                    // type is read from columns 14 to 16.
                    int ns2 = atoiV2(3);
                    while (ns2-- > 0) {
                        Sgroup g;
                        int n = atoiV2(4);
                        if (n < 1) {
                            throw new MolFormatException("Bad S-group number " + n);
                        }
                        --n;
                        if (sgroups == null) {
                            sgroups = new Sgroup[n + 16];
                            sgroupCount = n + 1;
                            sgroupBonds = new ArrayList[n + 16];
                            sgroupConnections = new ArrayList[n + 16];
                        }
                        else {
                            if (n >= sgroups.length) {
                                Sgroup[] arr = new Sgroup[2 * (n + 1)];
                                System.arraycopy(sgroups, 0, arr, 0, sgroups.length);
                                sgroups = arr;
                                sgroupCount = n + 1;
                                ArrayList<MolBond>[] arr2 = new ArrayList[2 * (n + 1)];
                                System.arraycopy(sgroupBonds, 0, arr2, 0, sgroupBonds.length);
                                sgroupBonds = arr2;
                                ArrayList<MolBond>[] arr3 = new ArrayList[2 * (n + 1)];
                                System.arraycopy(sgroupConnections, 0, arr3, 0, sgroupConnections.length);
                                sgroupConnections = arr3;
                            }
                            else if (n >= sgroupCount) {
                                sgroupCount = n + 1;
                            }
                        }
                        int slen = currentColumn + 1;
                        int len2 = slen + 3;
                        String str = currentLine.substring(slen, len2);
                        currentColumn = len2;
                        Integer type = MolfileUtil.getSgroupType(str);
                        if (type == null) {
                            throw new MolFormatException("Unknown S-group type \"" + str + "\"");
                        }
                        sgroups[n] = g = createSgroup(m, type);
                    }
                }
                else if (mstr.equals("M  SPL")) {
                    int ns2;
                    // Explicit parent links switch off the automatic parent assignment after the
                    // loop, so files with "M  SPL" keep exactly their stated nesting.
                    prcont = true;
                    ns2 = atoiV2(3);
                    while (ns2-- > 0) {
                        int i1 = readSgroupNumberV2();
                        Sgroup g2 = sgroups[i1];
                        int i2 = readSgroupNumberV2();
                        sgroups[i2].addChildSgroup(g2);
                    }
                }
                else if (mstr.equals("M  SNC")) {
                    int ns2 = atoiV2(3);
                    while (ns2-- > 0) {
                        final int g = readSgroupNumberV2();
                        final int c = atoiV2(4);
                        sgroups[g].setSubscript("c" + Integer.toString(c));
                    }
                }
                else if (mstr.equals("M  SBT")) {
                    // Only bracket type 1 is recorded; the brackets are made round in readMol
                    // after the contract pass.
                    int ns2 = atoiV2(3);
                    this.roundedBrackets = new ArrayList<Sgroup>();
                    while (ns2-- > 0) {
                        int g = readSgroupNumberV2();
                        final int type = atoiV2(4);
                        if (type == 1) {
                            this.roundedBrackets.add(sgroups[g]);
                        }
                    }
                }
                else if (mstr.equals("M  SST")) {//SUBTYPES
                    int ns2 = atoiV2(3);
                    while (ns2-- > 0) {
                        int i = readSgroupNumberV2();
                        Sgroup g = sgroups[i];
                        int slen = currentColumn + 1;
                        int len2 = slen + 3;
                        String str = currentLine.substring(slen, len2);
                        currentColumn = len2;
                        Integer subtype = readSubtype(str);
                        if (subtype == null) {
                            throw new MolFormatException("Unknown S-group subtype \"" + str + "\"");
                        }
                        g.setSubType(subtype);
                    }
                }
                else if (mstr.equals("M  SMT")) {
                    int i = readSgroupNumberV2();
                    setSgroupSubscript(sgroups[i], currentLine.substring(currentColumn + 1));
                }
                else if (mstr.equals("M  SAP")) {
                    this.readSAP(m);
                }
                else if (mstr.equals("M  SCN")) {
                    // The connectivity code is up to three characters, trimmed and shortened at
                    // the end of the line: "HH" gives 1, "HT" gives 2, "EU" gives 0, and anything
                    // else throws.
                    int ns2 = atoiV2(3);
                    while (ns2-- > 0) {
                        int i = readSgroupNumberV2();
                        Sgroup g = sgroups[i];
                        int slen = currentColumn + 1;
                        int len2 = slen + 3;
                        if (len2 > currentLine.length()) {
                            len2 = currentLine.length();
                        }
                        String str = currentLine.substring(slen, len2).trim();
                        currentColumn = len2;
                        int conn = readSgroupConnectivity(str);
                        g.setConnectivity(conn);
                    }
                }
                else if (mstr.equals("M  SDS")) {
                    if (currentLine.startsWith("M  SDS EXP")) {
                        currentColumn = 10;
                        int cnt = atoiV2(3);
                        while (cnt-- > 0) {
                            int scn = readSgroupNumberV2();
                            Sgroup sgroup = sgroups[scn];
                            if (expandedSgroups == null) {
                                this.expandedSgroups = new HashSet<Sgroup>();
                            }
                            this.expandedSgroups.add(sgroup);
                        }
                    }
                }
                else if (mstr.equals("M  SAL")) {
                    int i = readSgroupNumberV2();
                    Sgroup g = sgroups[i];
                    int cnt = atoiV2(3);
                    while (cnt-- > 0) {
                        MolAtom a = m.getAtom(atoiV2(4) - 1);
                        m.setSgroupParent(a, g, true);
                    }
                }
                else if (mstr.equals("M  SPA")) {
                    int i = readSgroupNumberV2();
                    if (sgroups[i].getType() == Sgroup.ST_MULTIPLE) {
                        MultipleSgroup g = (MultipleSgroup) sgroups[i];
                        int nPAtoms = atoiV2(3);
                        while (nPAtoms-- > 0) {
                            MolAtom a = m.getAtom(atoiV2(4) - 1);
                            m.setSgroupParent(a, g, true);
                            g.setRepeatingUnitAtom(a, true);
                        }
                    }
                }
                else if (mstr.equals("M  SBL")) {
                    // "M  SBL" and "M  CRS" may come in either order. The bonds of SBL are stored
                    // (in reverse order), and crossing bonds are set once the CRS list is known,
                    // or right away when connectivity is 0 and no CRS list exists. A CRS line that
                    // comes first stores its bonds for the SBL to pick up.
                    int i = readSgroupNumberV2();
                    Sgroup g = sgroups[i];
                    MolBond[] bonds = readBondsFromSBL(m);
                    if (g instanceof RepeatingUnitSgroup) {
                        RepeatingUnitSgroup r = (RepeatingUnitSgroup) g;
                        for (int n = bonds.length - 1; n >= 0; --n) {
                            if (sgroupBonds[i] == null) {
                                sgroupBonds[i] = new ArrayList<MolBond>();
                            }
                            sgroupBonds[i].add(bonds[n]);
                        }
                        if (sgroupConnections[i] != null || sgroupConnections[i] == null && r.getConnectivity() == 0) {
                            r.addCrossingBonds(sgroupConnections[i], sgroupBonds[i]);
                        }
                    }
                }
                else if (mstr.equals("M  CRS")) {
                    int i = readSgroupNumberV2();
                    if (sgroups[i] instanceof RepeatingUnitSgroup) {
                        RepeatingUnitSgroup r = (RepeatingUnitSgroup) sgroups[i];
                        ArrayList<MolBond> b = new ArrayList<MolBond>();
                        int n = atoiV2(3) - 1;
                        while (n >= 0) {
                            b.add(m.getBond(atoiV2(4) - 1));
                            --n;
                        }
                        if (sgroupBonds[i] != null) {
                            r.addCrossingBonds(b, sgroupBonds[i]);
                        }
                        else {
                            sgroupConnections[i] = b;
                        }
                    }
                }
                else if (mstr.equals("M  SDI")) {
                    // Reads one bracket segment as two 10-character coordinate pairs after a
                    // skipped count field; the bracket size passed on is 1.54 / (4 * calcScale),
                    // worked out from coordinates that are not rescaled yet.
                    int i = readSgroupNumberV2();
                    atoiV2(3);
                    DPoint3[] bpts = new DPoint3[2];
                    bpts[0] = new DPoint3();
                    bpts[0].x = atofV2();
                    bpts[0].y = atofV2();
                    bpts[1] = new DPoint3();
                    bpts[1].x = atofV2();
                    bpts[1].y = atofV2();
                    MolImportUtil.readBrackets(sgroups[i], bpts, false, 1.54 / (4 * this.calcScale(m)));
                }
                else if (mstr.equals("M  SDT")) {
                    // Data field description: a 30-character field name, a 2-character type, 20
                    // characters of units, a 2-character query code, and the rest of the line as
                    // the query operator. Empty units, codes and operators are not stored.
                    int i = readSgroupNumberV2();
                    DataSgroup g = (DataSgroup) sgroups[i];
                    ++currentColumn;
                    g.setFieldName(readString(30));
                    g.setFieldType(readString(2));
                    String units = readString(20);
                    if (units != null && !units.equals("")) {
                        g.setUnits(units);
                    }
                    String queryCode = readString(2);
                    if (queryCode != null && !queryCode.equals("")) {
                        g.setQueryCode(queryCode);
                    }
                    String queryOp = readString(-1);
                    if (queryOp != null && !queryOp.equals("")) {
                        g.setQueryOp(queryOp);
                    }
                }
                else if (mstr.equals("M  SDD")) {
                    int i = readSgroupNumberV2();
                    DataSgroup g = (DataSgroup) sgroups[i];
                    ++currentColumn;
                    readSDDValue(g, null);
                    isLastSED = false;
                }
                else if (mstr.equals("M  SCD")) {
                    // Continued data: an "M  SCD" text is appended to the last data line unless
                    // the previous line was "M  SED". For SCD "abc" then SED "def", the single
                    // line "abcdef" results, and the next SCD starts a new line.
                    int i = readSgroupNumberV2();
                    DataSgroup g = (DataSgroup) sgroups[i];
                    ++currentColumn;
                    String data = readString(-1);
                    final int sz = g.getDataLineCount() - 1;
                    if (isLastSED || sz == -1) {
                        g.addDataLine(data);
                    }
                    else {
                        g.setDataLine(sz, g.getDataLine(sz) + data);
                    }
                    isLastSED = false;
                }
                else if (mstr.equals("M  SED")) {
                    int i = readSgroupNumberV2();
                    DataSgroup g = (DataSgroup) sgroups[i];
                    ++currentColumn;
                    String data = readString(-1);
                    final int sz = g.getDataLineCount() - 1;
                    if (isLastSED || sz == -1) {
                        g.addDataLine(data);
                    }
                    else {
                        g.setDataLine(sz, g.getDataLine(sz) + data);
                    }
                    isLastSED = true;
                }
                else if (mstr.equals("M  MRV") && !skipMMRV) {
                    String tgr = currentLine.substring(6, 10);
                    int act = 0;
                    // Columns 6 to 9 select the extension: " SMA" stores SMARTS text from column
                    // 15 on an atom, " CTU" sets the CTUNSPEC flag on the listed bonds, and " SDD"
                    // sets a data group's context from four characters.
                    if (tgr.equals(" SMA")) {
                        currentColumn = 10;
                        m.getAtom(atoiV2(4) - 1).setSMARTS(currentLine.substring(15));
                    }
                    else if (tgr.equals(" CTU")) {
                        act = MolBond.CTUNSPEC;
                    }
                    else if (tgr.equals(" SDD")) {
                        this.currentColumn += tgr.length();
                        int i = this.readSgroupNumberV2();
                        DataSgroup s = (DataSgroup) this.sgroups[i];
                        s.setContext(Integer.parseInt(this.readString(4).trim()));
                    }
                    if (act != 0) {
                        currentColumn = 10;
                        int n = atoiV2(3);
                        while (n-- > 0) {
                            int bidx = atoiV2(4) - 1;
                            // A bond index at or past the bond count is rejected before any flag
                            // is set on the bond.
                            if (bidx >= m.getBondCount()) {
                                throw new MolFormatException("Bond index " + (bidx + 1) + " is referenced but the molecule contains" + " only " + m.getBondCount() + " bonds.");
                            }
                            m.getBond(bidx).setFlags(act, MolBond.CTUMASK);
                        }
                    }
                }
            }
            if (readLine() == null) {
                break;
            }
        }
        // After the loop, parents are filled in when no "M  SPL" was present, empty groups are
        // reparented, and brackets are recalculated. Then each top-level group and all its
        // descendants get one residue sequence number, counting 0, 1, 2 in array order.
        if (!prcont) {
            MolImportUtil.setSgroupParentSgroups(m);
        }
        MolImportUtil.reparentEmptySgroups(m);
        MolImportUtil.recalcBrackets(m, 1.54 / (4 * this.calcScale(m)));
        int type = 0;
        if (sgroups != null) {
            for (int i = 0; i < sgroups.length; ++i) {
                Sgroup s = sgroups[i];
                if (s != null) {
                    if (s.getParentSgroup() == null) {
                        setResidues(s, type);
                        ++type;
                    }
                    correctSgroup(s);
                }
            }
        }
        molfileVersion = 2;
        return ns;
    }

    /**
     * True when the generator field is missing or shorter than 7 characters, or when it is an Mrv
     * field whose characters 3 to 6 give a number below 540. "Mrv0541..." gives 541 and so false,
     * and non-Mrv generators give false. Unparsable digits count as version 0.
     */
    private boolean importOldAPOFormat() {
        if ((this.generatorProgram == null) || (this.generatorProgram.length() < 7)) {
            return true;
        }
        String versionNumberString = generatorProgram.substring(3, 7);
        int versionNumber;
        try {
            versionNumber = Integer.parseInt(versionNumberString);
        }
        catch (Exception ex) {
            versionNumber = 0;
        }
        return (this.generatorProgram.startsWith("Mrv") && versionNumber < 540);
    }

    /**
     * Returns the number in characters 3 to 6 of an Mrv generator field, such as 541 for
     * "Mrv0541"; it returns 0 for other generators, short fields or unparsable digits.
     */
    private int getVersionNumber() {
        if ((this.generatorProgram == null) || (this.generatorProgram.length() < 7)) {
            return 0;
        }
        if (this.generatorProgram.startsWith("Mrv")) {
            String versionNumberString = this.generatorProgram.substring(3, 7);
            int versionNumber;
            try {
                versionNumber = Integer.parseInt(versionNumberString);
            }
            catch (Exception ex) {
                versionNumber = 0;
            }
            return versionNumber;
        }
        else {
            return 0;
        }
    }

    /**
     * Reads an attachment line's group number, a skipped count and one atom index. The first atom
     * of a group gets attach value 1, a second distinct atom gets 2, and an atom that already has
     * an attach value gets 3. A repeat of the atom that already holds 1 therefore becomes 3.
     */
    private void readSAP(Molecule m) throws MolFormatException {
        int i = readSgroupNumberV2();
        Sgroup g = sgroups[i];
        atoiV2(3);
        MolAtom a = m.getAtom(atoiV2(4) - 1);
        if (a.getAttach() > 0) {
            a.setAttach(3, g);
        }
        else {
            MolAtom a2 = null;
            for (int i2 = 0; i2 < g.getAtomCount() && a2 == null; ++i2) {
                if (g.getAtom(i2).getAttach() > 0) {
                    a2 = g.getAtom(i2);
                }
            }
            if (a2 == null) {
                a.setAttach(1, g);
            }
            else if (a2 != a) {
                a.setAttach(2, g);
            }
        }
    }

    /**
     * Reads a three-character count followed by that many four-character one-based bond indices.
     */
    private MolBond[] readBondsFromSBL(Molecule m) {
        int count = atoiV2(3);
        MolBond[] bonds = new MolBond[count];
        for (int i = 0; i < count; i++) {
            bonds[i] = m.getBond(atoiV2(4) - 1);
        }
        return bonds;
    }

    /**
     * Counts the superatom groups first so the returned array has no null slots; it returns null
     * when no S-group table exists.
     */
    private SuperatomSgroup[] getSuperatomSgroups() {
        if (sgroups == null) {
            return null;
        }

        int nSgroups = 0;
        for (int i = 0; i < sgroups.length; ++i) {
            if (sgroups[i] instanceof SuperatomSgroup) {
                ++nSgroups;
            }
        }

        SuperatomSgroup[] out = new SuperatomSgroup[nSgroups];
        int pos = 0;
        for (int i = 0; i < sgroups.length; ++i) {
            if (sgroups[i] instanceof SuperatomSgroup) {
                out[pos++] = (SuperatomSgroup) sgroups[i];
            }
        }

        return out;
    }

    /**
     * Tries the symbol as given, then with only its first letter capitalised, so "CL" resolves
     * like "Cl"; it returns 0 if both fail.
     */
    private int decodeSymbol(String isotope) {
        int atno = MolAtom.numOf(isotope);
        if (atno == 0) {
            isotope = isotope.substring(0, 1).toUpperCase() + isotope.substring(1).toLowerCase();
            atno = MolAtom.numOf(isotope);
        }
        return atno;
    }

    /**
     * Parses a data-display field list: x and y (10 characters each), detached/absolute/unit-shown
     * letters, displayed characters ("ALL" means 0), displayed lines, tag and position, with fixed
     * gaps between them. When txt is given, the shared cursor is pointed at txt and restored in
     * finally, even if parsing throws.
     */
    void readSDDValue(DataSgroup g, String txt) {
        String oldline = null;
        int oldpos = 0;
        if (txt != null) {
            oldline = currentLine;
            oldpos = currentColumn;
            currentLine = txt;
            currentColumn = 0;
        }
        try {
            g.setX(atofV2());
            g.setY(atofV2());
            currentColumn += 4;
            g.setDataDetached(readString(1).equals("D"));
            g.setAbsolutePlacement(readString(1).equals("A"));
            g.setUnitDisplayed(readString(1).equals("U"));
            currentColumn += 3;
            String dcString = readString(3);
            if (dcString.equals("ALL")) {
                g.setDisplayedChars(0);
            }
            else {
                g.setDisplayedChars(Integer.parseInt(dcString.trim()));
            }
            g.setDisplayedLines(Integer.parseInt(readString(3).trim()));
            currentColumn += 4;
            String tag = readString(1);
            if (!tag.equals("")) {
                g.setTag(tag.charAt(0));
            }
            currentColumn += 2;
            String pos = readString(1);
            if (!pos.equals("")) {
                g.setPos(Integer.parseInt(pos.trim()));
            }
        }
        finally {
            if (txt != null) {
                currentLine = oldline;
                currentColumn = oldpos;
            }
        }
    }

    /**
     * Reads a field of len characters starting at currentColumn and drops trailing spaces and
     * tabs: "ab  " with len 4 gives "ab". The column always moves by len, even on a shorter line.
     * A len of 0 or less returns the rest of the line, and a start past the line end returns null
     * with the column at the end.
     */
    private String readString(int len) {
        int pos = currentColumn;
        try {
            if (len <= 0) {
                currentColumn = currentLine.length();
                return currentLine.substring(pos);
            }
            int n = Math.min(len, currentLine.length() - currentColumn);
            char c = currentLine.charAt(pos + n - 1);
            // trailing whitespace is dropped
            for (; n > 0 && (' ' == c || '\t' == c); --n, c = currentLine.charAt(currentColumn + n - 1)) {
                // noop
            }
            currentColumn += len;
            return this.currentLine.substring(pos, pos + n);
        }
        catch (IndexOutOfBoundsException e) {
            currentColumn = currentLine.length();
            return null;
        }
    }

    /**
     * Parses an nchar-wide integer at currentColumn. A field running past the line end or
     * consisting only of spaces returns 0 without advancing the column, which is why callers set
     * currentColumn explicitly before later fixed fields.
     */
    int atoiV2(int nchar) {
        int i = 0;
        int spos = currentColumn;
        if (currentLine.length() < spos + nchar) {
            return 0;
        }
        if (isCompressed) {
            // compressed format: 6-bit digits, least significant first
            int res = 0;
            String str = currentLine.substring(spos, currentColumn = spos + nchar);
            for (i = 0; i < nchar; ++i) {
                final char c = str.charAt(i);
                // Character values: '0' to '9' give 0 to 9, 'A' upward starts at 10, 'a' upward
                // starts at 36, '+' is 62 and '-' is 63. So "1A" decodes to 1 | (10 << 6) = 641.
                final int cv = c == '+' ? 0x3e : c == '-' ? 0x3f : c >= 'a' ? c - 'a' + '$' : (c >= 'A' ? c - 'A' + '\n' : c - '0');
                res |= (cv << 6 * i);
            }
            return res;
        }
        boolean isSpace = true;
        for (i = 0; i < nchar && isSpace; ++i) {
            if (currentLine.charAt(spos + i) != ' ') {
                isSpace = false;
            }
        }
        if (isSpace) {
            return 0;
        }

        String str = currentLine;
        currentColumn = spos + nchar;
        return Integer.parseInt(str.substring(spos, spos + nchar).trim());
    }

    /**
     * A standard coordinate is a 10-character decimal field. A compressed one takes four 6-bit
     * digits (0 to 16777215), from which 8388608 is subtracted before dividing by 10000, giving
     * about -838.8608 to +838.8607.
     */
    private double atofV2() {
        int st = currentColumn;
        if (isCompressed) {
            int ent = atoiV2(4);
            return (ent - 8388608) / 10000.0;
        }
        currentColumn += 10;
        return Double.valueOf(currentLine.substring(st, st + 10)).doubleValue();
    }

    /**
     * Creates an S-group of a type code of {@link MolfileUtil#SGROUP_TYPENAMES}.
     */
    public static Sgroup createSgroup(Molecule m, int type) {
        if (type == Sgroup.ST_SUPERATOM) {
            return new SuperatomSgroup(m);
        }
        else if (type == Sgroup.ST_MULTIPLE) {
            return new MultipleSgroup(m, true);
        }
        else if (type == 10) {
            Sgroup g = new DataSgroup(m);
            m.addSgroup(g, true);
            return g;
        }
        else if (type == 11 || type == 5
                || type == 6 || type == 15
                || type == 7 || type == 2) {
            return new RepeatingUnitSgroup(m, type);
        }
        else {
            return new Sgroup(m, type);
        }
    }

    /**
     * Reads a four-character one-based S-group number and returns it zero-based. It is checked
     * against the array length, not sgroupCount, so the slot it names may still be null.
     */
    private int readSgroupNumberV2() throws MolFormatException {
        int t = atoiV2(4);

        if (sgroups == null || t < 1 || t > sgroups.length) {
            throw new MolFormatException("Bad S-group number " + t);
        }

        return t - 1;
    }

    /**
     * Accepts "> ... <name>" headers, where the first '<' after trimming must be closed by '>'
     * before another '<', and '>' lines that contain "DT". Example: ">  <MW>" is accepted and ">
     * <A<B>" is not.
     */
    private static boolean isSDFHeader(String s) {
        if (s.startsWith(">")) {
            if (s.indexOf('<') != -1) {
                s = s.substring(s.indexOf('<')).trim();
                if (s.length() == 0 || s.charAt(0) != '<') {
                    return false;
                }
                for (int i = 1; i < s.length(); ++i) {
                    char c = s.charAt(i);
                    if (c == '<') {
                        return false;
                    }
                    if (c == '>') {
                        return true;
                    }
                }
            }
            else {
                if (s.indexOf("DT") != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every line read through here resets the column to 0 and replaces currentLine, so callers
     * that read with molInputStream.readLine directly leave the cursor on the previous line.
     */
    String readLine() throws IOException {
        currentColumn = 0;
        String str = molInputStream.readLine();
        currentLine = str;
        return str;
    }

    /**
     * Maps bond stereo codes to bond flags: 1 gives UP, 6 gives DOWN, 4 gives WAVY, 3 gives 192,
     * and any other code gives 0.
     */
    private static int convertMolStereoToFlags(int x) {
        if (x == 1) {
            return MolBond.UP;
        }
        else if (x == 6) {
            return MolBond.DOWN;
        }
        else if (x == 4) {
            return MolBond.WAVY;
        }
        else if (x == 3) {
            return 192;
        }
        else {
            return 0;
        }
    }

    static int readSgroupConnectivity(String cmd) throws MolFormatException {
        if (cmd.equals("HH")) {
            return 1;
        }
        else if (cmd.equals("HT")) {
            return 2;
        }
        else if (cmd.equals("EU")) {
            return 0;
        }
        else {
            throw new MolFormatException("Unknown S-group connectivity \"" + cmd + "\"");
        }
    }

    static Integer readSubtype(String s) {
        return SGROUP_SUBTYPES.get(s);
    }

    /**
     * Applies the coordinate scale. 2D coordinates are rescaled unless the table is V3 from a
     * generator other than the one named in the check; an explicit option always applies. A bond
     * length within 0.00005 of 0.825 is snapped to 0.825, and a length of 1.0 gives 1.54. Returns
     * false after zeroing every coordinate and setting dimension 0 when all bonds have zero
     * length.
     */
    private boolean rescaleIfRequired(Molecule m) {
        boolean rescale = ((this.molfileVersion >= 3) && (!this.generatorProgram.equals("ChemDraw"))) ? false : true;
        if ((m.getDim() == 2 && rescale) || xyzScaleMode != 0) {
            double scale = this.xyzScale;

            // XYZSCALE_SET keeps the factor from the option, while the average mode (or no option,
            // for eligible 2D input) measures the bonds. A molecule without bonds uses 0.825,
            // giving 1.54 / 0.825 ≈ 1.8667.
            if (xyzScaleMode == XYZSCALE_AVERAGE || (rescale && m.getDim() == 2 && xyzScaleMode != XYZSCALE_SET)) {
                double x = 0.825;
                if (m.getBondCount() > 0) {
                    if ((x = m.bondlength()) == 0.0) {
                        MoleculeGraph g = m.getGraphUnion();
                        for (int i = 0; i < g.getAtomCount(); ++i) {
                            g.getAtom(i).setXYZ(0.0, 0.0, 0.0);
                        }
                        m.setDim(0);
                        return false;
                    }
                    else if (!(x < 0.82495 || x > 0.82505)) {
                        x = 0.825;
                    }
                }
                scale = xyzScale = 1.54 / x;
            }

            CTransform3D ctf = new CTransform3D();
            ctf.m00 = scale;
            ctf.m11 = scale;
            ctf.m22 = scale;
            ctf.m33 = scale;
            m.transform(ctf);
        }
        return true;
    }

    /**
     * Same decision as rescaleIfRequired but with no side effects: it returns the factor, or 1
     * when no scaling applies or every bond has zero length. The properties block calls it before
     * rescaling, so it measures the file's own coordinates.
     */
    private double calcScale(MoleculeGraph m) {
        boolean rescale = ((this.molfileVersion >= 3) && (!this.generatorProgram.equals("ChemDraw"))) ? false : true;
        double scale = 1;
        if ((m.getDim() == 2 && rescale) || xyzScaleMode != 0) {
            if (xyzScaleMode == XYZSCALE_AVERAGE || (rescale && m.getDim() == 2 && xyzScaleMode != XYZSCALE_SET)) {
                double x = 0.825;
                if (m.getBondCount() > 0) {
                    if ((x = m.bondlength()) == 0.0) {
                        return 1;
                    }
                    else if (!(x < 0.82495 || x > 0.82505)) {
                        x = 0.825;
                    }
                }
                scale = 1.54 / x;
            }
        }
        return scale;
    }

    /**
     * Returns the largest of the given dimension and the dimensions of the
     * components on the given reaction side.
     */
    private static int initRxnDim(RxnMolecule rxn, int sideid, int dim) {
        for (int i = 0; i < rxn.getComponentCount(sideid); ++i) {
            int d = rxn.getComponent(sideid, i).getDim();
            if (d > dim) {
                dim = d;
            }
        }
        return dim;
    }

    /**
     * Sets the reaction's dimension to the maximum over the component sides 0, 1 and 2, starting
     * from 0.
     */
    private static void initRxnDim(RxnMolecule rxn) {
        int dim = 0;
        dim = initRxnDim(rxn, 0, dim);
        dim = initRxnDim(rxn, 1, dim);
        dim = initRxnDim(rxn, 2, dim);
        rxn.setDim(dim);
    }

    /**
     * For an RgMolecule, the dimension becomes the larger of the root's and every R-group
     * member's; a reaction root is first given its own maximum. A bare reaction gets only its
     * component maximum, and other molecules are left unchanged.
     */
    private static void initDim(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule mols = (RgMolecule) mol;
            Molecule m = mols.getRoot();
            if (m instanceof RxnMolecule) {
                initRxnDim((RxnMolecule) m);
            }
            int dim = m.getDim();
            for (int i = 0; i < mols.getRgroupCount(); ++i) {
                for (int j = 0; j < mols.getRgroupMemberCount(i); ++j) {
                    m = mols.getRgroupMember(i, j);
                    int d = m.getDim();
                    if (d > dim) {
                        dim = d;
                    }
                }
            }
            mol.setDim(dim);
        }
        else if (mol instanceof RxnMolecule) {
            initRxnDim((RxnMolecule) mol);
        }
    }

    /**
     * All atoms of the group and its descendants get the given sequence number and the residue
     * type derived from the top group's subscript.
     */
    static void setResidues(Sgroup s, int type) {
        setResiduesRecursively(s, type, Molecule.residueTypeOf(s.getSubscript()));
    }

    private static void setResiduesRecursively(Sgroup s, int type, int residueType) {
        for (int i = 0; i < s.getAtomCount(); ++i) {
            MolAtom a = s.getAtom(i);
            a.setResidueSeq(type);
            a.setResidueType(residueType);
        }
        for (int i = 0; i < s.getChildSgroupCount(); ++i) {
            setResiduesRecursively(s.getChildSgroup(i), type, residueType);
        }
    }

    private static void fixBeilsteinRDF(Molecule mol) {
        MolImportUtil.fixBeilsteinRDF(mol);
    }

    private void reCalcRxn(Molecule m) {
        MolImportX.reCalcRxn(m);
    }

    private int readRxnV2(Molecule m) throws MolFormatException, IOException {
        return MolImportX.readRxnV2(this, m);
    }

    private int readRxnV3(Molecule m) throws MolFormatException, IOException {
        return MolImportX.readRxnV3(this, m, this.getVersionNumber());
    }

    private boolean readRgfV2(Molecule m, boolean isSdf) throws MolFormatException, IOException {
        this.inputIsRgfV2 = true;
        return MolImportX.readRgfV2(this, m, isSdf);
    }

    private void readCtab2V3(Molecule m) throws MolFormatException, IOException {
        MolImportX.readCtab2V3(this, m, this.getVersionNumber());
    }

    private void correctMUL(MultipleSgroup group) {
        MolImportX.correctMUL(group);
    }

    private void readRlogicLine(int atno, boolean v3k, Object[] txtBlock) throws MolFormatException, IOException {
        MolImportX.readRlogicLine(this, atno, v3k, txtBlock);
    }

    private void readRgroupBlockV3(RgMolecule molecule) throws MolFormatException, IOException {
        MolImportX.readRgroupBlockV3(this, molecule, this.getVersionNumber());
    }

    /**
     * Maps radical codes 1, 2 and 3 to the values 6, 1 and 10; any other code is shifted left by
     * 10 bits before being stored.
     */
    static void setRadical(MolAtom a, int value) {
        switch (value) {
            case 1: {
                value = 6;
                break;
            }
            case 2: {
                value = 1;
                break;
            }
            case 3: {
                value = 10;
                break;
            }
            default: {
                value <<= 10;
                break;
            }
        }
        a.setRadical(value);
    }

    /**
     * Sends the text through SimpleTeX twice: once from the short notation to TeX with mode 1,
     * then back to short notation with mode 0.
     */
    static String convertMDL2Short(String text) {
        text = SimpleTeX.convertShort2TeX(text, 1);
        text = SimpleTeX.convertTeX2Short(text, 0);
        return text;
    }

    /**
     * Multiple groups keep the subscript as read, while other groups get it converted with
     * convertMDL2Short; a rejected subscript is rethrown as MolFormatException with the same
     * message.
     */
    static void setSgroupSubscript(Sgroup g, String subscript) throws MolFormatException {
        if (!(g instanceof MultipleSgroup)) {
            subscript = convertMDL2Short(subscript);
        }
        try {
            g.setSubscript(subscript);
        }
        catch (IllegalArgumentException iaex) {
            throw new MolFormatException(iaex.getMessage());
        }
    }
}
