/*
 * Converts one parsed VMN record into a Molecule, usually an RgMolecule. initMolImport(MRecord,
 * String) must run first because readMol reads only from the stored record. readMol copies the
 * record's atom attributes onto the group atoms, then builds atoms and bonds per group. For
 * RgMolecule targets it collects R-group attachments into rgroupAttachments, moves each non-main
 * group's fragments in as R-group members, and resolves the attachments in repeated passes. It
 * then adds position variations as multicenter Sgroups and repeating units and moieties as
 * repeating-unit Sgroups. The per-group arrays and the attachment list are instance state shared
 * by these steps; the abbreviation collection and peptide reader are static and shared by all
 * instances.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.peptide.PeptideReader;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.VMNAttributeUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConfigUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds per-record state (record, path, group arrays, pending attachments), so one instance
 * converts one record per readMol call.
 */
public class VMNImport extends MolImportModule {
    private static final String NL = "\n";
    private static final String TAB = "\t";
    private static final String VMN_ERROR_LOG_PREFIX = "VMN error";
    private static final String AMN_ERROR_LOG_PREFIX = "AMN error";
    private static final String ABBREVGROUP_ERROR_LOG_PREFIX = "Abbreviated group error";

    private static final String ATTACH_ATOM = "ATTACH_ATOM";
    private static final String ATTACH_BONDTYPE = "ATTACH_BONDTYPE";
    private static final String FRAGID = "FRAGID";
    private static final String ONC = "ONC";
    private static final String GROUPID = "GROUPID";
    private static final String ATTRIBUTE_PREFIX = "VMN_";
    private static final String REPUNIT_PREFIX = "M";

    private static final int ATTACH_ATOM_STRLEN = ATTACH_ATOM.length();
    private static final int ATTACH_BONDTYPE_STRLEN = ATTACH_BONDTYPE.length();
    private static final int ATTRIBUTE_PREFIX_STRLEN = ATTRIBUTE_PREFIX.length();

    /**
     * Sentinel ligand compared by identity in setRGroupAttachments; attachments that
     * readAttachment cannot trace to a parent get it, and they become attachment points without
     * any ligand bond check.
     */
    private static final MolAtom UNKNOWN_PARENT_ATOM = new MolAtom(131);

    /**
     * Property key set on an attachment point created for an atno 134 atom, holding the ligand
     * atom it stands for; getConnection matches on it, and setRGroupAttachments strips it from
     * atno 138 atoms when done.
     */
    private static final String RLIGAND = "RLIGAND";

    private static final double SCALE = 1.2;
    private static final double X_SCALE = 0.08222399999999999;
    private static final double Y_SCALE = 0.06615599999999999;

    private static final Logger logger = Logger.getLogger(VMNImport.class.getName());

    /**
     * The logger is static, so this level is shared by every instance and also gates the debug
     * labels written by fillAtomLabels.
     */
    public static Level getLoggingLevel() {
        return logger.getLevel();
    }

    public static void setLoggingLevel(Level level) {
        logger.setLevel(level);
    }

    private VMNRecord record = null;
    /**
     * Used only to identify the source in log messages.
     */
    private String path = null;

    @Override
    public void initMolImport(MRecord record, String path) throws IOException {
        // The cast throws ClassCastException for any record that is not a VMNRecord.
        this.record = (VMNRecord) record;
        this.path = path;
    }

    @Override
    public void initMolImport(MolInputStream reader) throws IOException {}

    @Override
    public void setOptions(String options) {}

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        logger.fine("molfile: " + path + "    molname: " + record.molID);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(record.toString());
        }
        // Must precede readGroups, because createAtom and setAttributes read the attribute values
        // this step adds to the record atoms.
        setRecordAtomAttributes();
        mol.clearForImport("vmn");
        mol.setName(record.molID);
        mol.setValenceCheckEnabled(false);

        // Arrays are indexed by group ID, not by position: IDs 0, 1 and 3 give length 4, and slot
        // 2 stays null.
        int groupCount = getMaxGroupID() + 1;
        groupMolAtoms = new MolAtom[groupCount][];
        groupMols = new Molecule[groupCount];
        readGroups(mol);
        mol.setGUIContracted(false);

        // R-groups are built with contraction off and attachments resolved before contraction is
        // switched on for the Sgroup steps that follow.
        if (mol instanceof RgMolecule) {
            addRGroups((RgMolecule) mol);
            setRGroupAttachments((RgMolecule) mol);
        }
        mol.setGUIContracted(true);
        readPositionVariations(mol);
        // Repeating-unit brackets are generated after this step, so they are computed from the
        // arranged coordinates.
        CleanUtil.arrangeComponents(mol);

        readRepeatingUnits(mol);
        readMoieties(mol);

        // Removes FRAGID, GROUPID and ONC only; the repeating-unit properties were cleared as they
        // were consumed, and the ATTACH_ debug properties stay for fillAtomLabels.
        clearQProps(mol);
        mol.setGUIContracted(false);

        // Valence checking stays off while atoms and bonds are added piecemeal and is run once on
        // the finished molecule.
        mol.setValenceCheckEnabled(true);
        mol.valenceCheck();

        // Fills ExtraLabel fields with debug information.
        if (logger.isLoggable(Level.FINEST)) {
            // Only the ATTACH_ properties written when FINER is loggable and properties named with
            // the VMN_ prefix produce labels.
            fillAtomLabels(mol);
        }
        // Every path that does not throw reports success.
        return true;
    }

    /**
     * Resolves the collected attachments in passes until the list is empty or a pass removes none.
     * An entry can wait for a later pass: its bond may only become findable after another
     * attachment point tagged with RLIGAND is added. Example: 3 entries, first pass resolves 1,
     * second pass retries 2 and resolves none, so both are logged and the loop stops.
     */
    private void setRGroupAttachments(RgMolecule mol) throws MolFormatException {
        boolean isGUIContracted = mol.isGUIContracted();
        mol.setGUIContracted(false);
        while (!rgroupAttachments.isEmpty()) {
            int prevRemaining = rgroupAttachments.size();
            // Walks backwards so that removing entry i does not shift the entries still to be
            // visited.
            for (int i = prevRemaining - 1; i >= 0; i--) {
                RGroupAttachment rgroupAttachment = rgroupAttachments.get(i);
                MolAtom rgroupAtom = rgroupAttachment.rgroupAtom;
                // A superatom is redirected to its first legal attach atom that still has a free
                // attachment; if none has, the entry is dropped with a severe log.
                if (rgroupAtom instanceof SgroupAtom) {
                    SgroupAtom sgroupAtom = (SgroupAtom) rgroupAtom;
                    rgroupAtom = findFreeSgroupAttachmentAtom(sgroupAtom);
                    if (rgroupAtom == null) {
                        logger.severe(VMN_ERROR_LOG_PREFIX + NL +
                                      "No free Sgroup attachment for: " + sgroupAtom +
                                      " in R" + mol.rgroupIdOf(sgroupAtom.getSgroup().getAtom(0)));
                        rgroupAttachments.remove(i);
                        continue;
                    }
                }
                assert rgroupAtom.getParent() != null : rgroupAtom;
                MolAtom parentAtom = MolImportUtil.findParentRAtom(mol, rgroupAtom);
                assert parentAtom != null;
                MolAtom ratomLigand = rgroupAttachment.ratomLigand;
                assert ratomLigand != null;
                int ligandOrder = rgroupAttachment.order;
                int bondType = rgroupAttachment.bondType;

                // With no known ligand there is no bond to check, so the attachment point is added
                // with the stored order and bond type.
                if (ratomLigand == UNKNOWN_PARENT_ATOM) {
                    if (bondType == 0) {
                        bondType = 0;
                    }
                    MolImportUtil.addCleanedRgroupAttachmentPoint(rgroupAtom, ligandOrder, bondType);
                    rgroupAttachments.remove(i);
                } else {
                    MolBond mbond = getConnection(parentAtom, ratomLigand);
                    // If no bond is found or the ligand order cannot be set, the entry stays in
                    // the list for the next pass.
                    if (mbond != null && parentAtom.setLigandOrder(ligandOrder, mbond.getOtherAtom(parentAtom))) {
                        int ligandBondType = mbond.getType();
                        // An unspecified bond type (0) takes the ligand bond's type; a conflicting
                        // one is overridden by it, e.g. attachment 2 against ligand 1 becomes 1
                        // with a warning.
                        if (bondType == 0) {
                            bondType = ligandBondType;
                        } else if (bondType != ligandBondType) {
                            logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                                           "Incompatible attachment bond types: " + NL +
                                           "attachment: " + bondType + " R-ligand: " + ligandBondType + NL +
                                           "setting R-ligand bond type for attachment");
                            bondType = ligandBondType;
                        }
                        MolAtom ratom = MolImportUtil.addCleanedRgroupAttachmentPoint(rgroupAtom, ligandOrder, bondType);
                        // Tags the new point so that getConnection can later accept a bond to it
                        // as standing in for ratomLigand.
                        if (rgroupAtom.getAtno() == 134) {
                            ratom.putProperty(RLIGAND, ratomLigand);
                        }
                        rgroupAttachments.remove(i);
                    }
                }
            }
            if (prevRemaining == rgroupAttachments.size()) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                               "molfile: " + path + " molname: " + record.molID + NL +
                               "Number of problematic attachments: " + prevRemaining + NL +
                               "Problematic attachments: " + rgroupAttachments);
                break;
            }
        }
        // remove RLIGANDs
        MoleculeGraph molgraph = mol.getGraphUnion();
        for (int i = molgraph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = molgraph.getAtom(i);
            if (atom.getAtno() == 138) {
                atom.removeProperty(RLIGAND);
            }
        }
        mol.setGUIContracted(isGUIContracted);
    }

    /**
     * Returns the first atom, in getLegalAttachAtoms order, whose free attachment count is
     * positive, or null when none has one.
     */
    private static MolAtom findFreeSgroupAttachmentAtom(SgroupAtom sgroupAtom) {
        SuperatomSgroup sgroup = sgroupAtom.getSgroup();
        for (MolAtom atom : sgroup.getLegalAttachAtoms()) {
            if (MolImportUtil.getFreeRgroupAttachmentCount(atom, sgroup) > 0) {
                return atom;
            }
        }
        return null;
    }

    /**
     * Prefers a direct bond; otherwise returns a bond from atom1 to any neighbor whose RLIGAND
     * property is atom2, and null if neither exists.
     */
    private static MolBond getConnection(MolAtom atom1, MolAtom atom2) {
        MolBond mbond = atom1.getBondTo(atom2);
        if (mbond != null) {
            return mbond;
        }
        for (int i = atom1.getBondCount() - 1; i >= 0; i--) {
            mbond = atom1.getBond(i);
            if (mbond.getOtherAtom(atom1).getProperty(RLIGAND) == atom2) {
                return mbond;
            }
        }
        return null;
    }

    // query properties are used during the import process
    // but they are not set by the user so delete them now
    private static void clearQProps(Molecule mol) {
        // Walks the graph union rather than only mol's own atoms.
        MoleculeGraph molgraph = mol.getGraphUnion();
        for (int i = molgraph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = molgraph.getAtom(i);
            atom.setQProp(FRAGID, null);
            atom.setQProp(GROUPID, null);
            atom.setQProp(ONC, null);
        }
    }

    private void setRecordAtomAttributes() {
        // attr.group is an index into record.groups and attr.atom is 1-based, so attr.atom 3 lands
        // on atoms[2]; out-of-range entries are logged and skipped.
        Iterator it = record.atomAttributes.iterator();
        while (it.hasNext()) {
            VMNRecord.AtomAttribute attr = (VMNRecord.AtomAttribute) it.next();
            if (attr.group >= record.groups.length) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                               "Skipping atom attribute for non-existing group: " + attr.group + NL +
                               "attribute:" + NL + attr);
            } else if (attr.atom <= 0 || attr.atom > record.groups[attr.group].atoms.length) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                               "Skipping atom attribute for non-existing atom: " + attr.atom + " in group: " + attr.group + NL +
                               "attribute:" + NL + attr);
            } else {
                record.groups[attr.group].atoms[attr.atom - 1].addAttribute(attr.type, attr.value);
            }
        }
    }

    /**
     * 0 if molecule does not contain R-groups
     */
     private int getMaxGroupID() {
         // Starting from 0 makes an empty group list, or one with only negative IDs, yield 0, and
         // readMol then sizes its arrays to 1.
         int id = 0;
         for (int i = 0; i < record.groups.length; i++) {
             id = Math.max(record.groups[i].ID, id);
         }
         return id;
    }

    /**
     * Atom order follows the record's atom order, so a 1-based VMN atom number n is at index n-1.
     */
    private MolAtom[][] groupMolAtoms = null; // the newly created MoleculeGraph attached atoms of a group, using the vmn group number indices, the atoms have the vmn ids ordered
    /**
     * Slot 0 holds the target molecule; other slots hold a per-group Molecule until addRGroup
     * moves its fragments out and nulls the slot.
     */
    private Molecule[] groupMols = null; // the newly created Molecule objects or Rgroup components, using the vmn group number indices

    /**
     * Reads the atoms of all groups, then their bonds.
     */
    private void readGroups(Molecule mol) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logGroupConnections(record);
        }
        // A lone group with ID 0 needs no R-groups, so any Molecule works; any other layout needs
        // an RgMolecule, otherwise a MolFormatException is thrown.
        if (record.groups.length == 1 && record.groups[0].ID == 0) {
            readAtoms(mol, record.groups[0]);
            readBonds(record.groups[0]);
        } else {
            if (!(mol instanceof RgMolecule)) {
                throw new MolFormatException("Rgroups can only be added to an RgMolecule.");
            }
            RgMolecule rgmol = (RgMolecule) mol;
            for (int i = 0; i < record.groups.length; i++) {
                if (record.groups[i].ID == 0) {
                    readAtoms(rgmol, record.groups[i]);
                } else {
                    readRGroupAtoms(record.groups[i]);
                }
            }
            // Bonds are read group by group after every group's atoms exist; each group's bonds
            // use only that group's own atom array.
            for (int i = 0; i < record.groups.length; i++) {
                readBonds(record.groups[i]);
            }
        }
    }

    /**
     * readAttachments must run before addRGroup for the same group, because addRGroup nulls the
     * groupMols slot that readAttachments reads.
     */
    private void addRGroups(RgMolecule mol) throws IOException {
        for (int i = 0; i < record.groups.length; i++) {
            VMNRecord.Group g = record.groups[i];
            if (g.ID == 0) { // main group
                continue;
            }
            readAttachments(mol, g);
            addRGroup(mol, g.ID);
        }
    }

    /**
     * Fills both group arrays for g.ID, so later steps can look up atoms by VMN group ID and atom
     * number.
     */
    private void readAtoms(Molecule mol, VMNRecord.Group g) {
        MolAtom[] atoms = new MolAtom[g.atoms.length];
        for (int i = 0; i < g.atoms.length; i++) {
            atoms[i] = createAtom(mol, g.atoms[i]);
            setAttributes(atoms[i], g.atoms[i], g.ID);
        }
        groupMolAtoms[g.ID] = atoms;
        groupMols[g.ID] = mol;
    }

    private void readRGroupAtoms(VMNRecord.Group g) {
        // Each R-group gets its own molecule so that addRGroup can later split it into fragments.
        Molecule mol = new Molecule();
        mol.clearForImport("vmn");
        readAtoms(mol, g);
    }

    /**
     * g0 operation
     */
    private void readBonds(VMNRecord.Group g) {
        ArrayList aromaticBonds = new ArrayList();
        Molecule mol = groupMols[g.ID];
        MolAtom[] atoms = groupMolAtoms[g.ID];
        // Each bond is listed on both of its atoms, so it is created only from the lower-numbered
        // end; ligand 0 (an attachment point) gives index -1 and is skipped here.
        for (int i = 0; i < g.atoms.length; i++) {
            VMNRecord.Atom vmAtom = g.atoms[i];
            MolAtom mAtom = atoms[i];
            for (int j = 0; j < vmAtom.bonds.length; j++) {
                VMNRecord.Bond vmBond = vmAtom.bonds[j];
                int ligandIdx = vmBond.ligand - 1;
                if (ligandIdx >= 0 && ligandIdx > i) { // create the bond only once (from the 1st atom)
                    MolAtom otherMAtom = atoms[ligandIdx];
                    MolBond mbond = new MolBond(mAtom, otherMAtom);
                    int bondType = getMolBondType(vmBond.type);
                    // Aromatic bonds are created untyped and are set to AROMATIC only after every
                    // bond of the group has been added.
                    if (bondType == MolBond.AROMATIC) {
                        aromaticBonds.add(mbond);
                    } else {
                        mbond.setType(bondType);
                    }
                    // The stereo flag depends on which end comes first in mol, and
                    // getMolBondStereo1 swaps its two one-sided values when the order is reversed;
                    // 48 is the mask passed to setFlags.
                    boolean keepOrder = mol.indexOf(mAtom) < mol.indexOf(otherMAtom);
                    mbond.setFlags(getMolBondStereo1(vmBond.stereo, keepOrder), 48);
                    mol.add(mbond);
                }
            }
        }
        for (Iterator it = aromaticBonds.iterator(); it.hasNext();) {
            MolBond aromatic = (MolBond) it.next();
            aromatic.setType(MolBond.AROMATIC);
        }
    }

    /**
     * @param g non-main group, g0 operation
     */
    private void readAttachments(RgMolecule mol, VMNRecord.Group g) {
        Molecule grMol = groupMols[g.ID];
        // Fragment IDs are stored as FRAGID so that findGroupConnections can choose the connection
        // row belonging to the attachment atom's fragment.
        int[] fragIds = grMol.findComponentIds();
        for (int i = grMol.getAtomCount() - 1; i >= 0; i--) {
            grMol.getAtom(i).setQProp(FRAGID, fragIds[i]);
        }
        // traversing the group for attachments
        MolAtom[] g0Atoms = groupMolAtoms[g.ID];
        for (int i = 0; i < g.atoms.length; i++) {
            VMNRecord.Atom vmAtom = g.atoms[i];
            MolAtom grAtom = g0Atoms[i];
            for (int j = 0; j < vmAtom.bonds.length; j++) {
                VMNRecord.Bond vmBond = vmAtom.bonds[j];
                // An attachment bond packs the ONC and the bond type into its negative type code;
                // see getONC and getBondType.
                if (vmBond.ligand == 0) { // attachment point
                    int onc = getONC(vmBond.type);
                    int bondType = getMolBondType(getBondType(vmBond.type));
                    int g0 = findGroupConnections(g.ID, grAtom.getQPropAsInt(FRAGID));
                    grAtom.setQProp(ONC, onc);
                    grAtom.setQProp(GROUPID, g.ID);
                    readAttachment(grAtom, g.ID, g0, onc, bondType);
                }
            }
        }
    }

    /**
     * Resolves an attachment to a ligand atom through the group-connection table. The row used is
     * g0 + onc - 1, e.g. g0 4 and onc 2 give row 5. A positive parentAtom is a 1-based atom of the
     * parent group. A negative one means the parent group is itself attached: the call recurses on
     * the parent group's first row with ONC -pNode. A missing row (g0 -1) or a child mismatch
     * falls back to UNKNOWN_PARENT_ATOM, which is also where a recursion into the main group ends.
     */
    private void readAttachment(MolAtom attachmentAtom, int groupID, int g0, int onc, int bondType) {
        if (g0 == -1) {
            logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                           "molfile: " + path + " molname: " + record.molID + NL +
                           "groupID=" + groupID + " onc=" + onc + " - attachment point without parent R-atom ligand" + NL +
                           "setting unknown attachment parent");
            setAttachment(attachmentAtom, UNKNOWN_PARENT_ATOM, bondType, groupID);
            return;
        }
        logger.finest("readAttachment: groupID=" + groupID + " g0=" + g0 + " onc=" + onc);
        VMNRecord.GroupConnection conn = record.groupConnections[onc + g0 - 1];
        if (conn.child != groupID) {
            logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                           "molfile: " + path + " molname: " + record.molID + NL +
                           "groupID=" + groupID + " g0=" + g0 + " onc=" + onc + " - inconsistent attachment data:" +
                           " conn.child (" + conn.child + ") != groupID (" + groupID + ")" + NL +
                           "setting unknown attachment parent");
            setAttachment(attachmentAtom, UNKNOWN_PARENT_ATOM, bondType, groupID);
            return;
        }
        int parentID = conn.parent;
        int pNode = conn.parentAtom;
        assert pNode != 0;
        if (pNode > 0) {
            setAttachment(attachmentAtom, groupMolAtoms[parentID][pNode - 1], bondType, groupID);
        } else {
            logger.finest("groupID=" + groupID + " - redirecting to parent table, parentID=" + parentID);
            readAttachment(attachmentAtom, parentID, findGroupConnections(parentID), -pNode, bondType);
        }
    }

    private void setAttachment(MolAtom attachmentAtom, MolAtom ligandMolAtom, int bondType, int groupID) {
        attachmentAtom.getQPropAsInt(GROUPID);
        // ONC was stored on the atom by readAttachments just before this call.
        int onc = attachmentAtom.getQPropAsInt(ONC);
        // A superatom ligand is replaced by the atom at the other end of its crossing bond into
        // this R-group.
        if (ligandMolAtom instanceof SgroupAtom) { // Sgroup attachment
            SgroupAtom sgroupAtom = ((SgroupAtom) ligandMolAtom);
            ligandMolAtom = findRLigand(sgroupAtom.getSgroup(), groupID);
            assert ligandMolAtom != null;
        }
        rgroupAttachments.add(new RGroupAttachment(attachmentAtom, ligandMolAtom, onc, bondType));
        // These debug properties exist only when FINER is loggable; fillAtomLabel turns them into
        // labels.
        if (logger.isLoggable(Level.FINER)) {
            attachmentAtom.setQProp(ATTACH_ATOM + onc, ligandMolAtom);
            attachmentAtom.setQProp(ATTACH_BONDTYPE + onc, bondType);
        }
    }

    /**
     * Returns the end opposite the first crossing bond whose other end belongs to rgroupID, or
     * null if no crossing bond has such an end.
     */
    private static MolAtom findRLigand(SuperatomSgroup sgroup, int rgroupID) {
        for (MolBond mbond : sgroup.findCrossingBonds()) {
            if (mbond.getAtom1().getRgroup() == rgroupID) {
                return mbond.getAtom2();
            } else if (mbond.getAtom2().getRgroup() == rgroupID) {
                return mbond.getAtom1();
            }
        }
        return null;
    }

    /**
     * Position variation atom IDs are 1-based numbers of main-group atoms. One multicenter Sgroup
     * is built per listed R-group ID, so a variation naming two groups yields two Sgroups over the
     * same atoms. Each central atom is bonded to the atom getRAtom finds; if none exists, the
     * Sgroup stays unbonded and a warning is logged.
     */
    private void readPositionVariations(Molecule mol) {
        int mainGroup = 0;
        MolAtom[] atoms = groupMolAtoms[mainGroup];
        for (int i = 0; i < record.positionVariations.length; i++) {
            VMNRecord.PositionVariation pVar = record.positionVariations[i];
            for (int j = 0; j < pVar.groups.length; j++) {
                int rGroupID = pVar.groups[j];
                MulticenterSgroup msg = new MulticenterSgroup(mol);
                for (int k = 0; k < pVar.atoms.length; k++) {
                    int atomID = pVar.atoms[k];
                    mol.setSgroupParent(atoms[atomID - 1], msg, true);
                }
                msg.addCentralAtom();
                MolAtom centralAtom = msg.getCentralAtom();
                MolAtom attachmentAtom = getRAtom(rGroupID, mol);
                if (attachmentAtom != null) {
                    mol.add(new MolBond(attachmentAtom, centralAtom));
                } else {
                    logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                                   "molfile: " + path + " molname: " + record.molID + NL +
                                   "readPositionVariations: no R-atom with ID: " + rGroupID);
                }
            }
        }
    }

    /**
     * Scans the scaffold, then every member of every R-group, because NU marks are set on atoms of
     * all groups.
     */
    private void readRepeatingUnits(Molecule mol) {
        readRepeatingUnits0(mol);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule) mol;
            for (int i = rgmol.getRgroupCount() - 1; i >= 0; i--) {
                for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    readRepeatingUnits0(rgmol.getRgroupMember(i, j));
                }
            }
        }
    }

    /**
     * The first atom carrying a given NU mark starts a repeating unit that collects it and all
     * later atoms with the same mark. Clearing the marks on collected atoms stops the same number
     * from starting a second unit. Example: atoms 2, 5 and 7 marked 101 form one unit at i = 2,
     * and at i = 5 the mark is already gone. getQPropAsInt returning -1 is treated as no mark.
     */
    private void readRepeatingUnits0(Molecule mol) {
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            int groupNumber = atom.getQPropAsInt("NU");
            if (groupNumber != -1) { // beginning of a Sgroup
                String amnPropName = REPUNIT_PREFIX + groupNumber;
                // The subscript text is read before the loop clears the property on this same
                // atom.
                String label = (String) mol.getAtom(i).getQProp(amnPropName);
                RepeatingUnitSgroup sgroup = new RepeatingUnitSgroup(mol, "ht", 2);
                for (int j = i; j < atomCount; j++) {
                    atom = mol.getAtom(j);
                    if (groupNumber == atom.getQPropAsInt("NU")) {
                        mol.setSgroupParent(atom, sgroup, true);
                        if (atom instanceof SgroupAtom) {
                            // there can be overlapping repeating units!
                            setParentSgroup(((SgroupAtom) atom).getSgroup(), sgroup);
                        }
                        atom.setQProp(amnPropName, null);
                        atom.setQProp("NU", null);
                    }
                }
                addCentralAtoms(mol, sgroup);
                CleanUtil.generateBracketCoords(sgroup, 1);
                sgroup.setSubscript(label);
            }
        }
    }

    /**
     * Moieties with coefficient exactly 1 to 1 are skipped. Every other moiety puts the whole
     * fragment containing its 1-based firstAtom into a repeating-unit Sgroup, with subscript
     * min-max, e.g. 2 and 4 give "2-4". Fragment IDs are computed once, only when the first such
     * moiety appears.
     */
    private void readMoieties(Molecule mol) {
        MolAtom[] atoms = groupMolAtoms[0];
        int[] ids = null;
        for (int i = 0; i < record.moieties.length; i++) {
            VMNRecord.Moiety moiety = record.moieties[i];
            if (moiety.minCoefficient == 1 && moiety.maxCoefficient == 1) {
                continue;
            }
            if (ids == null) {
                ids = mol.getFragIds();
            }
            RepeatingUnitSgroup sgroup = new RepeatingUnitSgroup(mol, 2);
            int fragID = ids[moiety.firstAtom - 1];
            for (int j = 0; j < atoms.length; j++) {
                if (ids[j] == fragID) {
                    mol.setSgroupParent(atoms[j], sgroup, true);
                    if (atoms[j] instanceof SgroupAtom) {
                        // there can be overlapping repeating units!
                        setParentSgroup(((SgroupAtom) atoms[j]).getSgroup(), sgroup);
                    }
                }
            }
            addCentralAtoms(mol, sgroup);
            CleanUtil.generateBracketCoords(sgroup, 1);
            sgroup.setSubscript(""  + moiety.minCoefficient + '-' + moiety.maxCoefficient);
        }
    }

    /**
     * Any type 14 Sgroup, handled here as a MulticenterSgroup, whose atoms all lie in the
     * repeating unit gets its central atom added to the unit too.
     */
    private static void addCentralAtoms(Molecule mol, RepeatingUnitSgroup sgroup) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup asg = mol.getSgroup(i);
            if (asg.getType() == 14) {
                boolean contained = true;
                for (int j = asg.getAtomCount() - 1; j >= 0; j--) {
                    if (!sgroup.hasAtom(asg.getAtom(j))) {
                        contained = false;
                        break;
                    }
                }
                if (contained) {
                    mol.setSgroupParent(((MulticenterSgroup) asg).getCentralAtom(), sgroup, true);
                }
            }
        }
    }

    /**
     * Scans from the end, so it returns the highest-indexed atom carrying groupID, or null when
     * none does.
     */
    private static MolAtom getRAtom(int groupID, Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getRgroup() == groupID) {
                return atom;
            }
        }
        return null;
    }

    private static void fillAtomLabels(Molecule mol) {
        MoleculeGraph molgraph = mol.getGraphUnion();
        for (int i = molgraph.getAtomCount() - 1; i >= 0; i--) {
            fillAtomLabel(mol, molgraph.getAtom(i));
        }
    }

    /**
     * The ONC is the suffix after ATTACH_ATOM, e.g. "ATTACH_ATOM2" gives 2; ATTACH_BONDTYPE names
     * do not match that prefix and are read through the ONC instead.
     */
    private static void fillAtomLabel(Molecule mol, MolAtom atom) {
        for (String propName : atom.getQPropNames()) {
            if (propName.startsWith(ATTACH_ATOM)) {
                MolAtom ratom = (MolAtom) atom.getQProp(propName);
                int onc = Integer.parseInt(propName.substring(ATTACH_ATOM_STRLEN));
                fillAtomLabel(mol, atom, onc, ratom, atom.getQPropAsInt(ATTACH_BONDTYPE + onc));
            } else if (propName.startsWith(ATTRIBUTE_PREFIX)) {
                fillAtomLabel(atom, propName.substring(ATTRIBUTE_PREFIX_STRLEN), atom.getQPropAsInt(propName));
            }
        }
    }

    private static void fillAtomLabel(Molecule mol, MolAtom atom,
                                      int onc, MolAtom ratom, int bondType) {
        // Produces "onc:aN:bT" with N the 1-based index of the ligand in mol, e.g. ONC 2, index 4
        // and bond type 1 give "2:a5:b1".
        fillAtomLabel(atom, "" + onc + ":a" + (mol.indexOf(ratom) + 1) + ":b" + bondType);
    }

    private static void fillAtomLabel(MolAtom a, String desc, int v) {
        fillAtomLabel(a, desc + "=" + v);
    }

    private static void fillAtomLabel(MolAtom mAtom, String desc, String s) {
        fillAtomLabel(mAtom, desc + "=" + s);
    }

    /**
     * Appends to any existing extra label with a "; " separator, so repeated calls accumulate.
     */
    private static void fillAtomLabel(MolAtom mAtom, String s) {
        StringBuffer sb = new StringBuffer();
        String oldEt = mAtom.getExtraLabel();
        if (oldEt != null) {
            sb.append(oldEt + "; ");
        }
        sb.append(s);
        mAtom.setExtraLabel(new String(sb));
    }

    /**
     * Each connected component becomes a separate member of R-group groupID; the slot is nulled
     * afterwards, while groupMolAtoms keeps the atoms for later lookups.
     */
    private void addRGroup(RgMolecule mol, int groupID) {
        Molecule grMol = groupMols[groupID];
        Molecule[] components = grMol.convertToFrags();
        for (int i = 0; i < components.length; i++) {
            mol.addRgroup(groupID, components[i]);
        }
        groupMols[groupID] = null;
    }

    /**
     * Tries, in order: an element symbol; "G" plus a number, giving an atno 134 atom with that
     * R-group ID; a three-letter peptide; a named abbreviation group; and finally an atno 136 atom
     * whose alias is the raw type. Peptide and abbreviation atoms are added to mol by their
     * converters. Coordinates are rescaled by normX and normY.
     */
    private MolAtom createAtom(Molecule mol, VMNRecord.Atom vmnAtom) {
        MolAtom atom = null;
        int atno = MolAtom.numOf(vmnAtom.type);
        if (atno != 0) {
            atom = new MolAtom(atno);
            mol.add(atom);
        } else {
            int rgroupID = getRGroupID(vmnAtom.type);
            if (rgroupID != 0) {
                atom = new MolAtom(134);
                atom.setRgroup(rgroupID);
                mol.add(atom);
            } else {
                int direction = vmnAtom.getAttributeValue("DL");
                atom = convertToPeptide(mol, vmnAtom.type, direction);
                if (atom == null) {
                    atom = convertToAbbrevGroup(mol, vmnAtom.type);
                    if (atom == null) {
                        atom = new MolAtom(136);
                        atom.setAliasstr(vmnAtom.type);
                        mol.add(atom);
                    }
                }
            }
        }
        atom.setX(normX(vmnAtom.X));
        atom.setY(normY(vmnAtom.Y));
        return atom;
    }

    private void setAttributes(MolAtom mAtom, VMNRecord.Atom vmnAtom, int groupID) {
        // getAttributeValue returning -1 is treated as an absent attribute for every code read
        // here.
        int attrVal = vmnAtom.getAttributeValue("AM");
        if (attrVal != -1) {
            mAtom.setMassno(attrVal);
        }
        attrVal = vmnAtom.getAttributeValue("AV");
        // Valence is not set on atno 136 atoms.
        if (attrVal != -1 && mAtom.getAtno() != 136) {
            mAtom.setValenceProp(attrVal);
        }
        attrVal = vmnAtom.getAttributeValue("MU");
        if (attrVal != -1) {
            VMNAttributeUtil.setMultiplier(mAtom, attrVal);
        }
        attrVal = vmnAtom.getAttributeValue("SP");
        if (attrVal != -1) {
            fillAtomLabel(mAtom, "SP", attrVal);
        }
        attrVal = vmnAtom.getAttributeValue("DT");
        if (attrVal != -1) {
            VMNAttributeUtil.setDeuteriumTritium(mAtom, attrVal);
        }
        attrVal = vmnAtom.getAttributeValue("CR");
        if (attrVal != -1) {
            VMNAttributeUtil.setCarbonRing(mAtom, attrVal);
        }
        attrVal = vmnAtom.getAttributeValue("PA");
        if (attrVal != -1) {
            setCompositeAttributeInLabel(mAtom, attrVal, "PA",
                    new String[]{"MC", "XL", "EG", "DE", "GM"}, new int[]{16, 8, 4, 2, 1});
        }
        attrVal = vmnAtom.getAttributeValue("NU");
        if (attrVal != -1) {
             // With NU set, an atno 136 atom looks up text notes under its alias plus the value,
             // and values of 100 or more look up repeating-unit data under "M" plus the value
             // (e.g. 101 gives "M101"); missing data is logged at info level.
             if (record.data != null) {
                if (mAtom.getAtno() == 136) {
                    assert mAtom.getAliasstr() != null;
                    String amn = mAtom.getAliasstr() + attrVal;
                    String textNote = record.data.getValue(groupID, amn);
                    if (textNote != null) {
                        VMNAttributeUtil.setTextNotes(mAtom, textNote);
                    } else {
                        logger.info(AMN_ERROR_LOG_PREFIX + NL +
                                    "molfile: " + path + " molname: " + record.molID + NL +
                                    "No AMN data in G" + groupID + " for " + amn +
                                    " File: " + path);
                    }
                }
                if (attrVal >= 100) { // repeating unit
                    String amn = REPUNIT_PREFIX + attrVal;
                    String measure = record.data.getValue(groupID, amn);
                    if (measure != null) {
                        // Adds repeating unit data using query properties.
                        mAtom.setQProp(amn, measure);
                        mAtom.setQProp("NU", attrVal);
                    } else {
                        logger.info(AMN_ERROR_LOG_PREFIX + NL +
                                    "molfile: " + path + " molname: " + record.molID + NL +
                                    "No AMN data in G" + groupID + " for " + amn +
                                    " File: " + path);
                    }
                }
            } else {
                logger.info(AMN_ERROR_LOG_PREFIX + NL +
                            "molfile: " + path + " molname: " + record.molID + NL +
                            "AMN is missing, data cannot be set for NU=" + attrVal);
            }
        }
    }

    /**
     * Builds a label such as "PA: XL GM", listing each name whose paired number
     * VMNAttributeUtil.getAttributeValue reports as nonzero for V.
     */
    private static void setCompositeAttributeInLabel(MolAtom a, int V, String AX,
                                                     String[] AY, int[] AVarray) {
        StringBuffer newLabel = new StringBuffer();
        newLabel.append(AX + ":");
        for (int i = 0; i < AY.length; i++) {
            int av = VMNAttributeUtil.getAttributeValue(V, AVarray[i]);
            if (av != 0) {
                newLabel.append(" " + AY[i]);
            }
        }
        fillAtomLabel(a, new String(newLabel));
    }

    private static SgroupAtom convertToPeptide(Molecule mol, 
                                               String amino, int direction) {
        // Only three-character types qualify; case is normalized, e.g. "ALA" becomes "Ala". A
        // direction of 2 maps to 1, 4 maps to 2 and anything else to 0. A parse failure returns
        // null, so createAtom falls back to abbreviation groups.
        if (amino.length() != 3) {
            return null;
        }
        char[] str = amino.toCharArray(); 
        str[0] = Character.toUpperCase(str[0]);
        str[1] = Character.toLowerCase(str[1]);
        str[2] = Character.toLowerCase(str[2]);
        amino = new String(str);
        int dir = 0;
        switch (direction) {
        case 2:
            dir = 1;
            break;
        case 4:
            dir = 2;
            break;
        default:  
        }
        SgroupAtom sgroupAtom = null;
        try {
            sgroupAtom = peptideReader.threeLetterStrToSgroup(mol, amino, dir);
        } catch (MolFormatException mfex) {
            sgroupAtom = null;
        }
        return sgroupAtom;
    }

    /**
     * Loads the shared collection on first use. An unknown name returns null. A lookup exception
     * is rethrown as RuntimeException, aborting the import. The fragment's Sgroups are contracted
     * and its atom 0 is taken as the superatom before the fragment is fused into mol.
     */
    private static SgroupAtom convertToAbbrevGroup(Molecule mol,
                                                   String ag) {
        if (abbrevGroups == null) {
            loadAbbrevGroups();
        }
        SgroupAtom sgroupAtom = null;
        Molecule frag = null;
        try {
            frag = abbrevGroups.getMolecule(ag);
        } catch (Exception ex) {
            logger.severe(ABBREVGROUP_ERROR_LOG_PREFIX + NL +
                          "Could not get abbreviated group.");
            logger.throwing("VMNImport", "convertToAbbrevGroup", ex);
            throw new RuntimeException(ex);
        }
        if (frag == null) {
            return null;
        }
        frag.contractSgroups();
        sgroupAtom = (SgroupAtom) frag.getAtom(0);
        mol.fuse(frag);
        return sgroupAtom;
    }

    /**
     * Reads the whole resource into one string and builds the shared collection from it; the
     * stream is closed in every case, and read or close failures become RuntimeException.
     */
    private static void loadAbbrevGroups() {
        BufferedReader abbrevFile = null;
        String abber = null;
        InputStream is = null;
        try {
            is = Environment.getResourceAsStream(VMNImport.class, ABBREV_GROUP_FILE);
            assert is != null;
            abbrevFile = new BufferedReader(new InputStreamReader(is));
            abber = ConfigUtils.getContent(abbrevFile);
        } catch (IOException ioex) {
            logger.severe(ABBREVGROUP_ERROR_LOG_PREFIX + NL +
                          "loadAbbrevGroups: could not load abbrev group file: " + ABBREV_GROUP_FILE);
            logger.throwing("VMNImport", "loadAbbrevGroups", ioex);
            throw new RuntimeException(ioex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioex) {
                logger.severe(ABBREVGROUP_ERROR_LOG_PREFIX + NL +
                              "loadAbbrevGroups: could not close abbrev group file: " + ABBREV_GROUP_FILE);
                logger.throwing("VMNImport", "loadAbbrevGroups", ioex);
                throw new RuntimeException(ioex);
            }
        }
        abbrevGroups = new AbbrevGroupCollection(abber);
        abbrevGroups.setClean(2, null);
    }

    /**
     * "G12" gives 12; a bare "G" or a non-numeric tail such as "Gx" gives 0, and so does "G0",
     * which createAtom treats as not an R-group.
     */
    private static int getRGroupID(String vmnAtomType) {
        if (vmnAtomType.length() >= 2 && (vmnAtomType.charAt(0) == 'G')) {
            int id = 0;
            try {
                id = Integer.parseInt(vmnAtomType.substring(1));
            } catch (NumberFormatException ex) {
                return 0;
            }
            return id;
        } else {
            return 0;
        }
    }

    /**
     * Codes 1 to 3 keep their value, 4 becomes AROMATIC, 5 and 6 become 1, and anything else
     * becomes 0.
     */
    private static int getMolBondType(int vmnType) {
        switch (vmnType) {
            case 1:
            case 2:
            case 3:
                return vmnType;
            case 4:
                return MolBond.AROMATIC;
            case 5:
            case 6:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Code pairs 2/16 and 4/32 map to the one-sided flags 32 and 16, swapped when the atom order
     * is reversed; 6/48 keeps both bits, and every other code clears them.
     */
    private static int getMolBondStereo1(int vmnStereo, boolean keepOrder) {
        switch (vmnStereo) {
        case 1:
        case 8:
            return 0;

        case 2:
        case 16:
            return keepOrder ? 32 : 16;

        case 4:
        case 32:
            return keepOrder ? 16 : 32;

        case 6:
        case 48:
            return 48;

        case 27:
            return 0;

        default:
            return 0;
        }
    }

    private static int getONC(int vmnAttachmentType) {
        // Negates before shifting, so a code of -513 gives 513 >> 8 = 2.
        return -vmnAttachmentType >> 8;
    }

    private static int getBondType(int vmnAttachmentType) {
        return -vmnAttachmentType & 0x11;
    }

    /**
     * Finds the G0 index for an attachment. The atoms have fragment IDs so that
     * the correct fragment is identified in the GroupConnection.
     */
    private int findGroupConnections(int rGroupID, int fragID) {
        MolAtom[] atoms = groupMolAtoms[rGroupID];
        int idx = findGroupConnections(rGroupID);
        if (idx == -1) {
            return -1;
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("g0: findGroupConnections: rid=" + rGroupID + " fid=" + fragID);
            logger.finest("start index: " + idx);
        }
        for (int i = idx; i < record.groupConnections.length; i++) {
            int ci = record.groupConnections[i].childAtom - 1;
            if (record.groupConnections[i].child != rGroupID) {
                logger.warning(VMN_ERROR_LOG_PREFIX + NL +
                               "Could not find fragment ID: " + fragID + " in group: R" + rGroupID);
                return -1;
            }
            int currFragID = atoms[ci].getQPropAsInt(FRAGID);
            if (currFragID == fragID) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the G0 index for a group.
     */
    private int findGroupConnections(int groupID) {
        // The main group is never a child, so it has no row.
        if (groupID == 0) { // main group
            return -1;
        }
        for (int i = 0; i < record.groupConnections.length; i++) {
            if (record.groupConnections[i].child == groupID) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    private static double normX(double X) {
        return X_SCALE * X;
    }

    private static double normY(double Y) {
        // Y is shifted by 50 before scaling, so a Y of 50 maps to 0.
        return Y_SCALE * (Y - 50);
    }

    /**
     * Emitted at FINER, though readGroups builds it whenever FINE is loggable.
     */
    private static void logGroupConnections(VMNRecord vmnRecord) {
        StringBuffer sb = new StringBuffer();
        sb.append(NL);
        sb.append("Child" + TAB + "ChNode" + TAB + "Parent" + TAB + "PNode" + NL);
        for (int i = 0; i < vmnRecord.groupConnections.length; i++) {
            VMNRecord.GroupConnection gc = vmnRecord.groupConnections[i];
            sb.append("" + gc.child + TAB + gc.childAtom + TAB + gc.parent + TAB + gc.parentAtom + NL);
        }
        logger.finer(new String(sb));
    }

    /**
     * Detaches the Sgroup from any earlier parent first, so a nested Sgroup ends up with exactly
     * the new parent.
     */
    private static void setParentSgroup(Sgroup srep, Sgroup parent) {
        Sgroup srep_parent = srep.getParentSgroup();
        if (srep_parent != null) {
            srep_parent.removeChildSgroup(srep);
        }
        parent.addChildSgroup(srep);
    }

    /**
     * Shared by all instances and filled lazily by loadAbbrevGroups on the first abbreviation
     * lookup.
     */
    private static volatile AbbrevGroupCollection abbrevGroups = null;
    private static final String ABBREV_GROUP_FILE = "vmn.abbrevgroup";

    /**
     * Filled by setAttachment during addRGroups and drained by setRGroupAttachments; entries it
     * cannot resolve remain in the list.
     */
    ArrayList<RGroupAttachment> rgroupAttachments = new ArrayList<>();
    
    /**
     * One pending link between an attachment atom and its ligand; order holds the ONC and becomes
     * the ligand order of the attachment point.
     */
    private static class RGroupAttachment {
        MolAtom rgroupAtom = null;
        MolAtom ratomLigand = null;
        int order = 0;
        int bondType = 0;

        RGroupAttachment(MolAtom rgroupAtom, MolAtom ratomLigand,
                         int order, int bondType) {
            this.rgroupAtom = rgroupAtom;
            this.ratomLigand = ratomLigand;
            this.order = order;
            this.bondType = bondType;
        }

        @Override
        public String toString() {
            RgMolecule mol = null;
            MoleculeGraph mgr = rgroupAtom.getParent();
            while (mgr != null) {
                if (mgr instanceof RgMolecule) {
                    mol = (RgMolecule) mgr;
                    break;
                }
                mgr = mgr.getParent();
            }
            if (mol != null) {
                int rgroup = mol.rgroupIdOf(rgroupAtom);
                int ligand = mol.rgroupIdOf(ratomLigand);
                return ("atom " + rgroupAtom + " in R" + rgroup +
                        " attached to: atom " + ratomLigand + " in " + (ligand == -1 ? "scaffold" : "R" + ligand));
            } else {
                return ("" + rgroupAtom +
                        " attached to: " + ratomLigand);
            }
        }
    }

    /**
     * Shared by all instances through convertToPeptide.
     */
    private static volatile PeptideReader peptideReader
            = new PeptideReader();
}
