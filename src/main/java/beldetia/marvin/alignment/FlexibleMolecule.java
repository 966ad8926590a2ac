/*
 * Represents a molecule whose rotatable bonds (dihedrals) are extra optimisation variables on top
 * of the rigid-body translation and rotation handled by AlignmentMolecule. The energy sums three
 * sets of intramolecular constraints that share the same dihedral variables: optional distance
 * wishes, ring-closure constraints, and proximity pairs. A force-field term is added when the
 * proximity constraint is a ProximityConstraintFF. functionValue and gradient cover the same
 * terms, and setVariables, getVariables and getDFCount must agree on the variable layout. A
 * rigid-path flag in the status drops all dihedral variables at once, and createDFIterator must be
 * re-run whenever that flag changes.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Random;

class FlexibleMolecule extends AlignmentMolecule {

    /**
     * Static and seeded, so every instance draws from one shared sequence, and a run with the same
     * call order gives the same random dihedral angles.
     */
    private static Random rand = new Random(50);
    private ArrayList<MolecularConstraint> ringConstraints;
    /**
     * Created lazily by addIntraMolConstr, so it stays null until the first wish is added; every
     * reader checks for null.
     */
    private transient ArrayList<MolecularConstraint> wishes;
    private ArrayList<Dihedral> dihedrals;
    private transient boolean use180atRandomize = false;
    private transient boolean proximity = true;
    /**
     * A single shared instance that is re-pointed at each node pair before its energy or match is
     * queried, so those steps must not interleave.
     */
    private ProximityConstraint proximityConstraint;
    private Node[][] proximityEnabledNodes;
    /**
     * Holds the subset of proximityEnabledNodes whose two nodes were both selected when
     * setProximityEnabledNodes ran; it is not refreshed if the selection changes later.
     */
    private transient Node[][] proximityEnabledNodesSelected;
    private boolean selectedMode = false;

    FlexibleMolecule(NodeList nodes, ArrayList<Dihedral> dihedrals, ArrayList<MolecularConstraint> ringConstraints) throws AlignmentException, MolGeom.LinearBondAngleException {
        super(nodes);
        this.dihedrals = dihedrals;
        this.ringConstraints = ringConstraints;

    }

    public void setSelectedMode(boolean b) {
        selectedMode = b;
    }

    /**
     * A flexible molecule must have at least one dihedral.
     */
    @Override
    public void initVariables(boolean saveStatus) {
        super.initVariables(saveStatus);
        // Runs after the superclass initialisation so that the rigid-molecule and rigid-path flags
        // it may have set are cleared for a molecule with dihedrals.
        if (!dihedrals.isEmpty()) {
            status.setDihedralCount(dihedrals.size());
            status.cleanRigidMol();
            status.cleanRigidPath();
        } else {
            throw new UnsupportedOperationException("rigid molecule was found");
        }

    }

    public void setProximityConstraint(ProximityConstraint proximityConstraint) {
        this.proximityConstraint = proximityConstraint;
    }

    public void setProximityEnabledNodes(Node[][] proximityEnabledNodes) {
        this.proximityEnabledNodes = proximityEnabledNodes;
        // The first pass only counts qualifying pairs so the selected array can be sized exactly;
        // for example, 4 pairs of which 2 have both nodes selected give a length-2 array filled in
        // the original order.
        int size = 0;
        for (int i = 0; i < proximityEnabledNodes.length; i++) {
            if (proximityEnabledNodes[i][0].isSelected() && proximityEnabledNodes[i][1].isSelected()) {
                size++;
            }
        }

        proximityEnabledNodesSelected = new Node[size][];
        int j = 0;
        for (int i = 0; i < proximityEnabledNodes.length; i++) {
            if (proximityEnabledNodes[i][0].isSelected() && proximityEnabledNodes[i][1].isSelected()) {
                proximityEnabledNodesSelected[j++] = proximityEnabledNodes[i];
            }
        }
    }

    public Node[][] getProximityEnabledNodes() {
        // selectedMode decides whether energy and gradient see all proximity pairs or only the
        // selected subset.
        Node[][] map = proximityEnabledNodes;
        if (selectedMode) {
            map = proximityEnabledNodesSelected;
        }
        return map;
    }

    @Override
    public String toString() {
        String str = super.toString();
        str += "Dihedrals:\n";
        for (Dihedral dihedral : dihedrals) {
            str += dihedral.toString() + "\n";
        }
        str += "Ring Constraints:\n";
        for (MolecularConstraint con : ringConstraints) {
            str += con.toString() + "\n";
        }
        str += "Proximity Constraints:\n";
        for (Node[] pair : proximityEnabledNodes) {
            str += (pair[0].getFirstAtomSeq() + pair[1].getFirstAtomSeq()) + "\n";
        }
        return str;
    }

    
    @Override
    void createDFIterator() {
        // The count depends on translate and on the rigid-path flag at the moment of creation,
        // which is why setRigidPath rebuilds the iterator.
        int iterLimit = 0;
        if (translate != null) {
            iterLimit = 2;
        }
        if (!isRigidPath()) {
            iterLimit += dihedrals.size();
        }
        final int dfLimit = iterLimit;
        dfIterator = new Iterator<DegreeOfFeedom>() {

            @Override
            public boolean hasNext() {
                return iteratorPos < dfLimit;
            }

            @Override
            public DegreeOfFeedom next() {
                DegreeOfFeedom df = null;

                // With translate set, positions 0 and 1 yield translate and rotate, and position p
                // yields dihedral p-3 after the increment. For example, with 3 dihedrals the limit
                // is 5 and the order is translate, rotate, dihedral 0, 1, 2.
                if (translate != null) {
                    if (iteratorPos == 0) {
                        iteratorPos++;
                        df = translate;

                    } else if (iteratorPos == 1) {
                        iteratorPos++;
                        df = rotate;

                    } else {
                        iteratorPos++;
                        df = dihedrals.get(iteratorPos - 3);
                    }
                } else {
                    df = dihedrals.get(iteratorPos++);
                }


                return df;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

    @Override
    int getDFCount() {
        int counter = super.getDFCount();
        // Must stay consistent with createDFIterator and the variable methods, so a rigid path
        // adds no dihedral variables here either.
        if (!isRigidPath()) {
            return (counter + dihedrals.size());
        }
        return counter;

    }

    public void freezeFlexibleBond(int atomSeq1, int atomSeq2, boolean b) {
        // Passing the same atom twice is rejected because a bond needs two distinct central atoms.
        // Otherwise b=true disables every dihedral whose two central atoms are these, and b=false
        // enables them again.
        if (atomSeq2 == atomSeq1) {
            throw new UnsupportedOperationException();
        }
        for (Dihedral d : dihedrals) {
            if (d.isCentralAtom(atomSeq1) && d.isCentralAtom(atomSeq2)) {
                d.setEnabled(!b);
            }
        }
    }

    public ArrayList<MolecularConstraint> getRingConstraints() {
        return ringConstraints;
    }

    public void freezeAllBonds(boolean b) {
        for (Dihedral d : dihedrals) {
            d.setEnabled(!b);
        }
    }

    public void fillWarningInfo() {
        // Each unmatched ring constraint appends its text to status.info and sets status 16. Each
        // unmatched proximity pair does the same with status 256, after the shared proximity
        // constraint is pointed at that pair.
        for (MolecularConstraint con : ringConstraints) {
            if (!con.isMatch()) {
                status.info = status.info + con.toString() + "\n";
                status.setStatus(16);
            }
        }
        if (proximityEnabledNodes != null) {
            for (Node[] pair : proximityEnabledNodes) {
                proximityConstraint.setNode1(pair[0]);
                proximityConstraint.setNode2(pair[1]);
                if (!proximityConstraint.isMatch()) {
                    status.info = status.info + proximityConstraint.toString() + "\n";
                    status.setStatus(256);
                }
            }
        }
    }

    public void removeAllIntraMolConstr() {
        if (wishes != null) {
            wishes.clear();
        }
    }

    public void addIntraMolConstr(MolecularConstraint con) throws AlignmentException {
        // An unmapped constraint is an error, while a constraint that belongs to another molecule
        // is silently ignored.
        if (con.getNode1() == null || con.getNode2() == null) {
            throw new AlignmentException("Intra molecular distance constraint was not mapped");
        }
        if (con.getMolID() != molID) {
            return;
        }
        if (wishes == null) {
            wishes = new ArrayList<MolecularConstraint>();
        }
        wishes.add(con);
    }

    public double functionValue() {
        double value = 0;
        if (wishes != null) {
            for (int i = 0; i < wishes.size(); i++) {
                value += wishes.get(i).getEnergy();
            }
        }

        // Ring constraints are always included, unlike wishes and proximity, which may be absent
        // or switched off.
        for (int i = 0; i < ringConstraints.size(); i++) {
            value += ringConstraints.get(i).getEnergy();
        }

        if (proximity) {
            Node[][] nodes = getProximityEnabledNodes();
            if (nodes != null) {
                for (int i = 0; i < nodes.length; i++) {
                    // The shared constraint is pointed at each pair and calcDist runs before
                    // getEnergy, so each pair's energy uses that pair's current distance.
                    proximityConstraint.setNode1(nodes[i][0]);
                    proximityConstraint.setNode2(nodes[i][1]);
                    proximityConstraint.calcDist();
                    value += proximityConstraint.getEnergy();
                }
            }

        }
        
        // The force-field dihedral energy is added only when the proximity constraint is the
        // force-field variant, mirroring the ffGradient call in gradient.
        if(proximityConstraint instanceof ProximityConstraintFF){
            for(Dihedral dih : dihedrals){
                value+= dih.getForceFieldEnergy();
            }
        }

        return value;
    }

    /**
     * Can be negative or positive value. Can be 0 only if there is no volume
     * contribution integrated for current molecule.
     */
    public double ownVoumeToChange() {
        double volume = 0;
        // Volume nodes are the entries after the atoms and before the trailing multicenter nodes.
        // With 10 atoms, 25 nodes and 5 multicenter nodes, indices 10 to 19 are summed. A
        // non-GaussianSum node list yields 0.
        if (nodes instanceof GaussianSum) {
            GaussianSum nds = (GaussianSum) nodes;
            for (int i = getAtomCount(); i < nds.size() - nds.getMulticenterNodeCount(); i++) {
                volume += ((MolecularGaussianProduct) nodes.get(i)).getEnergy();
            }
        }
        return volume;
    }

    public void setOneSideRotationForAllDihedrals(boolean b) {
        for (Dihedral d : dihedrals) {
            d.setOneSideRotation(b);
        }
    }

    public void setOneSideRotation(ArrayList<AlignmentConstraint> constraints) {
        if (constraints != null) {
            if (constraints.size() > 0) {
                // bs collects the atoms marked by every constraint node that belongs to this
                // molecule. Constraints whose two nodes both belong to other molecules are
                // skipped.
                BitSet bs = new BitSet();
                BitSet bs2 = new BitSet();
                for (AlignmentConstraint con : constraints) {
                    Node other = con.getNode1();
                    if (other.getMolID() != molID) {
                        other = con.getNode2();
                    }
                    if (other.getMolID() != molID) {
                        continue;
                    }
                    other.markAtoms(bs2);
                    bs.or(bs2);
                }
                // Throws when constraints were given but none touches this molecule, since no
                // atoms could be chosen to keep fixed.
                if (bs.cardinality() == 0) {
                    throw new UnsupportedOperationException();
                }
                for (Dihedral d : dihedrals) {


                    if (!d.canTweakTheseAtoms(bs)) {
                        // bs.length() - 1 is the highest marked atom index; for marked atoms {2,
                        // 7} it passes 7 to each dihedral that cannot rotate those atoms.
                        d.setAtomsToKeepFixed(bs.length() - 1);

                    }
                }

            }
        }
    }

    public boolean isThereFlexiblePathBetween(int a1, int a2) {

        // Both the full and the selected proximity lists are searched, and a pair matches in
        // either atom order, compared by each node's first atom sequence number.
        for (Node[] nodes : proximityEnabledNodes) {
            int ax = nodes[0].getFirstAtomSeq();
            int ay = nodes[1].getFirstAtomSeq();
            if (a1 == ax && a2 == ay) {
                return true;
            }
            if (a2 == ax && a1 == ay) {
                return true;
            }
        }
        for (Node[] nodes : proximityEnabledNodesSelected) {
            int ax = nodes[0].getFirstAtomSeq();
            int ay = nodes[1].getFirstAtomSeq();
            if (a1 == ax && a2 == ay) {
                return true;
            }
            if (a2 == ax && a1 == ay) {
                return true;
            }
        }



        return false;
    }

    public void setRigidPath(boolean b) {
        if (b) {
            status.setStatus(128);
        } else {
            status.cleanRigidPath();
        }
        createDFIterator();
    }

    /**
     * An existing rigid-path status is kept as it is. Otherwise every pair of this molecule's
     * real-atom constraint nodes is tested, and the first pair joined by a proximity pair leaves
     * the path flexible. If no pair matches, including when fewer than two constraints exist, the
     * path is marked rigid.
     */
    void calcRigidPath(ArrayList<AlignmentConstraint> intraSources) {
        if (status.isRigidPath()) {
            return;
        }
        status.cleanRigidPath();
        for (int i = 0; i < intraSources.size() - 1; i++) {
            AlignmentConstraint c = intraSources.get(i);
            Node n1 = c.getNode1();

            // Each constraint may name this molecule on either side, so the second node is used
            // when the first belongs to another molecule.
            if (n1.getMolID() != getMolID()) {
                n1 = c.getNode2();
            }

            if (n1.getMolID() != molID || !n1.isRealAtom()) {
                continue;
            }

            for (int j = i + 1; j < intraSources.size(); j++) {
                c = intraSources.get(j);
                Node n2 = c.getNode1();
                if (n2.getMolID() != getMolID()) {
                    n2 = c.getNode2();
                }
                if (n2.getMolID() != molID || !n2.isRealAtom()) {
                    continue;
                }
                if (isThereFlexiblePathBetween(n1.getFirstAtomSeq(), n2.getFirstAtomSeq())) {
                    return;
                }
            }
        }
        // Reached only when no flexible pair was found; setRigidPath also rebuilds the
        // degree-of-freedom iterator.
        setRigidPath(true);
    }

    public void setUse180atRandomize(boolean use180atRandomize) {
        this.use180atRandomize = use180atRandomize;
    }

    private void randomizeThisDihedral(Dihedral d) {
        // Dihedrals flagged as disabled for randomisation keep their current angle.
        if (d.isDisableForRandomize()) {
            return;
        }
        double angle;
        if (use180atRandomize) {
            // close to, but not exactly, 180 degrees
            angle = 3.1101767270538954;
        } else {
            // Maps nextDouble's [0, 1) onto [-π, π) radians, so a draw of 0.75 gives a rotation of
            // π/2.
            angle = (rand.nextDouble() - 0.5) * 2 * Math.PI;
        }
        d.rotateBy(angle);
    }

    public void randomizeDihedrals() {
        for (Dihedral d : dihedrals) {
            randomizeThisDihedral(d);
        }
    }

    public static void updateConstraints(ArrayList<? extends Interaction> constraints) {
        for (Interaction con : constraints) {
            con.update();
        }
    }

    public void updateConstraints() {
        updateConstraints(ringConstraints);
        if (wishes != null) {
            updateConstraints(wishes);
        }
    }

    public void updateDihedrals() {
        try {
            // The checked geometry exception is rethrown unchecked, so a linear bond angle aborts
            // the whole update.
            for (Dihedral d : dihedrals) {
                d.recalcAngle();
            }
        } catch (MolGeom.LinearBondAngleException lex) {
            throw new UnsupportedOperationException(lex);
        }
    }

    public void resetProximities() {
        for (Dihedral dih : dihedrals) {
            dih.resetMyProximities();
        }
    }

    public void updateForceFieldPotential() {
        // Feeds the current molecule coordinates to the force-field interface so later force-field
        // energies and gradients use the present geometry.
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ((ProximityConstraintFF) proximityConstraint).getFfi().setCoordinates(getMolCrd());
        }
    }

    public void addForceFieldPotentialToDihedrals() {
        // All dihedrals share the one force-field interface held by the proximity constraint.
        if (proximityConstraint instanceof ProximityConstraintFF) {
            ProximityConstraintFF ff = (ProximityConstraintFF) proximityConstraint;
            for (Dihedral dih : dihedrals) {
                dih.setFfi(ff.getFfi());
            }
        }
    }

    String ownConstraintsToString() {
        String result = "";
        for (MolecularConstraint con : ringConstraints) {
            result += "Ring " + con.getNode1().getFirstAtomSeq() + " " + con.getNode2().getFirstAtomSeq() + "\n";
        }
        for (Node[] nodes : proximityEnabledNodes) {
            result += "Prox " + nodes[0].getFirstAtomSeq() + " " + nodes[1].getFirstAtomSeq() + "\n";
        }
        return result;
    }

    @Override
    double[] gradient(double[] grad, ArrayList<? extends AlignmentConstraint> linear) {
        // The superclass fills the rigid-body entries first. Dihedral terms are skipped on a rigid
        // path, because no dihedral variables exist then.
        super.gradient(grad, linear);
        if (isRigidPath()) {
            return grad;
        }

        for (Dihedral d : dihedrals) {
            // Disabled (frozen) dihedrals add no gradient, so their angles stay fixed during
            // optimisation.
            if (!d.isEnabled()) {
                continue;
            }
            if (wishes != null) {
                for (MolecularConstraint c : wishes) {
                    grad = d.gradient(grad, c);
                }
            }
            for (MolecularConstraint c : ringConstraints) {
                grad = d.gradient(grad, c);
            }
            if (proximity) {
                if (getProximityEnabledNodes() != null) {
                    // The chosen proximity list follows selectedMode, matching the pairs that
                    // functionValue sums.
                    grad = d.proximityGradients(grad, proximityConstraint, getProximityEnabledNodes());
                }
            }
            if (linear != null) {
                for (AlignmentConstraint c : linear) {
                    grad = d.gradient(grad, c);
                }
            }
            if(proximityConstraint instanceof ProximityConstraintFF){
                d.ffGradient(grad);
            }

        }
        return grad;
    }

    double[] ownVolumeGradient(double[] grad) {
        for (Dihedral d : dihedrals) {
            // Each dihedral receives the gradient of every volume node, over the same index range
            // that ownVoumeToChange uses.
            if (nodes instanceof GaussianSum) {
                GaussianSum nds = (GaussianSum) nodes;
                for (int i = getAtomCount(); i < nds.size() - nds.getMulticenterNodeCount(); i++) {
                    d.gradient(grad, (MolecularGaussianProduct) nodes.get(i));
                }
            }
        }
        return grad;
    }

    @Override
    void setVariables(double[] var) {
        super.setVariables(var);
        // The superclass consumes the rigid-body entries first, then each dihedral reads its own
        // entry, in the same order that getVariables writes them.
        if (!isRigidPath()) {
            for (Dihedral d : dihedrals) {
                d.setVariable(var);
            }
        }
    }

    @Override
    void setVariableValueOnly(double[] var) {
        super.setVariableValueOnly(var);
        if (!isRigidPath()) {
            for (Dihedral d : dihedrals) {
                d.setVariableValueOnly(var);
            }
        }
    }

    @Override
    double[] getVariables(double[] var) {
        var = super.getVariables(var);
        if (!isRigidPath()) {
            for (Dihedral d : dihedrals) {
                var = d.getVariable(var);
            }
        }
        return var;
    }

    public ArrayList<Dihedral> getDihedrals() {
        return dihedrals;
    }

    public ArrayList<MolecularConstraint> getWishes() {
        return wishes;
    }

    public void setVolumeSign(double d) {
        // Applies the sign to every node after the atoms, each cast to MolecularGaussianProduct.
        for (int i = getAtomCount(); i < nodes.size(); i++) {
            ((MolecularGaussianProduct) nodes.get(i)).setMmsign(d);
        }
    }

    public void setProximity(boolean b) {
        proximity = b;
    }

    static final boolean CENTER_DISPLACEMENT = true;
}
