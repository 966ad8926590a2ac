/*
 * Wraps one molecule's node list for a rigid-body alignment optimizer. The nodes are real atoms
 * plus extra nodes such as ring centers. initVariables must run first: it snapshots the atom
 * coordinates, creates the status object and, when enabled, builds a translation and a rotation
 * degree of freedom and a backup of every node coordinate. The optimizer reads these variables
 * through getVariables, sums constraint gradients through gradient, and writes new values back
 * through setVariables. setVariables moves node coordinates in place around the shared center.
 * toData and create copy the serialized state; transient fields come back as defaults and need
 * initVariables again. The remaining methods build Molecule views of atoms, ring centers and
 * selections for depiction.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Serialization keeps only nodes, the distance ranges and the bonds. Every transient field is
 * null, zero or false after create or clone until initVariables runs.
 */
public class AlignmentMolecule implements Serializable {

    /**
     * The first getAtomCount() entries are the real atoms in molecule order, because getMolCrd,
     * getTypesAsArray and getMoleculeOrig index them from 0. When this is a GaussianSum, the last
     * getMulticenterNodeCount() entries are the ring-center nodes.
     */
    NodeList nodes;
    /**
     * Lower bounds, paired index by index with maxs; both are set together by setDistanceData. A
     * null value means no distance data, so distanceRangeStore returns null and toString skips the
     * section.
     */
    double[] mins;
    double[] maxs;
    /**
     * Bonds stored as pairs of real-atom indices so that getMoleculeOrig can rebuild them after
     * deserialization, when no Molecule is held.
     */
    Bond bonds[];
    /**
     * One entry per real atom only, filled in initVariables and read back by
     * resetToOriginalCoordinates.
     */
    transient double[][] crdOrig;
    /**
     * index of the molecule
     */
    transient int molID;
    /**
     * Backup of every node's coordinates, non-atom nodes included. It is allocated only when
     * translation and rotation are enabled, so each user checks the flag first.
     */
    transient double crdSafe[][];
    transient StatusMol status;
    transient DegreeOfFeedom translate;
    transient DegreeOfFeedom rotate;
    /**
     * The pivot the rotation turns about and the point the translation variables describe.
     * centerActual is only a scratch result for centerDistance and addMolCenters.
     */
    transient double center[];
    transient double centerActual[];
    /**
     * Both the iterator and DF3My positions share iteratorPos, which updateIterator resets so the
     * same iterator can be walked again.
     */
    transient Iterator<DegreeOfFeedom> dfIterator;
    transient int iteratorPos = 0;
    /**
     * Cached Molecule: set by setMolecule, built lazily by getMoleculeOrig and replaced by
     * getAlignedMolecule.
     */
    transient private Molecule storeOnly;
    transient Node[] shapeNodes;
    /**
     * if this is false, no coordinate can change
     */
    transient boolean enableTranslateAndRotate = false;

    /**
     * Only stores the list; molID, status and the degrees of freedom stay unset until setMolID and
     * initVariables.
     */
    AlignmentMolecule(NodeList nodeList) {
        nodes = nodeList;
    }

    /**
     * Pushes the id into every node because the gradient code tells own nodes from foreign ones by
     * comparing node ids with this molID.
     */
    void setMolID(int value) {
        this.molID = value;
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setMolID(value);
        }
    }

    /**
     * Requires a non-empty node list, since the id is taken from the first node rather than kept
     * from setMolID.
     */
    public void initVariables(boolean enableTranslateAndRotate) {
        molID = nodes.get(0).getMolID();
        status = new StatusMol(molID);
        status.setStatus(64);
        // The snapshot covers real atoms only; non-atom nodes are not restored by
        // resetToOriginalCoordinates.
        crdOrig = new double[getAtomCount()][];
        for (int i = 0; i < crdOrig.length; i++) {
            crdOrig[i] = MolGeom.arrayCopy(nodes.get(i).getCrd());
        }
        shapeNodes = nodes.getShapeNodes();
        this.enableTranslateAndRotate = enableTranslateAndRotate;
        if (enableTranslateAndRotate) {
            // Both centers start at zero and are not computed here, so calcMyCenter (or
            // crdMolRefresh) must run before setVariables. Otherwise translation starts from the
            // origin and rotation pivots about it.
            center = new double[3];
            centerActual = new double[3];
            translate = new DFTrans();
            rotate = new DFEuler();
            // Copies values element by element so later in-place moves of node coordinates leave
            // the backup untouched.
            crdSafe = new double[nodes.size()][3];
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crdSafe[i][0] = crd[0];
                crdSafe[i][1] = crd[1];
                crdSafe[i][2] = crd[2];
            }
        } else {
            // Leaving these null makes a later setEnableTranslateAndRotate(true) throw instead of
            // running with no degrees of freedom.
            this.center = null;
            this.centerActual = null;
            this.translate = null;
            this.rotate = null;
            this.crdSafe = null;
            status.info = "Translate&Rotate disabled ";
        }

    }

    public AlignmentProperties.ColoringScheme getColoringScheme() {
        return nodes.color.getScheme();
    }

    public NodeColor getColors() {
        return nodes.color;
    }

    Node[] getShapeNodes() {
        return shapeNodes;
    }

    /**
     * Accepts only a molecule with the same real-atom count and caches it, so getMoleculeOrig
     * returns it instead of building one from the nodes.
     */
    void setMolecule(Molecule mol) throws AlignmentException {
        if (mol.getAtomCount() == getAtomCount()) {
            storeOnly = mol;
        } else {
            throw new AlignmentException("Atomcount mismatch " + mol.getAtomCount() + " " + getAtomCount());
        }
    }

    /**
     * Turns each bond into a pair of atom indices via indexOf. The count check makes the indices
     * line up with the first getAtomCount() nodes, which getMoleculeOrig relies on.
     */
    void extractBondInfo(Molecule mol) throws AlignmentException {
        if (mol.getAtomCount() == getAtomCount()) {
            bonds = new Bond[mol.getBondCount()];
            for (int i = 0; i < mol.getBondCount(); i++) {
                int id0 = mol.indexOf(mol.getBond(i).getAtom1());
                int id1 = mol.indexOf(mol.getBond(i).getAtom2());
                bonds[i] = new Bond(id0, id1, mol.getBond(i).getType());
            }
        } else {
            throw new AlignmentException("Atomcount mismatch " + mol.getAtomCount() + " " + getAtomCount());
        }
    }

    /**
     * Deserializes a copy produced by toData. Read and class errors are rethrown as
     * UnsupportedOperationException only after the stream has been closed in the finally block.
     */
    public static AlignmentMolecule create(byte[] data) {
        Exception excep = null;
        AlignmentMolecule storeOnly = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(data));

            storeOnly = (AlignmentMolecule) ois.readObject();

        } catch (ClassNotFoundException ex) {
            excep = ex;
        } catch (IOException ex) {
            excep = ex;
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
            if (excep != null) {
                throw new UnsupportedOperationException(excep);
            }
        }
        return storeOnly;
    }

    /**
     * Deep copy by a serialization round trip: nodes, distance ranges and bonds are duplicated,
     * while transient state such as status, centers and degrees of freedom must be rebuilt with
     * initVariables on the copy.
     */
    @Override
    public AlignmentMolecule clone() {
        byte[] dat = toData();
        byte[] data = new byte[dat.length];
        System.arraycopy(dat, 0, data, 0, dat.length);
        return create(data);
    }

    /**
     * Serializes the whole object graph reachable from the non-transient fields.
     */
    public byte[] toData() {
        ByteArrayOutputStream bos = null;
        ObjectOutput out = null;
        IOException exce = null;
        try {
            bos = new ByteArrayOutputStream();

            out = new ObjectOutputStream(bos);
            out.writeObject(this);
        } catch (IOException ex) {
            exce = ex;
        } finally {
            try {
                // Closing the object stream flushes its buffered block data into bos; toByteArray
                // is only complete after this.
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
            if (exce != null) {
                throw new UnsupportedOperationException(exce);
            }
        }
        return bos.toByteArray();
    }

    /**
     * Stores the references as given; toString reads maxs at each index of mins, so both must have
     * the same length.
     */
    void setDistanceData(double[] mins, double[] maxs) {
        this.mins = mins;
        this.maxs = maxs;
    }

    /**
     * Returns null when no distance data was set, rather than an empty store.
     */
    DistanceRangeStore distanceRangeStore() throws AlignmentException {
        if (mins == null) {
            return null;
        }
        return new DistanceRangeStore(mins, maxs, nodes.color, nodes.getSelectedNodes());
    }

    /**
     * Yields translate, then rotate, advancing the shared iteratorPos. hasNext is false when
     * rotation and translation are disabled or both have been handed out; next throws past the
     * second element, and updateIterator resets it for reuse.
     */
    void createDFIterator() {
        dfIterator = new Iterator<DegreeOfFeedom>() {
            @Override
            public boolean hasNext() {
                return isEnableTranslateAndRotate() && iteratorPos < 2;
            }

            @Override
            public DegreeOfFeedom next() {
                if (iteratorPos == 0) {
                    iteratorPos++;
                    return translate;
                } else if (iteratorPos == 1) {
                    iteratorPos++;
                    return rotate;
                } else {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    /**
     * Adds translation terms for all constraints first, then rotation terms. Each writes only into
     * its own slot range starting at its getPosition(), so the two loops do not overwrite each
     * other. When disabled the array comes back unchanged.
     */
    double[] gradient(double[] value, ArrayList<? extends AlignmentConstraint> interactions) {
        if (isEnableTranslateAndRotate()) {
            for (AlignmentConstraint interaction : interactions) {
                value = translate.gradient(value, interaction);
            }
            for (AlignmentConstraint interaction : interactions) {
                value = rotate.gradient(value, interaction);
            }
        }
        return value;
    }

    /**
     * Order matters: translation shifts every node and moves center to the new value first, then
     * rotation turns the nodes about that updated center.
     */
    void setVariables(double[] var) {
        if (isEnableTranslateAndRotate()) {
            translate.setVariable(var);
            rotate.setVariable(var);
        }
    }

    /**
     * Records new variable values in both degrees of freedom without moving any coordinate.
     */
    void setVariableValueOnly(double[] var) {
        if (isEnableTranslateAndRotate()) {
            translate.setVariableValueOnly(var);
            rotate.setVariableValueOnly(var);
        }
    }

    /**
     * Writes the current center and rotation angles into their slots; when disabled the array is
     * returned unchanged.
     */
    double[] getVariables(double[] var) {
        if (isEnableTranslateAndRotate()) {
            var = translate.getVariable(var);
            var = rotate.getVariable(var);
        }
        return var;
    }

    Iterator<DegreeOfFeedom> getDfIterator() {
        return dfIterator;
    }

    DegreeOfFeedom getRotate() {
        return rotate;
    }

    DegreeOfFeedom getTranslate() {
        return translate;
    }

    /**
     * Resets the shared position so the next pass of dfIterator starts again at translate.
     */
    void updateIterator() {
        iteratorPos = 0;
    }

    /**
     * Only GaussianSum node lists have products to refresh; other lists are left alone.
     */
    void updateGaussianProducts() {
        if (nodes instanceof GaussianSum) {
            ((GaussianSum) nodes).updateGaussianProducts();
        }
    }

    void updateRingCenters() {
        if (nodes instanceof GaussianSum) {
            ((GaussianSum) nodes).updateRingCenters();
        }

    }

    /**
     * Returns the GaussianSum integral, or 0 for any other node list.
     */
    public double getVolume() {
        double gauss_integral = 0.;
        if (nodes instanceof GaussianSum) {
            gauss_integral = ((GaussianSum) nodes).integral();
        }
        return gauss_integral;
    }

    void addModelNode(double[] point, PotentialFunction pf, int node_type) {
        throw new UnsupportedOperationException("atomcount?");
    }

    /**
     * Counts only real atoms, so it is smaller than getNodeCount whenever ring centers or other
     * extra nodes exist.
     */
    public int getAtomCount() {
        return nodes.getRealAtomCount();
    }

    /**
     * backup the current coordinates in crdSafe array
     */
    public void crdSafeRefresh() {
        // Does nothing when disabled, since crdSafe is then null.
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crdSafe[i][0] = crd[0];
                crdSafe[i][1] = crd[1];
                crdSafe[i][2] = crd[2];
            }
        }
    }

    /**
     * set the coordinates to crdSafe backuped coordinates
     */
    public void crdMolRefresh() {
        if (isEnableTranslateAndRotate()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crd[0] = crdSafe[i][0];
                crd[1] = crdSafe[i][1];
                crd[2] = crdSafe[i][2];
            }
            // Recomputes center from the restored coordinates so the translation variables again
            // match the geometry.
            calcMyCenter();
        }
    }

    /**
     * distance between supposed and actual centers
     */
    double centerDistance() {
        // Compares the stored center with one freshly averaged from the current coordinates; for
        // example, center (0,0,0) and actual (3,4,0) give 5. Returns 0 when disabled.
        if (isEnableTranslateAndRotate()) {
            centerActual = calcCenter(centerActual);
            return Math.sqrt(MolGeom.getDistSq(center, centerActual));
        } else {
            return 0.0;
        }

    }

    void calcMyCenter() {
        if (isEnableTranslateAndRotate()) {
            center = calcCenter(center);
        }
    }

    /**
     * average coordinates of the nodes that are centering members
     */
    double[] calcCenter(double[] result) {
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;
        int counter = 0;
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).isCenteringMembers()) {
                double[] crd = nodes.get(i).getCrd();
                result[0] += crd[0];
                result[1] += crd[1];
                result[2] += crd[2];
                counter++;
            }
        }
        if (counter == 0) {
            throw new UnsupportedOperationException("No atom selected for center");
        }
        result[0] /= counter;
        result[1] /= counter;
        result[2] /= counter;
        return result;

    }

    /**
     * With the DFTrans and DFEuler built in initVariables this is 3 + 3 = 6.
     */
    int getDFCount() {
        if (isEnableTranslateAndRotate()) {
            return translate.getLength() + rotate.getLength();
        } else {
            return 0;
        }
    }

    /**
     * Throws as soon as one of the first getAtomCount() nodes is not a real atom, so the result
     * always lines up with atom indices.
     */
    int[] getTypesAsArray() {
        int[] types = new int[getAtomCount()];
        for (int i = 0; i < types.length; i++) {
            if (nodes.get(i).isRealAtom()) {
                types[i] = nodes.get(i).getType();
            } else {
                throw new UnsupportedOperationException("not real atom!");
            }
        }
        return types;
    }

    int getMolID() {
        return molID;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    Molecule getAlignedMolecule() {
        // Replaces the cache, so later getMoleculeOrig calls return this molecule with the
        // coordinates of this moment.
        storeOnly = MolGeom.putCoordinates(getMoleculeOrig(), getMolCrd());
        return storeOnly;
    }

    boolean isRigidMol() {
        return status.isRigidMol();
    }

    boolean isRigidPath() {
        return status.isRigidPath();
    }

    boolean isRigid() {
        // True when either the status marks the whole molecule rigid or it marks a rigid path.
        return isRigidMol() || isRigidPath();
    }

    void resetToOriginalCoordinates() {
        // Passes each real atom's snapshot and live coordinate array to MolGeom.arrayCopy.
        // Non-atom nodes, crdSafe and center are not touched here.
        for (int i = 0; i < getAtomCount(); i++) {
            MolGeom.arrayCopy(crdOrig[i], nodes.get(i).getCrd());
        }
    }

    StatusMol getStatus() {
        return status;
    }

    public double[][] getMolCrd() {
        // Rows are the arrays returned by getCrd, the same arrays this class edits in place, so
        // writing to them moves the atoms.
        double[][] coords = new double[getAtomCount()][];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = nodes.get(i).getCrd();
        }
        return coords;
    }

    /**
     * Copy coordinates into all nodes
     */
    void copyAllCrd(double[][] crd) {
        // Needs exactly one row per node, extra nodes included; any other length throws. Values
        // are copied, so the caller keeps ownership of crd.
        if (crd.length == nodes.size()) {
            for (int i = 0; i < nodes.size(); i++) {
                double[] coord = nodes.get(i).getCrd();
                coord[0] = crd[i][0];
                coord[1] = crd[i][1];
                coord[2] = crd[i][2];
            }
            return;
        }
        throw new UnsupportedOperationException();
    }

    public Molecule getMoleculeOrig() {
        // Built only once; later calls return the cache even after coordinates change, until
        // getAlignedMolecule or setMolecule replaces it.
        if (storeOnly == null) {
            storeOnly = new Molecule();
            storeOnly.setDim(3);

            int size = nodes.size();
            // For a GaussianSum only the leading real atoms become atoms. For other lists every
            // node must be a real atom or this throws.
            if (nodes instanceof GaussianSum) {
                size = ((GaussianSum) nodes).getRealAtomCount();
            }

            for (int i = 0; i < size; i++) {

                Node ni = nodes.get(i);
                if (ni.isRealAtom()) {
                    MolAtom atm = new MolAtom(ni.getOriginalAtomType(), ni.getCrd()[0], ni.getCrd()[1], ni.getCrd()[2]);
                    storeOnly.add(atm);
                } else {
                    throw new UnsupportedOperationException();
                }
            }
            // Needs bonds from extractBondInfo or deserialization; their indices address the atoms
            // just added.
            for (int i = 0; i < bonds.length; i++) {
                storeOnly.add(new MolBond(storeOnly.getAtom(bonds[i].atom1), storeOnly.getAtom(bonds[i].atom2), bonds[i].type));
            }
        }
        return storeOnly;
    }

    /**
     * Add multicenternodes into input mol
     * @param withDummy if this is true, the ring centers will be dummy atoms, for 2D depiction
     */
    Molecule addRingCenterNodes(Molecule mol, boolean withDummy) {
        MolAtom atm;
        if (!(this.nodes instanceof GaussianSum)) {
            return mol;
        }
        GaussianSum gs = (GaussianSum) this.nodes;
        for (int i = gs.size() - gs.getMulticenterNodeCount(); i < gs.size(); i++) {
            MultiCenterGaussian mcg = (MultiCenterGaussian) gs.get(i);

            int type = mcg.getOriginalAtomType();
            if (NodeColor.isAliphaticRingCenter(mcg.getType())) {
                type = 74;
            }
            // Checked after the aliphatic test, so a node matching both ends up with the aromatic
            // type.
            if (NodeColor.isAromaticRingCenter(mcg.getType())) {
                //aromatic ring center
                type = 42;
            }

            if (withDummy) {
                atm = new MolAtom(MolAtom.RGROUP);
            } else {
                atm = new MolAtom(type);
            }
            atm.setXYZ(mcg.getCrd()[0], mcg.getCrd()[1], mcg.getCrd()[2]);
            mol.add(atm);
        }
        return mol;

    }

    /**
     * Depict the atoms and ring centers, the selected nodes colored
     */
    Molecule getSelectedAtomsColored() {
        Molecule mol = getMoleculeOrig().cloneMolecule();
        addRingCenterNodes(mol, false);
        GaussianSum gs = (GaussianSum) this.nodes;

        MDocument doc = new MDocument(mol);
        doc.setAtomSetColorMode(1, 1);
        doc.setAtomSetRGB(1, Color.BLUE.getRGB());

        doc.setAtomSetColorMode(2, 1);
        doc.setAtomSetRGB(2, Color.YELLOW.getRGB());

        // Every atom starts in set 1 (blue); selected nodes are moved to set 2 (yellow) below.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSetSeq(1);
        }
        for (int i = 0; i < gs.getRealAtomCount(); i++) {
            Node nod = gs.get(i);
            MolAtom atm = mol.getAtom(i);
            // Every real atom is labelled with its index and type label, selected or not.
            atm.setExtraLabel("" + i + nodes.color.typeLabel(nod.getType()));
            if (nod.isSelected()) {

                atm.setSetSeq(2);
            }

        }

        // Ring-center node j sits at atom realAtomCount + (j - shift). For example, with 15 nodes,
        // 10 real atoms and 2 centers, shift is 13, so node 13 maps to atom 10 and node 14 to atom
        // 11.
        int shift = gs.size() - gs.getMulticenterNodeCount();
        for (int j = shift; j < gs.size(); j++) {
            Node nod = gs.get(j);
            MolAtom atm = mol.getAtom(j - shift + gs.getRealAtomCount());
            if (nod.isSelected()) {

                atm.setExtraLabel("" + j + nodes.color.typeLabel(nod.getType()));
                atm.setSetSeq(2);
            }
        }
        return mol;
    }

    /**
     * 2D depiction with the ring centers as dummy atoms placed next to their members,
     * the selected nodes colored
     */
    Molecule getSelectedAtomsColored2D() {
        Molecule mol = getMoleculeOrig().cloneMolecule();
        addRingCenterNodes(mol, true);
        GaussianSum gs = (GaussianSum) this.nodes;

        MDocument doc = new MDocument(mol);
        doc.setAtomSetColorMode(1, 1);
        doc.setAtomSetRGB(1, Color.BLACK.getRGB());

        doc.setAtomSetColorMode(2, 1);
        doc.setAtomSetRGB(2, Color.GREEN.getRGB());

        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSetSeq(1);
        }
        for (int i = 0; i < gs.getRealAtomCount(); i++) {
            Node nod = gs.get(i);
            MolAtom atm = mol.getAtom(i);
            if (nod.isSelected()) {

                String name = this.nodes.color.typeLabel(nod.getType());

                atm.setExtraLabel("" + i + name);
                atm.setSetSeq(2);
            }

        }

        int shift = gs.size() - gs.getMulticenterNodeCount();
        for (int j = shift; j < gs.size(); j++) {
            Node nod = gs.get(j);
            MolAtom atm = mol.getAtom(j - shift + gs.getRealAtomCount());
            if (nod.isSelected()) {

                atm.setExtraLabel("" + j + nodes.color.typeLabel(nod.getType()));
                atm.setSetSeq(2);
            }
        }
        // Bond count before the temporary center-to-member bonds are added; everything beyond it
        // is removed after layout.
        int limit = mol.getBondCount();

        GaussianSum ringNodes = (GaussianSum) this.nodes;
        // getAtomCount is the index of the first appended ring-center atom, because
        // getMoleculeOrig holds exactly that many atoms.
        int shift1 = getAtomCount();

        // temporary bonds from ring centers to their members, removed after cleaning
        for (int j = ringNodes.size() - ringNodes.getMulticenterNodeCount(); j < ringNodes.size(); j++) {
            MultiCenterGaussian node = (MultiCenterGaussian) ringNodes.get(j);
            AtomicGaussian[] members = node.getMembers();

            for (int i = 0; i < members.length; i++) {
                MolAtom mol_atom = mol.getAtom(shift1);
                // getFirstAtomSeq of each member is used as its atom index in mol.
                MolAtom atm = mol.getAtom(members[i].getFirstAtomSeq());

                mol.add(new MolBond(mol_atom, atm));
            }
            shift1++;

        }

        // Layout runs while the temporary bonds exist, so the centers are placed against their
        // members. The temporary bonds were appended last, so removing from the end deletes
        // exactly those.
        mol.clean(2, null);
        while (mol.getBondCount() > limit) {
            mol.removeBond(mol.getBondCount() - 1);
        }

        return mol;
    }

    /**
     * Adds nothing unless center exists, which needs initVariables(true). centerActual holds
     * whatever centerDistance last computed, or zeros if it never ran.
     */
    Molecule addMolCenters(Molecule mol) {
        if (center == null) {
            return mol;
        }
        MolAtom atm = new MolAtom(1);
        atm.setXYZ(center[0], center[1], center[2]);
        mol.add(atm);
        atm.setExtraLabel("centerSupposed");

        atm = new MolAtom(1);
        atm.setXYZ(centerActual[0], centerActual[1], centerActual[2]);
        mol.add(atm);
        atm.setExtraLabel("centerActual");
        return mol;
    }

    Molecule addGaussProducts(Molecule mol) {
        // Treats every node after the real atoms as a MolecularGaussianProduct and fails with a
        // cast error otherwise. Even member counts add atomic number 7, odd ones 8, and no
        // coordinates are set.
        int shift1 = getAtomCount();
        for (int j = shift1; j < nodes.size(); j++) {
            MolecularGaussianProduct ge = (MolecularGaussianProduct) nodes.get(j);
            ge.update();
            int atno = 8;
            if (ge.getMemberCount() % 2 == 0) {
                atno = 7;
            }
            mol.add(new MolAtom(atno));
        }
        return mol;
    }

    /**
     * @return the coordinates of all nodes
     */
    double[][] getAllCrd() {
        // Unlike getMolCrd this covers all nodes, and the rows are the live coordinate arrays.
        double[][] crd = new double[getNodeCount()][];
        for (int i = 0; i < crd.length; i++) {
            crd[i] = nodes.get(i).getCrd();
        }
        return crd;
    }

    public void setAssigned(int pos, boolean b) {
        nodes.setAssigned(pos, b);
    }

    public boolean isAssigned(int position) {
        return nodes.isAssigned(position);
    }

    public void clearAssigned() {

        nodes.clearAssigned();
    }

    @Override
    public String toString() {
        // Lists every node with its index, then the min/max pairs when distance data exists.
        String ret = "molID: " + molID + "\n";
        ret += "Nodes:\n";
        for (int i = 0; i < nodes.size(); i++) {
            ret += i + " " + nodes.get(i).toString() + "\n";

        }
        if (mins != null) {
            ret += "Distance ranges on selected nodes:\n";
            for (int i = 0; i < mins.length; i++) {
                ret += mins[i] + " " + maxs[i] + "\n";
            }
        }
        return ret;
    }

    Node getAtom(int seq) {
        // Real atoms are returned as is. Other nodes are returned only when their first atom seq
        // equals seq, otherwise this throws.
        Node node = nodes.get(seq);
        if (!node.isRealAtom()) {
            if (node.getFirstAtomSeq() != seq) {
                throw new UnsupportedOperationException();
            }
        }
        return node;
    }

    public boolean isEnableTranslateAndRotate() {
        return enableTranslateAndRotate;
    }

    /**
     * Disabling is always allowed. Enabling only works when initVariables(true) created both
     * degrees of freedom, and they are kept while disabled, so it can be switched back on.
     */
    public void setEnableTranslateAndRotate(boolean enableTranslateAndRotate) throws AlignmentException {
        if (this.translate == null || this.rotate == null) {
            if (enableTranslateAndRotate) {
                throw new AlignmentException("translate and rotate was not enabled at initVariables");
            }
        }
        this.enableTranslateAndRotate = enableTranslateAndRotate;
    }

    /**
     * Counts atoms of a returned molecule: real atoms, plus the remaining non-multicenter nodes
     * when main_included, plus ring centers when addMulticenter. With 15 nodes, 10 real and 2
     * centers, both flags give 10 + 3 + 2 = 15.
     */
    int getAtomCountInReturnedMol(boolean main_included, boolean addMulticenter) {
        int others = 0;
        int multicenter = 0;
        if (this.nodes instanceof GaussianSum) {
            GaussianSum gs = (GaussianSum) this.nodes;
            if (addMulticenter) {
                multicenter = gs.getMulticenterNodeCount();
            }
            if (main_included) {
                others = gs.size() - gs.getRealAtomCount() - gs.getMulticenterNodeCount();
            }
        }
        return getAtomCount() + others + multicenter;

    }

    /**
     * The returned atomSeq of a "returnedMolecule" . The returnedMolecule may
     * contain the original molecule atoms and multicenter and surrogate points
     * as well
     */
    int getAtomSeqInReturnedMol(Node node, boolean usedInReturnedMol) {
        int atomSeq;
        // Plain atoms map to their first atom seq; multicenter nodes fall through to the node
        // search even when flagged as real.
        if (node.isRealAtom() && !(node instanceof MultiCenterGaussian)) {
            atomSeq = node.getFirstAtomSeq();
            // Real atom nodes could be MultiCenterGaussian
        } else {
            if (this.nodes instanceof GaussianSum) {
                GaussianSum gaussNodes = (GaussianSum) this.nodes;
                atomSeq = -1;

                // Searches by equals from the first non-atom node and stays -1 when the node is
                // not found.
                for (int i = gaussNodes.getRealAtomCount(); i < gaussNodes.size(); i++) {
                    if (gaussNodes.get(i).equals(node)) {
                        atomSeq = i;
                        break;
                    }
                }

                // Drops the count of non-multicenter extra nodes so ring centers land where
                // addRingCenterNodes puts them. With 15 nodes, 10 real and 2 centers, node 13
                // becomes 13 - 3 = 10.
                if (!usedInReturnedMol) {
                    //-number of surrogate atoms
                    atomSeq -= (gaussNodes.size() - gaussNodes.getRealAtomCount() - gaussNodes.getMulticenterNodeCount());
                }

            } else {
                throw new UnsupportedOperationException();
            }
        }
        return atomSeq;
    }

    /**
     * Mark the nodes that are selected for alignment
     */
    public Molecule showSelectedNodes() {
        Molecule mol = getAlignedMolecule().cloneMolecule();
        addRingCenterNodes(mol, false);
        MDocument doc = new MDocument(mol);
        doc.setAtomSetColorMode(2, 1);
        doc.setAtomSetRGB(2, Color.YELLOW.getRGB());

        doc.setAtomSetColorMode(3, 1);
        doc.setAtomSetRGB(3, Color.RED.getRGB());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setSetSeq(2);
        }

        Node[] selecteds = nodes.getSelectedNodes();
        for (int i = 0; i < selecteds.length; i++) {
            Node node = selecteds[i];
            int atomSeq = getAtomSeqInReturnedMol(node, false);
            mol.getAtom(atomSeq).setSetSeq(3);
            mol.getAtom(atomSeq).setExtraLabel("" + atomSeq + "_" + nodes.color.typeLabel(node.getType()));
        }
        return mol;

    }

    /**
     * Indices refer to the real atoms of the molecule given to extractBondInfo; type is copied
     * from its bond.
     */
    static class Bond implements Serializable {

        int atom1;
        int atom2;
        int type;

        public Bond(int id0, int id1, int type) {
            this.atom1 = id0;
            this.atom2 = id1;
            this.type = type;
        }
    }

    /**
     * Degree of freedom of this molecule, three variables by default
     */
    abstract class DF3My implements DegreeOfFeedom {

        private int pos = -1;

        @Override
        public void setPosition(int pos) {
            this.pos = pos;
        }

        @Override
        public int getPosition() {

            return pos;
        }

        @Override
        public int getLength() {
            return 3;
        }

        @Override
        public int getMolID() {
            return molID;
        }
    }

    /**
     * Translation block whose three variables are the coordinates of center.
     */
    class DFTrans extends DF3My {

        @Override
        public double[] gradient(double[] value, Interaction interaction) {
            Node a1 = interaction.getNode1();
            Node a2 = interaction.getNode2();
            // Only pairs with exactly one node in this molecule contribute; pairs inside it or
            // wholly elsewhere leave the gradient as it is.
            if ((a1.getMolID() != molID && a2.getMolID() != molID)
                    || (a1.getMolID() == molID && a2.getMolID() == molID)) {
                return value;
            }
            // A zero factor adds nothing, so the coordinate work is skipped.
            double derivated = interaction.derivateDividedByDist();
            if (derivated == 0) {
                return value;
            }

            double[] crd1 = a1.getCrd();
            double[] crd2 = a2.getCrd();
            // Swaps so crd1 is always this molecule's node and crd2 the other one.
            if (a1.getMolID() != molID) {
                crd1 = a2.getCrd();
                crd2 = a1.getCrd();
            }
            value[getPosition()] += (crd1[0] - crd2[0]) * derivated;
            value[getPosition() + 1] += (crd1[1] - crd2[1]) * derivated;
            value[getPosition() + 2] += (crd1[2] - crd2[2]) * derivated;
            return value;
        }

        @Override
        public double[] getVariable(double[] value) {

            value[getPosition()] = center[0];
            value[getPosition() + 1] = center[1];
            value[getPosition() + 2] = center[2];
            return value;
        }

        @Override
        public void setVariable(double[] x) {
            // Moves every node by the step from the current center to the new value. For example,
            // center (1,1,1) and new values (2,1,0) shift all nodes by (1,0,-1); the center is
            // then updated to match.
            double dX = x[getPosition()] - center[0];
            double dY = x[getPosition() + 1] - center[1];
            double dZ = x[getPosition() + 2] - center[2];
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crd[0] += dX;
                crd[1] += dY;
                crd[2] += dZ;
            }
            setVariableValueOnly(x);
        }

        @Override
        public void setVariableValueOnly(double[] value) {
            center[0] = value[getPosition()];
            center[1] = value[getPosition() + 1];
            center[2] = value[getPosition() + 2];
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isSmallStep(double[] x) {
            // A step counts as small only when every axis moves less than 0.05.
            double epsi = 0.05;
            return Math.abs(center[0] - x[getPosition()]) < epsi
                    && Math.abs(center[1] - x[getPosition() + 1]) < epsi
                    && Math.abs(center[2] - x[getPosition() + 2]) < epsi;
        }
    }

    /**
     * Rotation block with four quaternion parameters u, v, w, s instead of three values.
     */
    class DFQuaternion extends DF3My {

        Quaternion q = new Quaternion();
        double[] rotatedCoord = new double[3];
        double[] centered1 = new double[3];
        double[] centered2 = new double[3];
        double diff[] = new double[3];

        DFQuaternion() {
        }

        @Override
        public int getLength() {
            return 4;
        }

        @Override
        public double[] gradient(double[] value, Interaction interaction) {
            Node a1 = interaction.getNode1();
            Node a2 = interaction.getNode2();
            if ((a1.getMolID() != molID && a2.getMolID() != molID)
                    || (a1.getMolID() == molID && a2.getMolID() == molID)) {
                return value;
            }
            double derivated = interaction.derivateDividedByDist();
            if (derivated == 0) {
                return value;
            }
            double[] crd1 = a1.getCrd();
            double[] crd2 = a2.getCrd();
            if (a1.getMolID() != molID) {
                crd1 = a2.getCrd();
                crd2 = a1.getCrd();
            }

            // Both coordinates are taken relative to this molecule's center, the pivot of the
            // rotation.
            MolGeom.minusVec(crd1, center, centered1);
            MolGeom.minusVec(crd2, center, centered2);
            rotatedCoord = q.rotate(centered1);
            MolGeom.minusVec(rotatedCoord, centered2, diff);
            double der[] = null;
            q.createGradientMatrixU();
            der = q.dXYZdparam(centered1);

            // Each parameter's entry is the derivative of the rotated coordinate with respect to
            // that parameter, projected on diff and scaled by the interaction factor. The gradient
            // matrix is switched per parameter before dXYZdparam is called.
            value[getPosition()] += (der[0] * diff[0] + der[1] * diff[1] + der[2] * diff[2]) * derivated;
            q.createGradientMatrixV();
            der = q.dXYZdparam(centered1);
            value[getPosition() + 1] += (der[0] * diff[0] + der[1] * diff[1] + der[2] * diff[2]) * derivated;
            q.createGradientMatrixW();
            der = q.dXYZdparam(centered1);

            value[getPosition() + 2] += (der[0] * diff[0] + der[1] * diff[1] + der[2] * diff[2]) * derivated;
            q.createGradientMatrixS();
            der = q.dXYZdparam(centered1);
            value[getPosition() + 3] += (der[0] * diff[0] + der[1] * diff[1] + der[2] * diff[2]) * derivated;

            return value;
        }

        @Override
        public double[] getVariable(double[] value) {
            value[getPosition()] = q.u;
            value[getPosition() + 1] = q.v;
            value[getPosition() + 2] = q.w;
            value[getPosition() + 3] = q.s;
            return value;
        }

        @Override
        public void setVariable(double[] x) {

            // Loads the new parameters first, then applies the resulting rotation about center to
            // every node's current coordinates.
            setVariableValueOnly(x);
            Node node;
            for (int i = 0; i < nodes.size(); i++) {
                node = nodes.get(i);
                MolGeom.minusVec(node.getCrd(), center, centered1);
                q.rotate(centered1);
                MolGeom.plusVec(centered1, center, node.getCrd());

            }
        }

        @Override
        public void setVariableValueOnly(double[] value) {
            // Renormalizes and rebuilds the rotation matrix whenever the parameters change.
            q.setParams(value[getPosition()], value[getPosition() + 1],
                    value[getPosition() + 2], value[getPosition() + 3]);
            q.updateNorm();
            q.updateRotationMatrix();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isSmallStep(double[] x) {
            // Unlike DFTrans and DFEuler, this block has no small-step test and always throws.
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Rotation block holding three angles about x, y and z, applied through EulerRotate about
     * center.
     */
    class DFEuler extends DF3My {

        private RotationByAngles rot;
        private double valueX = 0;
        private double valueY = 0;
        private double valueZ = 0;
        private double ubc[] = new double[3];
        private double v1[] = new double[3];
        private double v2[] = new double[3];
        private double v3[] = new double[3];

        public DFEuler() {
            rot = new EulerRotate();
        }

        @Override
        public double[] gradient(double[] value, Interaction interaction) {
            Node a1 = interaction.getNode1();
            Node a2 = interaction.getNode2();
            if ((a1.getMolID() != molID && a2.getMolID() != molID)
                    || (a1.getMolID() == molID && a2.getMolID() == molID)) {
                return value;
            }
            double derivated = interaction.derivateDividedByDist();
            if (derivated == 0) {
                return value;
            }

            double[] crd1 = a1.getCrd();
            double[] crd2 = a2.getCrd();
            if (a1.getMolID() != molID) {
                crd1 = a2.getCrd();
                crd2 = a1.getCrd();
            }
            // v3 is the separation from the other node and v1 is the lever arm from center to this
            // molecule's node.
            MolGeom.minusVec(crd1, crd2, v3);
            MolGeom.minusVec(crd1, center, v1);
            ubc[0] = 1;
            ubc[1] = 0;
            ubc[2] = 0;

            // For each unit axis, MolGeom.getVector3D combines the axis with v1, and the result is
            // projected on v3 to give that angle's gradient term.
            MolGeom.getVector3D(ubc, v1, v2);
            double dot = MolGeom.dot3D(v3, v2);
            value[getPosition()] += dot * derivated;

            ubc[0] = 0;
            ubc[1] = 1;
            ubc[2] = 0;
            MolGeom.getVector3D(ubc, v1, v2);
            dot = MolGeom.dot3D(v3, v2);
            value[getPosition() + 1] += dot * derivated;

            ubc[0] = 0;
            ubc[1] = 0;
            ubc[2] = 1;
            MolGeom.getVector3D(ubc, v1, v2);
            dot = MolGeom.dot3D(v3, v2);
            value[getPosition() + 2] += dot * derivated;

            return value;
        }

        @Override
        public double[] getVariable(double[] value) {

            value[getPosition()] = valueX;
            value[getPosition() + 1] = valueY;
            value[getPosition() + 2] = valueZ;
            return value;
        }

        @Override
        public void setVariable(double[] x) {
            // Only the angle differences from the stored values are applied, because the nodes
            // already carry the earlier rotation.
            double dx = MolGeom.dihedralDifference(x[getPosition()], valueX);
            double dy = MolGeom.dihedralDifference(x[getPosition() + 1], valueY);
            double dz = MolGeom.dihedralDifference(x[getPosition() + 2], valueZ);
            rot.setEulerXYZ(dx, dy, dz);
            for (int i = 0; i < nodes.size(); i++) {
                double[] crd = nodes.get(i).getCrd();
                crd[0] -= center[0];
                crd[1] -= center[1];
                crd[2] -= center[2];

                crd = rot.rotate(crd);
                crd[0] += center[0];
                crd[1] += center[1];
                crd[2] += center[2];
            }

            setVariableValueOnly(x);
        }

        /**
         * Stores the angles without rotating anything.
         */
        public void setVariableValueOnly(double[] value) {
            valueX = value[getPosition()];
            valueY = value[getPosition() + 1];
            valueZ = value[getPosition() + 2];
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * True if each rotation angle changes less than half a degree.
         */
        @Override
        public boolean isSmallStep(double[] x) {
            // For example, a change of 0.01 rad on any one axis already fails the test.
            double d_epsi = 0.008726646259971648; // half a degree
            return Math.abs(MolGeom.dihedralDifference(x[getPosition()], valueX)) < d_epsi
                    && Math.abs(MolGeom.dihedralDifference(x[getPosition() + 1], valueY)) < d_epsi
                    && Math.abs(MolGeom.dihedralDifference(x[getPosition() + 2], valueZ)) < d_epsi;
        }
    }
}
