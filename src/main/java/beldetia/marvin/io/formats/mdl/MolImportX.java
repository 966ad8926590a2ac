/*
 * Turns MDL connection-table text into Molecule, RxnMolecule and RgMolecule objects: V2000
 * reaction files and RGfiles, V3000 reaction files, and V3000 CTABs with their atom, bond,
 * link-node, S-group, 3D, collection and R-group blocks. The MolImport passed to every reader
 * holds the shared cursor: molInputStream, currentLine and currentColumn. readLineV3 loads one
 * logical V3000 line and resets the column, and atoiV3, atofV3, readWordV3 and readTypeV3 then
 * consume that line left to right. Block readers nest from readRxnV3 or readCtab2V3 through
 * readCtabV3 down to the per-block readers. Most of these finish by reading and checking their END
 * line.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holder of static readers. Every method works only on the MolImport and molecule objects handed
 * to it.
 */
class MolImportX implements StereoConstants {

    /**
	 * Assure that default layout is applied to RxnMolecules whose components have not yet been arranged.
	 */
    static void reCalcRxn(Molecule mol) {
        // When mol leads to no reaction, nothing happens. Otherwise arrangeComponents runs only
        // when the layout check below fails, so reactions that are already laid out keep their
        // coordinates.
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null && unarrangedComponents(rxn)) {
            mol.arrangeComponents();
        }
    }

    /**
	 * Check if the components are not arranged in the way that is produced by the RxnMolecule.arrangeComponents()
	 * method.
	 */
    private static boolean unarrangedComponents(RxnMolecule rxn) {
        // Holds the step from the previous component's center to the one before it. Because it
        // starts at zero, the direction test cannot fail for the first pair, so only overlap is
        // checked there.
        double xx = 0;
        double yy = 0;
        double zz = 0;
        DPoint3 prevdim = new DPoint3();
        DPoint3 prevcenter = new DPoint3();
        DPoint3 dim = new DPoint3();
        DPoint3 center = new DPoint3();
        // Reactants and then products are walked as one index range. Agents take no part in the
        // test.
        int rn = rxn.getReactantCount();
        int n = rn + rxn.getProductCount();
        // An empty reaction counts as arranged, so nothing is moved.
        if (n == 0) return false;
        Molecule comp = ((rn > 0) ? rxn.getReactant(0) : rxn.getProduct(0));
        Molecule last = comp;
        last.calcOutRect(prevdim);
        last.calcOutRectCenter(prevcenter);
        for (int i = 1; i < n; i++) {
            // An index below rn selects reactant i, otherwise product i - rn. With 2 reactants and
            // 2 products, i = 3 picks product 1.
            comp = ((i < rn) ? rxn.getReactant(i) : rxn.getProduct(i - rn));
            comp.calcOutRect(dim);
            comp.calcOutRectCenter(center);
            // The dot product of this step with the previous step is negative when the chain of
            // centers turns back. Centers at x = 0, 5, 3 give steps +5 and -2, a dot product of
            // -10, so the reaction is unarranged. Neighbours whose boxes overlap also fail.
            if ((center.x - prevcenter.x) * xx + (center.y - prevcenter.y) * yy + (center.z - prevcenter.z) * zz <= -1.0E-4 || overlapping(prevdim, prevcenter, dim, center)) {
                return true;
            }
            // The step and the current box are remembered, so the next component is compared with
            // this one.
            xx = center.x - prevcenter.x;
            yy = center.y - prevcenter.y;
            zz = center.z - prevcenter.z;
            prevdim.set(dim);
            prevcenter.set(center);
        }
        return false;
    }

    /**
	 * Check if the outrects of two molecules overlap, which would imply that the molecules are not arranged by the
	 * RxnMolecule.arrangeComponents() method
	 */
    private static boolean overlapping(DPoint3 dim1, DPoint3 center1, DPoint3 dim2, DPoint3 center2) {
        // On each axis the center distance is compared with 0.4 times the summed extents, which is
        // 80 percent of half their sum. All three axes must be that close. On x, widths 4 and 6
        // with centers 3 apart give 3 <= 4, so x counts as overlapping. The 1.0E-4 slack on z lets
        // flat components of zero depth at the same z qualify.
        return (Math.abs(center2.x - center1.x) <= 0.4 * (dim2.x + dim1.x) && Math.abs(center2.y - center1.y) <= 0.4 * (dim2.y + dim1.y) && Math.abs(center2.z - center1.z) <= 0.4 * (dim2.z + dim1.z) + 1.0E-4);
    }

    /**
	 * Reads V2000 (Rx|Rg)files.
     * @param mi MolImport instance.
     * @param mol Molecule instance.
	 * @throws NumberFormatException
	 *             when failed to parse a value
	 * @return the combined flags of the read components, or -1 if the input is not a Rxnfile.
	 */
    static int readRxnV2(MolImport mi, Molecule mol) throws MolFormatException, IOException {
        RxnMolecule rxn = null;
        RgMolecule rg = null;
        // A RxnMolecule is filled directly. For an RgMolecule the reaction goes into its root when
        // that is a reaction, or into a new one that replaces the root at the end. Any other type
        // leaves rxn null and raises the error below.
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
            rxn.setInputFormat(mi.inputIsRDF ? "rdf" : "rxn");
        } else if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
            rg.clearForImport(mi.inputIsRDF ? "rdf" : "rxn");
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            } else {
                rxn = new RxnMolecule();
            }
            rxn.setInputFormat(mi.inputIsRDF ? "rdf" : "rxn");
        }
        if (rxn == null) {
            throw new MolFormatException("Cannot read Rxnfile, argument is not a RxnMolecule");
        }
        MolInputStream is = mi.molInputStream;
        String[] str = new String[3];
        // The first three lines are read straight from the stream. Fewer lines, or a first line
        // without $RXN, gives -1, and the lines read stay consumed.
        for (int i = 0; i < 3; i++) {
            if ((str[i] = is.readLine()) == null) {
                return -1;
            }
        }
        if (!str[0].startsWith("$RXN")) {
            return -1;
        }
        // The line after the three header lines is taken as the reaction name. It is stored as
        // comment on the reaction and on the R-group molecule.
        mi.readLine();
        String name = mi.currentLine;
        rxn.setComment(name);
        if (rg != null) {
            rg.setComment(name);
        }
        // The counts line is read as three 3-character fields from column 0: reactants, products
        // and agents. A negative agent count is treated as none.
        mi.readLine();
        mi.currentColumn = 0;
        int nrt = mi.atoiV2(3);
        int npd = mi.atoiV2(3);
        int nag = mi.atoiV2(3);
        if (nag < 0) {
            nag = 0;
        }
        // Components get roles by file order: below nrt reactant, below nrpaend product, the rest
        // agent. With nrt 2, npd 1 and nag 1, components 0 and 1 take role 0, component 2 role 1
        // and component 3 role 2.
        int nrpaend = nrt + npd;
        int nsum = nrpaend + nag;
        int flags = 0;
        // A second importer reads each component's CTAB from the same stream, so both importers
        // advance one shared input. Its options are set again before every component.
        MolImport mi2 = new MolImport();
        mi2.setOptions("b1.54");
        mi2.setMolInputStream(is);
        int comp = 0;
        while (comp < nsum) {
            String line = mi.currentLine;
            // The $MOL marker may already be in mi.currentLine, copied back after the previous
            // component. Otherwise the next stream line must be $MOL. At end of input the error
            // names the missing component by its number.
            if (line == null || !line.startsWith("$MOL")) {
                if ((line = is.readLine()) == null) {
                    throw new MolFormatException("Unexpected end of Rxnfile before " + (comp < nrt ? "reactant " + (comp + 1) : "product " + (comp - nrt + 1)));
                } else if (!line.startsWith("$MOL")) {
                    throw new MolFormatException("Unexpected line in Rxnfile ($MOL expected)");
                }
            }
            // The component's header lines are read through mi. A null result means the input
            // ended.
            Object[] hdr = mi.readHeader();
            if (hdr == null) {
                throw new MolFormatException("Unexpected end of Rxnfile");
            }
            Molecule mol2 = new Molecule();
            try {
                mi2.setOptions("b1.54");
                mi2.setMolInputStream(is);
                int flags2 = mi2.readCtab(mol2, hdr, null, null, null);
                // mi2 leaves its last read line in currentLine. Copying it into mi lets the next
                // pass reuse a $MOL line that was already read.
                mi.currentLine = mi2.currentLine;
                mi.currentColumn = 0;
                if (flags2 < 0) {
                    throw new MolFormatException("Reactant or product in bad format");
                }
                // The format flags of all components are ORed together. FORMATS is indexed with
                // the accumulated value, and bit 1 later selects the "cs" format names.
                flags |= flags2;
                mol2.setInputFormat(MolImport.FORMATS[flags]);
                rxn.addComponent(mol2, comp < nrt ? 0 : comp < nrpaend ? 1 : 2);
                comp++;
            } catch (NumberFormatException e) {
                throw new MolFormatException("Cannot read Rxnfile, molecule is not in MDL mol format");
            }
        }
        if ((flags & 1) != 0) {
            rxn.setInputFormat(mi.inputIsRDF ? "csrdf" : "csrxn");
            if (rg != null) rg.setInputFormat("csrgf");
        }
        // The valence check runs once, after every component has been added.
        rxn.valenceCheck();
        if (rg != null) {
            // addProperties receives the reaction's property set and the current root's before rxn
            // is set as the new root.
            MolImportUtil.addProperties(rxn.properties(), rg.getRoot().properties());
            rg.setRoot(rxn);
        }
        // molfileVersion tells the caller that V2000 input was read.
        mi.molfileVersion = 2;
        return flags;
    }

    /**
	 * Reads V3000 (Rx|Rg)files.
     * @param mi MolImport instance.
     * @param mol Molecule instance.
     * @param options MolImport options.
	 * @throws NumberFormatException
	 * @return 4 for success, -1 if the input is not a V3000 Rxnfile
	 */
    static int readRxnV3(MolImport mi, Molecule mol, int options) throws MolFormatException, IOException {
        RxnMolecule rxn = null;
        RgMolecule rg = null;
        // Targets are chosen as in readRxnV2, with the V3 format names.
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
            rg.clearForImport(mi.inputIsRDF ? "rdf:V3" : "rxn:V3");
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
                rxn = (RxnMolecule) root;
            } else {
                rxn = new RxnMolecule();
            }
        }
        rxn.setInputFormat(mi.inputIsRDF ? "rdf:V3" : "rxn:V3");
        MolInputStream is = mi.molInputStream;
        String[] str = new String[3];
        // Three raw lines are read. Only a first line starting with "$RXN V3000" is accepted;
        // otherwise -1 is returned and the lines stay consumed.
        for (int i = 0; i < 3; i++) {
            if ((str[i] = is.readLine()) == null) {
                return -1;
            }
        }
        if (!str[0].startsWith("$RXN V3000")) {
            return -1;
        }
        // The fourth line becomes the comment of the reaction and of the R-group molecule.
        mi.readLine();
        String name = mi.currentLine;
        rxn.setComment(name);
        if (rg != null) {
            rg.setComment(name);
        }
        // From here on, lines go through readLineV3, which drops the line prefix and joins
        // continuation lines.
        String line = readLineV3(mi);
        if (line == null || !line.startsWith("COUNTS ")) {
            throw new MolFormatException("COUNTS line expected");
        }
        // Column 7 is just past "COUNTS ". atoiV3 gives -1 for a missing number, and only the
        // first two counts are checked. A missing agent count therefore stays -1: an AGENT block
        // then reads no components, and a missing AGENT block raises no error.
        mi.currentColumn = 7;
        int[] counts = new int[3];
        counts[0] = atoiV3(mi);
        counts[1] = atoiV3(mi);
        counts[2] = atoiV3(mi);
        if (counts[0] < 0 || counts[1] < 0) {
            throw new MolFormatException("Numbers in COUNTS line are missing or negative");
        }
        line = readLineV3(mi);
        String[] compTypes = new String[] { "REACTANT", "PRODUCT", "AGENT" };
        // Blocks are accepted only in the order REACTANT, PRODUCT, AGENT. A block may be missing
        // when its count is not positive, but a positive count without its block throws. The block
        // index t doubles as the component role.
        for (int t = 0; t < compTypes.length; t++) {
            if (line != null && line.startsWith("BEGIN " + compTypes[t])) {
                // Each component must open with BEGIN CTAB. readCtabV3 consumes lines through END
                // CTAB, so the next readLineV3 sees the line after it.
                for (int i = 0; i < counts[t]; i++) {
                    line = readLineV3(mi);
                    if (line == null || !line.startsWith("BEGIN CTAB")) {
                        throw new MolFormatException("BEGIN CTAB expected");
                    }
                    Molecule mol2 = new Molecule();
                    readCtabV3(mi, mol2, options);
                    mol2.setInputFormat(mi.inputIsRDF ? "rdf:V3" : "rxn:V3");
                    rxn.addComponent(mol2, t == 0 ? 0 : t == 1 ? 1 : 2);
                }
                line = readLineV3(mi);
                if (line == null || !line.startsWith("END " + compTypes[t])) {
                    throw new MolFormatException("END " + compTypes[t] + " expected");
                }
                line = readLineV3(mi);
            } else if (counts[t] > 0) {
                throw new MolFormatException(compTypes[t] + " block expected");
            }
        }
        // After the component blocks there must still be a line for the checks below.
        if (line == null) {
            throw new MolFormatException("Unexpected end of file");
        }
        // Trailing RGROUP blocks are valid only for an RgMolecule. readRgroupBlockV3 leaves the
        // line after END RGROUP in mi.currentLine, and that line drives this loop.
        while (line != null && line.startsWith("BEGIN RGROUP ")) {
            if (rg == null) {
                throw new MolFormatException("Cannot read Rgroups into RxnMolecule, use RgMolecule instead");
            }
            readRgroupBlockV3(mi, rg, options);
            line = mi.currentLine;
        }
        mi.checkEnd();
        line = mi.currentLine;
        // If the current line starts a further $RXN record, it is pushed back to the stream so the
        // next read can begin with it.
        if (line != null && line.startsWith("$RXN")) {
            is.putBackLine();
        }
        rxn.valenceCheck();
        if (rg != null) {
            MolImportUtil.addProperties(rxn.properties(), rg.getRoot().properties());
            rg.setRoot(rxn);
        }
        mi.molfileVersion = 3;
        // The fixed value 4 tells the caller a V3000 reaction was read, and molfileVersion is set
        // to 3.
        return 4;
    }

    /**
	 * Reads V2000 RGfiles.
     * @param mi MolImport instance.
     * @param mol Molecule instance.
     * @param hetero Whether to try reading SDF data after the RGfile.
	 * @throws NumberFormatException
	 *             when failed to parse a value
	 * @return true for success
	 */
    static boolean readRgfV2(MolImport mi, Molecule mol, boolean hetero) throws MolFormatException, IOException {
        // Only an RgMolecule can hold both the root structure and the R-group members.
        if (!(mol instanceof RgMolecule)) {
            throw new MolFormatException("Cannot read RGfile, argument is not RgMolecule");
        }
        RgMolecule rg = (RgMolecule) mol;
        MolInputStream is = mi.molInputStream;
        // Three raw lines are read. A first line without "$MDL " returns false. A $MDL line not
        // followed by $MOL and $HDR falls through to the error at the end.
        String[] str = new String[3];
        for (int i = 0; i < 3; i++) {
            if ((str[i] = is.readLine()) == null) {
                return false;
            }
        }
        if (!str[0].startsWith("$MDL ")) {
            return false;
        }
        if (str[1].equals("$MOL") && str[2].equals("$HDR")) {
            // A second importer reads the header and the root from the same stream, and later each
            // R-group member.
            MolImport mi2 = new MolImport();
            mi2.setOptions("b1.54");
            mi2.setMolInputStream(is);
            Object[] hdr = mi2.readHeader();
            int i = 0;
            // The header section must be closed by $END HDR and followed by $CTAB.
            while (i < 2) {
                if ((str[i] = is.readLine()) == null) {
                    throw new MolFormatException("Unexpected end of RGfile");
                }
                i++;
            }
            if (!str[0].equals("$END HDR") || !str[1].equals("$CTAB")) {
                throw new MolFormatException("Bad RGfile");
            }
            int flags = 0;
            Object[] reslo = new Object[2];
            List rlogic = new ArrayList();
            List arng = new ArrayList();
            String line;
            // The next line is peeked and pushed back, so the root reader still sees it. $RXN
            // there means the root is a reaction.
            line = is.readLine();
            is.putBackLine();
            if (line.equals("$RXN")) {
                // After a reaction root come M  LOG lines. Each one is parsed into reslo, and its
                // packed logic and range are kept at the same index in rlogic and arng.
                flags = readRxnV2(mi2, rg);
                while ((line = mi2.currentLine) != null && line.startsWith("M  LOG")) {
                    readRlogicLine(mi2, 0, false, reslo);
                    rlogic.add((Integer) reslo[0]);
                    arng.add((String) reslo[1]);
                    mi2.readLine();
                }
                if (line == null) {
                    throw new MolFormatException("Unexpected end of RGfile after the root structure (a reaction)");
                }
            } else {
                Molecule mol2 = rg;
                // For a molecule root, the CTAB reader gets reslo, rlogic and arng and collects
                // the R-logic lines itself.
                flags = mi2.readCtab(mol2, hdr, reslo, rlogic, arng);
                if (flags < 0) {
                    throw new MolFormatException("Root structure in bad format");
                }
            }
            // Bit 1 of the returned flags selects the "cs" names, and RDF input takes the rdf
            // names.
            if (mi.inputIsRDF) {
                rg.setInputFormat((flags & 1) != 0 ? "csrdf" : "rdf");
            } else {
                rg.setInputFormat((flags & 1) != 0 ? "csrgf" : "rgf");
            }
            // The root reader must stop on the $END CTAB line.
            if ((line = mi2.currentLine) == null) {
                throw new MolFormatException("Unexpected end of RGfile after the root structure");
            }
            if (!line.equals("$END CTAB")) {
                throw new MolFormatException("Bad RGfile");
            }
            // Each $RGP block has an integer id line, then any number of $CTAB members each closed
            // by $END CTAB, then $END RGP. All members of one block are added under the same id.
            while ((line = is.readLine()) != null && line.equals("$RGP")) {
                if ((line = is.readLine()) == null) {
                    throw new MolFormatException("Unexpected end of RGfile");
                }
                String s = line.trim();
                int id = 0;
                try {
                    id = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    throw new MolFormatException("Rgroup id \"" + s + "\" is not an integer");
                }
                while ((line = is.readLine()) != null && line.equals("$CTAB")) {
                    Molecule mol2 = new Molecule();
                    mi2.setOptions("b1.54");
                    mi2.setMolInputStream(is);
                    if (mi2.readCtab(mol2, hdr, null, null, null) < 0) {
                        throw new MolFormatException("Rgroup in bad format");
                    }
                    // The generator program of the last member read is copied to the outer
                    // importer.
                    mi.generatorProgram = mi2.generatorProgram;
                    rg.addRgroup(id, mol2);
                    if (mi2.currentLine != null && !mi2.currentLine.equals("$END CTAB")) {
                        throw new MolFormatException("Bad RGfile");
                    }
                }
                if (line == null) {
                    throw new MolFormatException("Unexpected end of RGfile");
                } else if (!line.equals("$END RGP")) {
                    throw new MolFormatException("Bad RGfile");
                }
            }
            // R-logic is applied only after all R-groups exist, because findRgroupIndex must find
            // the group. Logic whose id, taken with RG_ID_MASK, matches no group is dropped.
            for (int k = 0; k < rlogic.size(); k++) {
                int logic = (Integer) rlogic.get(k);
                int idx = rg.findRgroupIndex(logic & RgMolecule.RG_ID_MASK);
                if (idx >= 0) {
                    String range = (String) arng.get(k);
                    try {
                        rg.setRlogic(idx, logic);
                        rg.setRlogicRange(idx, range);
                    } catch (IllegalArgumentException e) {
                        throw new MolFormatException(e.getMessage());
                    }
                }
            }
            rg.valenceCheck();
            // The line that ended the $RGP loop decides what follows. Anything other than $END
            // MOL, including end of input, returns at once. $END MOL moves on one line and, when
            // hetero is set, SDF data is tried next.
            if (line == null || !line.equals("$END MOL")) {
                return true;
            }
            mi.readLine();
            if (hetero) {
                mi.tryReadingSDF(rg, flags);
            }
            return true;
        }
        throw new MolFormatException("Not in MDL RGfile format");
    }

    /* ------------------------ V3000  functions --------------------- */
    /**
	 * Reads a V3000 mol file
     * @param mi MolImport instance.
     * @param mol Molecule instance.
     * @param options MolImport options.
	 * @throws MolFormatException
     * @throws IOException
	 */
    static void readCtab2V3(MolImport mi, Molecule mol, int options) throws MolFormatException, IOException {
        readCtabV3(mi, mol, options);
        // One more logical line is read, so mi.currentLine holds the line after END CTAB.
        // readCtabV3 alone stops on END CTAB.
        readLineV3(mi);
    }

    /**
	 * Read a V3000 CTAB section of a RXN or mol file.
     * @param mi MolImport instance.
     * @param mol Molecule instance.
     * @param options MolImport options.
	 * @throws MolFormatException
     * @throws IOException
	 */
    private static void readCtabV3(MolImport mi, Molecule mol, int options) throws MolFormatException, IOException {
        // A CTAB body must start with a COUNTS line.
        String line = readLineV3(mi);
        if (line == null || !line.startsWith("COUNTS ")) {
            throw new MolFormatException("COUNTS line missing from V30 CTAB");
        }
        // Column 7 is past "COUNTS ". Five counts are required, and a missing one reads as -1 and
        // throws. A nonzero chiral flag makes the stereo absolute.
        mi.currentColumn = 7;
        int natoms = atoiV3(mi);
        int nbonds = atoiV3(mi);
        int nsgroups = atoiV3(mi);
        int n3dcnstr = atoiV3(mi);
        int chiral = atoiV3(mi);
        if (natoms < 0 || nbonds < 0 || nsgroups < 0 || n3dcnstr < 0 || chiral < 0) {
            throw new MolFormatException("Bad COUNTS: less than 5 nonnegative numbers specified");
        }
        mol.setAbsStereo(chiral != 0);
        // A sixth number, if present, is read and discarded.
        atoiV3(mi);
        line = readLineV3(mi);
        // When there is no atom block and no atoms, reading ends here and endReuse receives 0 as
        // the atom count. The line just read stays consumed.
        if (!line.startsWith("BEGIN ATOM") && natoms == 0) {
            mol.endReuse(natoms);
            return;
        }
        // atomMap translates 1-based atom numbers in the file into atom positions. The atom block
        // fills it and the bond block reads it.
        int[] atomMap = new int[natoms];
        // Attachment points gathered from ATTCHPT words are turned into atoms only at the end of
        // this method, after every block has been read.
        HashMap<MolAtom, ArrayList<Integer>> atfatoms = readAtomBlockV3(mi, mol, natoms, options, atomMap);
        line = readLineV3(mi);
        // The bond block is optional and, when present, follows the atom block directly.
        if (line != null && line.startsWith("BEGIN BOND")) {
            readBondBlockV3(mi, mol, nbonds, atomMap);
            line = readLineV3(mi);
        }
        // The remaining blocks may come in any order until END CTAB. Unknown BEGIN blocks are
        // skipped up to their matching END line, and any other line throws.
        while (line != null && !line.startsWith("END CTAB")) {
            if (line.startsWith("LINKNODE")) {
                // readLineV3 reset the column to 0, so adding 8 moves past "LINKNODE".
                mi.currentColumn += 8;
                readLinkNodeV3(mi, mol);
            } else if (line.startsWith("BEGIN SGROUP")) {
                readSgroupBlockV3(mi, mol, nsgroups);
                // After the S-group block, S-groups left empty are reparented by MolImportUtil.
                MolImportUtil.reparentEmptySgroups(mol);
            } else if (line.startsWith("BEGIN OBJ3D")) {
                read3DBlockV3(mi, n3dcnstr);
            } else if (line.startsWith("BEGIN COLLECTION")) {
                readCollectionBlockV3(mi, mol);
            } else if (line.startsWith("BEGIN ")) {
                String blockName = line.substring(6).trim();
                do {
                    line = readLineV3(mi);
                } while (line != null && !line.startsWith("END " + blockName));
                if (line == null) {
                    throw new MolFormatException("Premature end of file");
                }
            } else {
                throw new MolFormatException("Unexpected line in CTAB");
            }
            line = readLineV3(mi);
        }
        if (line == null) {
            throw new MolFormatException("Premature end of file");
        }
        // The atom count given to endReuse includes one atom for each attachment point that
        // addAttachmentPoints adds.
        mol.endReuse(natoms + addAttachmentPoints(atfatoms));
    }

    static void correctMUL(MultipleSgroup sg) {
        // Applies only when no atom of the multiple S-group is marked as repeating unit. The
        // group's graph is split into fragments, and each fragment is kept only if it is not
        // similar to one already kept, so the first copy wins. The atoms of the kept fragments are
        // then marked. Three similar copies give one representative; two different fragments both
        // stay.
        if (sg.getRepeatingUnitAtomCount() == 0) {
            MoleculeGraph[] sgs = sg.getSgroupGraph().findFrags(SelectionMolecule.class);
            List frags = new ArrayList();
            frags.add(sgs[0]);
            for (int i = 1; i < sgs.length; i++) {
                int j = 0;
                while (j < frags.size()) {
                    if (((MoleculeGraph) frags.get(j)).isSimilarTo(sgs[i])) break;
                    j++;
                }
                if (j == frags.size()) frags.add(sgs[i]);
            }
            for (int i = 0; i < frags.size(); i++) {
                MoleculeGraph mg = (MoleculeGraph) frags.get(i);
                for (int j = 0; j < mg.getAtomCount(); j++) sg.setRepeatingUnitAtom(mg.getAtom(j), true);
            }
        }
    }

    static void readRlogicLine(MolImport mi, int atno, boolean v3k, Object[] reslo) throws MolFormatException, IOException {
        // Builds reslo[0], a packed int of R-group id, if-then id and rest-H flag, and reslo[1],
        // the range text. A null reslo reads nothing. V3000 lines take the id from atno and are
        // read from column 6, past "RLOGIC". V2000 lines are fixed-width and carry their own id.
        mi.currentColumn = 6;
        if (reslo != null) {
            int ifthen;
            int restH;
            String range;
            if (v3k) {
                ifthen = atoiV3(mi);
                restH = atoiV3(mi);
                String line = mi.currentLine;
                int col = mi.currentColumn;
                // In V3000 the range is the rest of the line after one separator character. With
                // nothing left, it defaults to ">0".
                if (line.length() >= col + 1) range = line.substring(col + 1).trim(); else range = ">0";
            } else {
                // In V2000 the first 3-character field is skipped. The id, if-then id and rest-H
                // come from 4-character fields, and the range starts at column 24.
                mi.atoiV2(3);
                atno = mi.atoiV2(4);
                ifthen = mi.atoiV2(4);
                restH = mi.atoiV2(4);
                String line = mi.currentLine;
                if (line.length() > 24) range = line.substring(24).trim(); else range = ">0";
            }
            // A range wrapped in double quotes is unwrapped. A lone quote is rejected, and an
            // opening quote without a closing one is kept as it is.
            if (range.startsWith("\"")) {
                if (range.length() == 1) {
                    throw new MolFormatException("Invalid R-logic range " + range);
                } else if (range.endsWith("\"")) {
                    range = range.substring(1, range.length() - 1);
                }
            }
            atno = atno & RgMolecule.RG_ID_MASK;
            ifthen = ifthen & RgMolecule.RG_ID_MASK;
            // A nonzero rest-H becomes Integer.MIN_VALUE, the sign bit, so it can be ORed into the
            // packed value.
            if (restH != 0) restH = Integer.MIN_VALUE;
            // An empty range, or a pair of quotes, defaults to ">0".
            if (range.length() == 0 || range.equals("\"\"")) range = ">0";
            atno = atno | restH;
            // A positive if-then id sets RG_ID2_FLAG and is stored shifted by RG_ID2_OFF. Id 1,
            // if-then 2 and rest-H 1 give Integer.MIN_VALUE | 1 | RG_ID2_FLAG | (2 << RG_ID2_OFF).
            if (ifthen > 0) atno = atno | RgMolecule.RG_ID2_FLAG | (ifthen << RgMolecule.RG_ID2_OFF);
            reslo[0] = new Integer(atno);
            reslo[1] = range;
        }
    }

    /**
	 * Reads a V30 atom block section in a mol(ecule) file.
     *
     * @param mi    MolImport instance.
     * @param mol   Molecule instance.
     * @param natoms    Number of atoms.
     * @param options   MolImport options.
     * @param atomMap   Atom map data.
	 * @throws NumberFormatException thrown when failed to parse a value
	 * @return Map containing atoms with attachment points and list of their attachment points
	 */
    static HashMap<MolAtom, ArrayList<Integer>> readAtomBlockV3(MolImport mi, Molecule mol, int natoms, int options, int[] atomMap) throws MolFormatException, IOException, NumberFormatException {
        String word;
        int ival;
        // Stays true only while every atom lies at the origin within 5e-5 on x, y and z. In that
        // case the molecule gets dimension 0.
        boolean only2D = true;
        MolAtom atom;
        double zcoord;
        HashMap<MolAtom, ArrayList<Integer>> attachedAtoms = new HashMap<>();
        for (int i = 0; i < natoms; i++) {
            // An atom line holds the file atom number, type, x, y, z and atom map, then KEY=value
            // words.
            readLineV3(mi);
            ival = atoiV3(mi);
            // When the given array is shorter than natoms, it is replaced by one of natoms entries
            // that keeps the earlier values.
            if (i >= atomMap.length) {
                int[] arr = new int[natoms];
                System.arraycopy(atomMap, 0, arr, 0, atomMap.length);
                atomMap = arr;
            }
            // File numbers outside 1..atomMap.length get no mapping entry.
            if (ival >= 1 && ival <= atomMap.length) {
                atomMap[ival - 1] = i;
            }
            atom = mol.reuseAtom(0, i);
            readTypeV3(mi, atom);
            double xcoord = atofV3(mi);
            double ycoord = atofV3(mi);
            zcoord = atofV3(mi);
            atom.setXYZ(xcoord, ycoord, zcoord);
            // The charge is reset before the words are parsed, so a reused atom gets a nonzero
            // charge only from a CHG word.
            atom.setCharge(0);
            // An atom away from the x-y origin clears only2D0. A z beyond 5e-5 in either direction
            // marks the molecule 3D at once.
            boolean only2D0 = (xcoord > -5e-05 && xcoord < 5e-05 && ycoord > -5e-05 && ycoord < 5e-05);
            if (zcoord < -5e-05 || zcoord > 5.0E-5) {
                mol.setDim(3);
                only2D0 = false;
            }
            only2D = only2D & only2D0;
            atom.setAtomMap(atoiV3(mi));
            while ((word = readWordV3(mi)) != null) {
                if (word.startsWith("CHG=")) {
                    // An optional '+' after CHG= is skipped: "CHG=+2" gives 2 and "CHG=-1" gives
                    // -1.
                    word = word.substring((word.charAt(4) == '+') ? 5 : 4);
                    try {
                        ival = Integer.parseInt(word);
                        atom.setCharge(ival);
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Charge \"" + word + "\" is not an integer");
                    }
                } else if (word.startsWith("CFG=")) {
                    word = word.substring(4);
                    try {
                        ival = Integer.parseInt(word);
                        // The parity number is converted by decodeMDLParity and written into the
                        // flag bits selected by mask 7.
                        atom.setFlags(MolImport.decodeMDLParity(ival), 7);
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Parity \"" + word + "\" is not an integer");
                    }
                } else if (word.startsWith("RAD=")) {
                    word = word.substring(4);
                    try {
                        int iv = Integer.parseInt(word);
                        MolImport.setRadical(atom, iv);
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Radical \"" + word + "\" is not an integer");
                    }
                } else if (word.startsWith("MASS=")) {
                    atom.setMassno(Integer.parseInt(word.substring(5)));
                } else if (word.startsWith("VAL=")) {
                    int val = Integer.parseInt(word.substring(4));
                    // A file value of -1 becomes 0 and 0 becomes -1; other values pass unchanged.
                    // VAL=-1 stores 0, VAL=0 stores -1 and VAL=4 stores 4.
                    switch(val) {
                        case -1:
                            val = 0;
                            break;
                        case 0:
                            val = -1;
                            break;
                    }
                    atom.setValenceProp(val);
                } else if (word.startsWith("HCOUNT=")) {
                    int hc = Integer.parseInt(word.substring(7));
                    // Uses the same swap as VAL, but only positive counts are stored. HCOUNT=0 and
                    // HCOUNT=-1 both leave the atom unchanged.
                    switch(hc) {
                        case -1:
                            hc = 0;
                            break;
                        case 0:
                            hc = -1;
                            break;
                    }
                    if (hc > 0) {
                        atom.setImplicitHcount(hc);
                    }
                } else if (word.startsWith("ATTCHPT=")) {
                    readATTCHPT(options, attachedAtoms, atom, word);
                } else if (word.startsWith("RGROUPS=")) {
                    // Only the word after RGROUPS= is used. For "RGROUPS=(1 5)" the next word "5)"
                    // loses its ')' and gives R-group 5. Any further ids come back as words that
                    // match no key.
                    word = readWordV3(mi);
                    if (word.endsWith(")")) {
                        word = word.substring(0, word.length() - 1);
                    }
                    ival = Integer.parseInt(word);
                    atom.setRgroup(ival);
                } else if (word.startsWith("INVRET=")) {
                    word = word.substring(7);
                    ival = Integer.parseInt(word);
                    atom.setReactionStereo(ival);
                } else if (word.startsWith("SUBST=")) {
                    ival = Integer.parseInt(word.substring(6));
                    // SUBST=0 is skipped, -1 is stored as 0 in query property "s", and other
                    // values pass through. UNSAT and RBCNT below follow the same pattern, except
                    // that UNSAT has no -1 mapping.
                    if (ival == 0) {
                        continue;
                    }
                    if (ival == -1) {
                        ival = 0;
                    }
                    atom.setQProp("s", ival);
                } else if (word.startsWith("UNSAT=")) {
                    ival = Integer.parseInt(word.substring(6));
                    if (ival == 0) {
                        continue;
                    }
                    atom.setQProp("u", ival);
                } else if (word.startsWith("RBCNT=")) {
                    ival = Integer.parseInt(word.substring(6));
                    if (ival == 0) {
                        continue;
                    }
                    if (ival == -1) {
                        ival = 0;
                    }
                    atom.setQProp("rb", ival);
                }
            }
        }
        // With every atom at the origin the dimension becomes 0. Otherwise it is raised to at
        // least 2, and a 3D setting from a nonzero z is kept.
        if (only2D) {
            mol.setDim(0);
        } else {
            if (mol.getDim() < 2) {
                mol.setDim(2);
            }
        }
        // The line after the last atom must be END ATOM.
        readLineV3(mi);
        if (!mi.currentLine.startsWith("END ATOM")) {
            throw new MolFormatException("Atom block does not end with `END ATOM'");
        }
        return attachedAtoms;
    }

    /**
	 * Adds the R-group attachment points collected from ATTCHPT properties to their atoms (-1 means both point 1 and
	 * point 2) and returns the number of added atoms.
	 */
    private static int addAttachmentPoints(HashMap<MolAtom, ArrayList<Integer>> attachedAtoms) {
        int n = 0;
        // Atoms are visited in HashMap order, so attachment points are added across atoms in no
        // file order.
        Iterator iter = attachedAtoms.keySet().iterator();
        while (iter.hasNext()) {
            MolAtom atom = (MolAtom) iter.next();
            Iterator points = ((ArrayList) attachedAtoms.get(atom)).iterator();
            while (points.hasNext()) {
                int p = ((Integer) points.next()).intValue();
                // The value -1 stands for both points: points 1 and 2 are added and n grows by 2.
                // Each new point is placed next to its atom by CleanUtil.setBestLigandPosition.
                if (p == -1) {
                    CleanUtil.setBestLigandPosition(atom, atom.addRgroupAttachmentPoint(1, 1));
                    CleanUtil.setBestLigandPosition(atom, atom.addRgroupAttachmentPoint(2, 1));
                    n += 2;
                } else {
                    CleanUtil.setBestLigandPosition(atom, atom.addRgroupAttachmentPoint(p, 1));
                    n++;
                }
            }
        }
        return n;
    }

    private static void readATTCHPT(int options, HashMap<MolAtom, ArrayList<Integer>> attachedAtoms, MolAtom atom, String word) {
        // Handles one ATTCHPT word. When options is below 541, the value is stored as the atom's
        // attach flag, with -1 turned into 3. Otherwise it is appended to the atom's list in
        // attachedAtoms for addAttachmentPoints, so repeated words on one atom add several
        // entries.
        int p = Integer.parseInt(word.substring(8));
        if (options < 541) {
            if (p == -1) {
                p = 3;
            }
            atom.setAttach(p);
        } else {
            if (attachedAtoms.get(atom) == null) {
                ArrayList<Integer> points = new ArrayList<>();
                points.add(p);
                attachedAtoms.put(atom, points);
            } else {
                attachedAtoms.get(atom).add(p);
            }
        }
    }

    /**
	 * Reads V30 bond data
     * @param mi MolImport instance.
     * @param mol Molecule instance.
     * @param nbonds Bond count.
     * @param atomMap Atom map data.
	 * @throws NumberFormatException
	 */
    static void readBondBlockV3(MolImport mi, Molecule mol, int nbonds, int[] atomMap) throws MolFormatException, IOException, NumberFormatException {
        for (int i = 0; i < nbonds; i++) {
            readLineV3(mi);
            // A bond line holds the bond number (discarded), type, first atom and second atom,
            // then KEY=value words.
            atoiV3(mi);
            int ival = atoiV3(mi);
            // Type 8 becomes MolBond.ANY and types 1 to 7 are kept as read. Anything else throws.
            if (ival == 8) {
                ival = MolBond.ANY;
            } else if (ival < 1 || ival > 8) {
                throw new MolFormatException("Bad bond type " + ival);
            }
            int s = atoiV3(mi);
            int e = atoiV3(mi);
            // Atom numbers must lie in 1..atomMap.length and differ from each other. They are then
            // translated through atomMap into atom positions.
            if (s < 1 || s > atomMap.length || e < 1 || e > atomMap.length || s == e) {
                throw new MolFormatException("Invalid atom indices in bond definition (" + s + ", " + e + ")");
            }
            s = atomMap[s - 1];
            e = atomMap[e - 1];
            String word;
            while ((word = readWordV3(mi)) != null) {
                if (word.startsWith("CFG=")) {
                    // On a single bond, CFG values 1, 2 and 3 set UP, WAVY and DOWN, and other
                    // digits change nothing. On a double bond only 2 is accepted, and it sets bits
                    // 0xc0. Any other combination throws.
                    int btype = ival & MolBond.TYPE_MASK;
                    char c = word.charAt(4);
                    if (btype == MolBond.SINGLE) {
                        switch(c) {
                            case '1':
                                ival |= MolBond.UP;
                                break;
                            case '2':
                                ival |= MolBond.WAVY;
                                break;
                            case '3':
                                ival |= MolBond.DOWN;
                                break;
                        }
                    } else if (btype == MolBond.DOUBLE && c == '2') {
                        ival |= 0xc0;
                    } else {
                        throw new MolFormatException("Invalid CFG=" + c + " value for bond type " + btype + ".");
                    }
                } else if (word.startsWith("TOPO=")) {
                    // TOPO 1 marks a ring bond and 2 a chain bond; other values add nothing.
                    // STBOX=1 below adds STEREO2_CARE.
                    switch(word.charAt(5)) {
                        case '1':
                            ival |= MolBond.TOPOLOGY_RING;
                            break;
                        case '2':
                            ival |= MolBond.TOPOLOGY_CHAIN;
                            break;
                    }
                } else if (word.startsWith("STBOX=")) {
                    if (word.charAt(6) == '1') {
                        ival |= MolBond.STEREO2_CARE;
                    }
                } else if (word.startsWith("RXCTR=")) {
                    // The number after the last '=' is the reacting-center code. -1 and 15 map to
                    // not-center, and 1, 2, 4, 8 and 12 map to their flags. Other numbers add
                    // nothing, and a non-number throws NumberFormatException.
                    StringTokenizer st = new StringTokenizer(word, "=");
                    String siteStr = "";
                    while (st.hasMoreTokens()) {
                        siteStr = st.nextToken();
                    }
                    switch(new Integer(siteStr).intValue()) {
                        case -1:
                        case 15:
                            ival |= MolBond.RC_NOT_CENTER;
                            break;
                        case 1:
                            ival |= MolBond.RC_REACTING_CENTER;
                            break;
                        case 2:
                            ival |= MolBond.RC_NOT_MODIFIED;
                            break;
                        case 4:
                            ival |= MolBond.RC_MAKE_OR_BREAK;
                            break;
                        case 8:
                            ival |= MolBond.RC_CHANGE;
                            break;
                        case 12:
                            ival |= MolBond.RC_MAKE_AND_CHANGE;
                            break;
                    }
                }
            }
            MolAtom a = mol.getAtom(s);
            MolAtom b = mol.getAtom(e);
            // A second bond between the same two atoms is dropped, so the first definition wins.
            if (!a.isBoundTo(b)) {
                MolBond bond = new MolBond(a, b, ival);
                mol.add(bond);
            }
        }
        // The line after the last bond must be END BOND.
        readLineV3(mi);
        if (!mi.currentLine.startsWith("END BOND")) {
            throw new MolFormatException("Bond block does not end with `END BOND'");
        }
    }

    /**
	 * Reads V3000 LINKNODE data and sets the repetition range and the outer atoms of the link atoms.
     * @param mi MolImport instance.
     * @param mol Molecule instance.
	 * @throws NumberFormatException when failed to parse a value
	 */
    private static void readLinkNodeV3(MolImport mi, Molecule mol) throws NumberFormatException {
        // LINKNODE fields are the minimum and maximum repetitions, the number of atom pairs, then
        // the pairs. Atom numbers here are used as 1-based positions directly, not through
        // atomMap.
        int n = atoiV3(mi);
        int m = atoiV3(mi);
        int a = atoiV3(mi);
        for (int i = 0; i < a; i++) {
            int a1 = atoiV3(mi);
            int a2 = atoiV3(mi);
            MolAtom atom1 = mol.getAtom(a1 - 1);
            atom1.setMinRepetitions(n);
            atom1.setMaxRepetitions(m);
            MolAtom atom2 = (a2 == 0) ? null : mol.getAtom(a2 - 1);
            // Pair i sets outer-atom slot i of its link atom to the ligand index of the second
            // atom, or -1 when that atom number is 0. Every pair also writes the repetition range
            // to its link atom.
            atom1.setLinkNodeOuterAtom(i, (a2 == 0) ? -1 : atom1.getLigandIndex(atom2));
        }
    }

    /*----------------------------------------* V3000 *-----------------------------------------*/
    /**
	 * Reads V3000 SGROUP block.
     *
     * @param mi MolImport instance.
     * @param mol Molecule instance.
     * @param nsgroups S-group count.
	 * @throws MolFormatException
	 * @throws NumberFormatException
	 */
    private static void readSgroupBlockV3(MolImport mi, Molecule mol, int nsgroups) throws MolFormatException, IOException, NumberFormatException {
        String word;
        Sgroup sg;
        // Collects (child, parent index) pairs from PARENT words. The links are made once all
        // S-groups of the block exist, because a parent may be defined after its child.
        List sgl = new ArrayList();
        for (int i = 0; i < nsgroups; i++) {
            // An S-group line holds its number (discarded), a type word, then KEY=value words. An
            // unknown type throws.
            readLineV3(mi);
            atoiV3(mi);
            word = readWordV3(mi);
            Integer type = MolfileUtil.getSgroupType(word);
            if (type == null) {
                throw new MolFormatException("Unknown S-group type \"" + word + "\"");
            }
            sg = mi.createSgroup(mol, type);
            while ((word = readWordV3(mi)) != null) {
                if (word.startsWith("ATOMS=(")) {
                    MolAtom[] atoms = readAtomsV3(mi, mol, word);
                    for (int j = 0; j < atoms.length; j++) {
                        mol.setSgroupParent(atoms[j], sg, true);
                        // Member atoms get the 0-based position of the S-group line as residue
                        // sequence.
                        atoms[j].setResidueSeq(i);
                    }
                } else if (word.startsWith("PATOMS=(")) {
                    MultipleSgroup msg = (MultipleSgroup) sg;
                    // The count may be joined to the key, as in "PATOMS=(3", or follow as its own
                    // word. The last atom word loses its ')'. Each atom joins both the S-group and
                    // its repeating unit.
                    word = word.substring(8);
                    if (word.length() == 0) {
                        word = readWordV3(mi);
                        if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
                    }
                    int p = Integer.parseInt(word);
                    for (int j = 0; j < p; j++) {
                        word = readWordV3(mi);
                        if (j == p - 1 && word.endsWith(")")) {
                            word = word.substring(0, word.length() - 1);
                        }
                        MolAtom a = mol.getAtom(Integer.parseInt(word) - 1);
                        mol.setSgroupParent(a, sg, true);
                        msg.setRepeatingUnitAtom(a, true);
                        a.setResidueSeq(i);
                    }
                }
                if (word.startsWith("BRKXYZ=(")) {
                    // BRKXYZ gives a count and then that many numbers. The first six form the two
                    // 3D end points of one bracket.
                    double[] c = readDisplayInfoV3(mi, word);
                    DPoint3[] coords = new DPoint3[2];
                    if (c != null) {
                        coords[0] = new DPoint3(c[0], c[1], c[2]);
                        coords[1] = new DPoint3(c[3], c[4], c[5]);
                    }
                    MolImportUtil.readBrackets(sg, coords, true, 0.385);
                } else if (word.startsWith("SAP=(")) {
                    readSAPV3(mi, sg, mol, word);
                } else if (word.startsWith("LABEL=")) {
                    String subscript = word.substring(6);
                    // A one-atom superatom whose label passes isV3BeilsteinGeneric is dissolved.
                    // The atom leaves the group, the group is ungrouped, and the atom becomes a
                    // pseudo atom with the label in upper case as alias. Other labels become the
                    // S-group subscript.
                    if (sg.getType() == Sgroup.ST_SUPERATOM && sg.countAllAtoms() == 1 && isV3BeilsteinGeneric(subscript)) {
                        MolAtom atom = sg.getAtom(0);
                        mol.setSgroupParent(atom, sg, false);
                        mol.ungroupSgroup(sg);
                        atom.setAtno(MolAtom.PSEUDO);
                        atom.setResidueSeq(0);
                        atom.setAliasstr(subscript.toUpperCase());
                    } else {
                        MolImport.setSgroupSubscript(sg, subscript);
                    }
                } else if (word.startsWith("MULT=")) {
                    String mult = word.substring(5);
                    int m;
                    try {
                        m = Integer.parseInt(mult);
                        ((MultipleSgroup) sg).setMultiplier(m);
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("Multiple group multipler \"" + mult + "\" is not a positive integer");
                    }
                } else if (word.startsWith("CONNECT=")) {
                    sg.setConnectivity(MolImport.readSgroupConnectivity(word.substring(8)));
                } else if (word.startsWith("PARENT=")) {
                    int p = Integer.parseInt(word.substring(7));
                    // PARENT=n refers to S-group n and is stored as 0-based index n-1.
                    sgl.add(sg);
                    sgl.add(new Integer(p - 1));
                } else if (word.startsWith("COMPNO=")) {
                    int c = Integer.parseInt(word.substring(7));
                    // Component number n becomes the subscript "c" + n, so COMPNO=2 gives "c2".
                    sg.setSubscript("c" + Integer.toString(c));
                } else if (word.startsWith("BRKTYP=")) {
                    // Only brackets that already exist are changed, so BRKTYP affects brackets
                    // from BRKXYZ words that come earlier on the same line.
                    if (word.substring(7).startsWith("PAREN")) {
                        ArrayList brackets = sg.getBrackets();
                        for (int j = 0; j < brackets.size(); j++) {
                            MBracket b = (MBracket) brackets.get(j);
                            b.setType(MBracket.T_ROUND);
                        }
                    }
                } else if (word.startsWith("ESTATE=")) {
                    if (word.substring(7).equals("E")) {
                        // The set of S-groups marked as expanded is created on first use and kept
                        // in the importer.
                        if (mi.expandedSgroups == null) mi.expandedSgroups = new HashSet();
                        mi.expandedSgroups.add(sg);
                    }
                } else if (word.startsWith("CBONDS=")) {
                    // crossing bonds are not used
                } else if (word.startsWith("FIELDNAME=")) {
                    String name = word.substring(10);
                    ((DataSgroup) sg).setFieldName(name);
                } else if (word.startsWith("FIELDINFO=")) {
                    String s = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    String fieldType, units;
                    // When the value is longer than two characters, or is two characters with a
                    // blank second, the first two characters (trimmed) are the field type and the
                    // rest are the units. Otherwise the type is two blanks and the whole value is
                    // the units. "N kg" gives type "N" and units "kg"; "F" gives type "  " and
                    // units "F".
                    if (s.length() > 2 || s.length() == 2 && s.charAt(1) == ' ') {
                        fieldType = s.substring(0, 2).trim();
                        units = s.substring(2);
                    } else {
                        fieldType = "  ";
                        units = s;
                    }
                    dsg.setFieldType(fieldType);
                    // Empty units are not stored.
                    if (units != null && !units.equals("")) {
                        dsg.setUnits(units);
                    }
                } else if (word.startsWith("FIELDDISP=")) {
                    String s = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    mi.readSDDValue(dsg, s);
                } else if (word.startsWith("MRV_FIELDDISP=")) {
                    String s = word.substring(14);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.setContext(Integer.parseInt(s));
                } else if (word.startsWith("QUERYTYPE=")) {
                    String s = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.setQueryCode(s);
                } else if (word.startsWith("QUERYOP=")) {
                    String s = word.substring(8);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.setQueryOp(s);
                } else if (word.startsWith("FIELDDATA=")) {
                    String s = word.substring(10);
                    DataSgroup dsg = (DataSgroup) sg;
                    dsg.addDataLine(s);
                } else if (word.startsWith("XBONDS=(")) {
                    readBondsV3(mi, mol, word.substring(8));
                } else if (word.startsWith("XBHEAD=(")) {
                    // The first XBHEAD sets the head crossing bonds. A later one equal to the
                    // current tail pair, in either order, swaps head and tail. Only the first two
                    // bonds are compared.
                    MolBond[] xbhead = readBondsV3(mi, mol, word.substring(8));
                    if (sg instanceof RepeatingUnitSgroup) {
                        RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
                        MolBond[] xbh = rsg.getHeadCrossingBonds();
                        MolBond[] xbt = rsg.getTailCrossingBonds();
                        if (xbh == null) {
                            rsg.setHeadCrossingBonds(xbhead);
                        } else if (xbt != null && (xbt[0] == xbhead[0] && xbt[1] == xbhead[1] || xbt[0] == xbhead[1] && xbt[1] == xbhead[0])) {
                            rsg.swapHeadTail();
                        }
                    }
                } else if (word.startsWith("XBCORR=(")) {
                    MolBond[] xbcorr = readBondsV3(mi, mol, word.substring(8));
                    if (sg instanceof RepeatingUnitSgroup) {
                        RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
                        rsg.setBondCorrespondence(xbcorr);
                    }
                } else if (word.startsWith("SUBTYPE=")) {
                    String stype = word.substring(8);
                    Integer subType = MolImport.readSubtype(stype);
                    // An unknown subtype throws.
                    if (subType == null) throw new MolFormatException("Unknown S-group subtype " + "\"" + stype + "\"");
                    sg.setSubType(subType.intValue());
                }
            }
        }
        // Parent links are made now that every S-group of the block exists.
        for (int i = 0; i < sgl.size(); i += 2) {
            Sgroup child = (Sgroup) sgl.get(i);
            Sgroup parent = mol.getSgroup((Integer) sgl.get(i + 1));
            parent.addChildSgroup(child);
        }
        int rc = 0;
        // Top-level S-groups get consecutive residue numbers from 0 through setResidues.
        // correctSgroup runs on every S-group in the molecule.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup.getParentSgroup() == null) {
                MolImport.setResidues(sgroup, rc);
                rc++;
            }
            mi.correctSgroup(sgroup);
        }
        // Parent pointers and brackets are recomputed for the whole molecule once the block is
        // complete.
        MolImportUtil.setSgroupParentSgroups(mol);
        MolImportUtil.recalcBrackets(mol, 0.385);
        // The line after the last S-group must be END SGROUP.
        readLineV3(mi);
        if (!mi.currentLine.startsWith("END SGROUP")) {
            throw new MolFormatException("S-group block does not end with `END SGROUP'");
        }
    }

    private static void readSAPV3(MolImport mi, Sgroup sg, Molecule mol, String word) throws IOException {
        // Reads SAP=(count atom x id) and acts only when the count is 3. The first atom number and
        // the last id are used, and the middle word is skipped. Id 1 or 2 is set on an atom
        // without an attach flag; adding the other id to an atom holding 1 or 2 gives 3. SAP=(3 5
        // 0 1) followed by SAP=(3 5 0 2) leaves atom 5 with 3.
        word = word.substring(5);
        if (word.length() == 0) {
            word = readWordV3(mi);
            if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
        } else {
            if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
        }
        int p = Integer.parseInt(word);
        if (p == 3) {
            int m = Integer.parseInt(readWordV3(mi));
            readWordV3(mi);
            word = readWordV3(mi);
            // The id is the last word of the list, so its trailing ')' is removed before parsing.
            p = Integer.parseInt(word.substring(0, word.length() - 1));
            MolAtom a = mol.getAtom(m - 1);
            if (a.getAttach() == 0 && (p == 1 || p == 2)) {
                a.setAttach(p);
            } else if (a.getAttach() == 1 && p == 2 || a.getAttach() == 2 && p == 1) a.setAttach(3);
        }
    }

    private static boolean isV3BeilsteinGeneric(String subscript) {
        // The label is compared in upper case, so its case does not matter.
        return MolfileUtil.isSpecBeilsteinGeneric(subscript.toUpperCase());
    }

    /**
	 * Reads V3000 RGROUP block.
     *
	 * @throws MolFormatException
     * @param mi MolImport instance.
     * @param rg RgMolecule instance.
     * @param options MolImport options.
	 */
    static void readRgroupBlockV3(MolImport mi, RgMolecule rg, int options) throws MolFormatException, IOException {
        Object[] reslo = null;
        // Column 12 is past "BEGIN RGROUP", and the number there is the R-group id.
        mi.currentColumn = 12;
        int id = atoiV3(mi);
        String line = readLineV3(mi);
        // The block body holds RLOGIC lines and CTAB members until END RGROUP. A later RLOGIC line
        // replaces an earlier one.
        while (line == null || !line.startsWith("END RGROUP")) {
            if (line == null) {
                throw new MolFormatException("Premature end of file");
            } else if (line.startsWith("RLOGIC")) {
                reslo = new Object[2];
                readRlogicLine(mi, id, true, reslo);
            } else if (line.startsWith("BEGIN CTAB")) {
                Molecule mol2 = new Molecule();
                // Each member is a full CTAB read through END CTAB and added under this id.
                readCtabV3(mi, mol2, options);
                mol2.setInputFormat(mi.inputIsRDF ? "rdf:V3" : "mol:V3");
                rg.addRgroup(id, mol2);
            } else {
                throw new MolFormatException("RLOGIC or BEGIN CTAB expected");
            }
            line = readLineV3(mi);
        }
        // The logic is looked up only after the members have been added. When findRgroupIndex
        // gives no index, the logic is dropped.
        if (reslo != null) {
            int idx = (Integer) reslo[0];
            int gid = rg.findRgroupIndex(id);
            if (gid >= 0) {
                String range = (String) reslo[1];
                try {
                    rg.setRlogic(gid, idx);
                    rg.setRlogicRange(gid, range);
                } catch (IllegalArgumentException e) {
                    throw new MolFormatException(e.getMessage());
                }
            }
        }
        // One more line is read, so mi.currentLine holds the line after END RGROUP, which
        // readRxnV3 checks for a further RGROUP.
        readLineV3(mi);
    }

    /**
	 * Skips V3000 3D data.
     * @param mi MolImport instance.
     * @param n 3D data count.
	 * @throws NumberFormatException
	 */
    private static void read3DBlockV3(MolImport mi, int n) throws MolFormatException, IOException, NumberFormatException {
        // The n object lines are skipped without parsing, and the line after them must be END
        // OBJ3D.
        for (int i = 0; i < n; i++) {
            readLineV3(mi);
        }
        readLineV3(mi);
        if (!mi.currentLine.startsWith("END OBJ3D")) {
            throw new MolFormatException("3D block does not end with `END OBJ3D'");
        }
    }

    /**
	 * Reads V3000 COLLECTION block. At present, stereo groups and substructure highlighting lists are recognized; other
	 * collections are ignored.
     * @param mi MolImport instance.
     * @param mol Molecule instance.
	 * @throws MolFormatException
     * @throws IOException
     * @throws NumberFormatException
     *
	 */
    private static void readCollectionBlockV3(MolImport mi, Molecule mol) throws MolFormatException, IOException, NumberFormatException {
        String line;
        line = readLineV3(mi);
        while (line != null && !line.startsWith("END COLLECTION")) {
            // STEABS is stereo group 1 of type 1, with its word list at column 14. STEREL and
            // STERAC (types 2 and 3) carry the group number right after the 13-character keyword,
            // so "MDLV30/STEREL2" gives relative group 2.
            if (line.startsWith("MDLV30/STE")) {
                int type;
                int gid = 0;
                if (line.startsWith("MDLV30/STEABS ")) {
                    type = 1;
                    gid = 1;
                    mi.currentColumn = 14;
                } else if (line.startsWith("MDLV30/STEREL")) {
                    type = 2;
                    mi.currentColumn = 13;
                    gid = atoiV3(mi);
                } else if (line.startsWith("MDLV30/STERAC")) {
                    type = 3;
                    mi.currentColumn = 13;
                    gid = atoiV3(mi);
                } else {
                    throw new MolFormatException("Invalid stereo group specification");
                }
                // Relative and racemic groups need a positive number. A missing number reads as -1
                // and fails here.
                if ((type == 3 || type == 2) && gid <= 0) {
                    throw new MolFormatException("Invalid stereo group number");
                }
                String word;
                // Only ATOMS words are allowed on a stereo group line.
                while ((word = readWordV3(mi)) != null) {
                    if (word.startsWith("ATOMS=(")) {
                        MolAtom[] atoms = readAtomsV3(mi, mol, word);
                        for (int j = 0; j < atoms.length; j++) {
                            atoms[j].setStereoGroupType(type);
                            atoms[j].setStereoGroupNumber(gid);
                        }
                    } else {
                        throw new MolFormatException("Unexpected token " + word);
                    }
                }
            } else if (line.startsWith("MDLV30/HILITE ")) {
                // Highlight lists give the listed atoms and bonds set sequence 1. Other words on
                // the line are ignored, as are collection lines of any other kind.
                mi.currentColumn = 13;
                String word;
                while ((word = readWordV3(mi)) != null) {
                    if (word.startsWith("ATOMS=(")) {
                        MolAtom[] atoms = readAtomsV3(mi, mol, word);
                        for (int j = 0; j < atoms.length; j++) {
                            atoms[j].setSetSeq(1);
                        }
                    } else if (word.startsWith("BONDS=(")) {
                        MolBond[] bonds = readBondsV3(mi, mol, word.substring(7));
                        for (int j = 0; j < bonds.length; j++) {
                            bonds[j].setSetSeq(1);
                        }
                    }
                }
            }
            line = readLineV3(mi);
        }
        if (line == null) {
            throw new MolFormatException("Premature end of file");
        }
    }

    private static MolAtom[] readAtomsV3(MolImport mi, MoleculeGraph graph, String word) throws IOException {
        // Parses "ATOMS=(n a1 ... an)". The count may be joined to the key or be the next word,
        // and the last number loses its ')'. Numbers are 1-based positions, so "ATOMS=(2 4 7)"
        // gives the atoms at positions 3 and 6.
        word = word.substring(7);
        if (word.length() == 0) {
            word = readWordV3(mi);
            if (word.endsWith(")")) {
                word = word.substring(0, word.length() - 1);
            }
        } else {
            if (word.endsWith(")")) {
                word = word.substring(0, word.length() - 1);
            }
        }
        int p = Integer.parseInt(word);
        MolAtom[] atoms = new MolAtom[p];
        for (int j = 0; j < p; j++) {
            word = readWordV3(mi);
            if (j == p - 1 && word.endsWith(")")) {
                word = word.substring(0, word.length() - 1);
            }
            atoms[j] = graph.getAtom(Integer.parseInt(word) - 1);
        }
        return atoms;
    }

    private static MolBond[] readBondsV3(MolImport mi, MoleculeGraph graph, String word) throws IOException {
        // The caller has already removed the key and '(' , so an empty rest means the count is the
        // next word. Bond numbers are 1-based positions, read as in readAtomsV3.
        if (word.length() == 0) {
            word = readWordV3(mi);
            if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
        }
        int p = Integer.parseInt(word);
        MolBond[] bonds = new MolBond[p];
        for (int j = 0; j < p; j++) {
            word = readWordV3(mi);
            if (j == p - 1 && word.endsWith(")")) {
                word = word.substring(0, word.length() - 1);
            }
            bonds[j] = graph.getBond(Integer.parseInt(word) - 1);
        }
        return bonds;
    }

    private static double[] readDisplayInfoV3(MolImport mi, String word) throws IOException {
        // Removes the 8-character "BRKXYZ=(" and reads the count, then that many doubles.
        // "BRKXYZ=(9 1 2 0 3 2 0 0 0 0)" gives nine values.
        word = word.substring(8);
        if (word.length() == 0) {
            word = readWordV3(mi);
            if (word.endsWith(")")) word = word.substring(0, word.length() - 1);
        }
        int p = Integer.parseInt(word);
        double[] dcoords = new double[p];
        for (int j = 0; j < p; j++) {
            word = readWordV3(mi);
            if (j == p - 1 && word.endsWith(")")) {
                word = word.substring(0, word.length() - 1);
            }
            dcoords[j] = Double.parseDouble(word);
        }
        return dcoords;
    }

    /*----------------------------------------* V3000 *-----------------------------------------*/
    /**
	 * Moves currentColumn to the first position where we can find a nonblank after current position
     *
     * @param mi MolImport instance.
     * @return True, if word start was found, False otherwise.
	 */
    private static boolean goToWordStartV3(MolImport mi) {
        String line = mi.currentLine;
        int col = mi.currentColumn;
        if (col >= line.length()) {
            return false;
        }
        char c = line.charAt(col);
        // The scan stops at the last character at the latest. A line ending in blanks therefore
        // leaves the column on a blank and still returns true, and the token readers find no word
        // there.
        while ((c == ' ' || c == '\t') && col < line.length() - 1) {
            col++;
            c = line.charAt(col);
        }
        mi.currentColumn = col;
        return col < line.length();
    }

    /**
	 * Finds the end (exclusive) of the current word (V3K), skipping over quoted parts.
     * @param mi MolImport instance.
	 * @throws MolFormatException
     * @throws IOException
	 */
    private static int findWordEndV3(MolImport mi) throws MolFormatException, IOException {
        String line = mi.currentLine;
        int col = mi.currentColumn;
        char c = line.charAt(col);
        // A word ends at whitespace, but a quoted part is skipped as a whole, and "" inside quotes
        // counts as an escaped quote. FIELDDATA="a b" is one word that includes the blank.
        while (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
            if (c == '"') {
                int newCol;
                while (true) {
                    newCol = line.indexOf('"', col + 1);
                    if (newCol == -1) {
                        throw new MolFormatException("Unclosed quotation mark.");
                    } else if (newCol + 1 < line.length() && line.charAt(newCol + 1) == '"') {
                        // A doubled quote inside quotes is stepped over, and the search for the
                        // closing quote goes on after it.
                        col = newCol + 1;
                    } else {
                        col = newCol;
                        break;
                    }
                }
            }
            col++;
            if (col < line.length()) {
                c = line.charAt(col);
            } else {
                return col;
            }
        }
        return col;
    }

    /**
	 * Reads (V3K) an integer starting from the current column, and sets currentColumn to the next character after
	 * integer.
     * @param mi MolImport instance.
	 * @return first integer found (returns -1 on error)
	 */
    private static int atoiV3(MolImport mi) {
        if (!goToWordStartV3(mi)) {
            return -1;
        }
        String line = mi.currentLine;
        int col = mi.currentColumn;
        char c = line.charAt(col);
        // Only unsigned digits are read. A sign or any other first character gives -1 and leaves
        // the column on it, and callers use -1 as the missing-number marker. "  12 5" read from
        // column 0 gives 12 and leaves column 4.
        if (c < '0' || c > '9') {
            return -1;
        }
        int n = 0;
        while (c >= '0' && c <= '9') {
            n = 10 * n + (c - '0');
            col++;
            if (col >= line.length()) {
                break;
            }
            c = line.charAt(col);
        }
        mi.currentColumn = col;
        return n;
    }

    /**
	 * Reads (V3K) a floating point value starting from the current column, and sets currentColumn to the next character
	 * after value.
     * @param mi MolImport instance.
	 * @return first floating point value found (returns 0 on error)
	 */
    private static double atofV3(MolImport mi) {
        if (!goToWordStartV3(mi)) {
            return 0;
        }
        String line = mi.currentLine;
        int col = mi.currentColumn;
        char c = line.charAt(col);
        // A leading '+' is skipped. Digits, '.', '-', 'e' and 'E' are then collected and parsed by
        // Double.valueOf, so " -1.5 2" gives -1.5 with the column at 5. A word that starts with
        // anything else gives 0 and keeps the column.
        if (c == '+') {
            col++;
            mi.currentColumn = col;
            if (col >= line.length()) {
                return 0;
            }
            c = line.charAt(col);
        }
        if ((c < '0' || c > '9') && c != '.' && c != '-') {
            return 0;
        }
        int startCol = col;
        while ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == 'e' || c == 'E') {
            col++;
            if (col >= line.length()) {
                break;
            }
            c = line.charAt(col);
        }
        mi.currentColumn = col;
        return (Double.valueOf(line.substring(startCol, col))).doubleValue();
    }

    /**
	 * Reads a word starting from the current column (in V3K), and sets currentColumn to the end of the word.
     * @param mi MolImport instance.
     * @return the dequoted word, or null if there is none
	 * @throws java.io.IOException
	 */
    private static String readWordV3(MolImport mi) throws IOException {
        if (!goToWordStartV3(mi)) {
            return null;
        }
        String line = mi.currentLine;
        int startCol = mi.currentColumn;
        int col = findWordEndV3(mi);
        mi.currentColumn = col;
        // When no word is left on the line, the result is null, which ends the KEY=value loops of
        // the block readers.
        return (col > startCol) ? dequotify(line.substring(startCol, col)) : null;
    }

    private static String dequotify(String str) {
        int i = 0;
        // Each quote is removed, and for a doubled pair the second quote is kept and stepped over.
        // The word "a""b" in surrounding quotes becomes a"b.
        while ((i = str.indexOf("\"", i)) != -1) {
            // a doubled quote keeps one quote character
            boolean doubled = i + 1 < str.length() && str.charAt(i + 1) == '"';
            str = str.substring(0, i) + str.substring(i + 1);
            if (doubled) {
                i++;
            }
        }
        return str;
    }

    /**
	 * Reads an atom type (element symbol, atom list, etc) (V3K)
     * @param mi MolImport instance.
     * @param atom MolAtom instance.
	 * @throws MolFormatException
     * @throws IOException
	 */
    private static void readTypeV3(MolImport mi, MolAtom atom) throws MolFormatException, IOException {
        if (!goToWordStartV3(mi)) {
            throw new MolFormatException("Cannot read atom type");
        }
        String line = mi.currentLine;
        int startCol = mi.currentColumn;
        int col = startCol;
        char c = line.charAt(col);
        char delim = ' ';
        // A type may be quoted with ' or "; it then runs to the matching quote and may contain
        // blanks. Unquoted, it ends at the next blank. The column is set just past the delimiter.
        if (c == '\'' || c == '"') {
            delim = c;
            startCol++;
            col++;
            if (col >= line.length()) {
                throw new MolFormatException("Cannot read atom type");
            }
            c = line.charAt(col);
        }
        while (c != delim && col < line.length()) {
            col++;
            if (col < line.length()) {
                c = line.charAt(col);
            }
        }
        mi.currentColumn = col + 1;
        String name = line.substring(startCol, col);
        // "[C,N]" becomes an atom list and "NOT[C,N]" a negated list. Each element is converted by
        // MolAtom.numOf, and an unknown element throws.
        if (name.startsWith("NOT") || name.startsWith("[")) {
            int type = name.startsWith("NOT") ? MolAtom.NOTLIST : MolAtom.LIST;
            int i1 = name.indexOf('[');
            int i2 = name.indexOf(']');
            if (i1 < 0 || i2 < 0 || i1 > i2) {
                throw new MolFormatException("atom list with unmatched square bracket");
            }
            name = name.substring(i1 + 1, i2);
            StringTokenizer st = new StringTokenizer(name, ",");
            int count = st.countTokens();
            int[] ints = new int[count];
            for (int j = 0; j < count; j++) {
                String elem = (st.nextToken()).trim();
                ints[j] = MolAtom.numOf(elem);
                if (ints[j] < 0) {
                    throw new MolFormatException("unknown atom type \"" + elem + "\"");
                }
            }
            atom.setAtno(type);
            atom.setList(ints);
        } else {
            int atno = MolAtom.numOf(name);
            // A name for which numOf returns 0 is stored with atomic number 136 instead.
            if (atno == 0) {
                atno = 136;
            }
            atom.setAtno(atno);
            atom.setForSpecIsotopeSymbol(name);
            // Pseudo atoms keep their name as alias, converted by convertMDL2Short.
            if (atno == MolAtom.PSEUDO) {
                atom.setAliasstr(MolImport.convertMDL2Short(name));
            }
        }
    }

    private static String readLineV3(MolImport mi) throws IOException {
        // Builds one logical V3000 line. The first seven characters of each physical line are
        // dropped, a trailing backslash with optional CR/LF is removed, and a trailing '-' joins
        // the next physical line. "M  V30 10 C 0 0 -" followed by "M  V30 0 0" gives "10 C 0 0 0
        // 0", stored in mi.currentLine with column 0.
        StringBuffer fullLine = new StringBuffer();
        String line;
        do {
            line = mi.molInputStream.readLine();
            // End of input, or a line shorter than seven characters such as "M  END", is stored
            // and returned as it is, without stripping.
            if (line == null || line.length() < 7) {
                mi.currentLine = line;
                mi.currentColumn = 0;
                return line;
            }
            line = line.substring(7);
            if (line.endsWith("\\\r\n")) {
                line = line.substring(0, line.length() - 3);
            } else {
                if (line.endsWith("\\\r") || line.endsWith("\\\n")) {
                    line = line.substring(0, line.length() - 2);
                } else {
                    if (line.endsWith("\\")) {
                        line = line.substring(0, line.length() - 1);
                    }
                }
            }
            if (line.endsWith("-")) {
                fullLine.append(line.substring(0, line.length() - 1));
            } else {
                fullLine.append(line);
            }
        } while (line.endsWith("-"));
        mi.currentLine = fullLine.toString();
        mi.currentColumn = 0;
        return mi.currentLine;
    }
}
