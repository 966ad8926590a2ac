package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MEFlow bolenges az elektronmozgast jelzo nyilak
 * reprezentalasara.
 *
 */
public class MEFlow extends MPolyline {
    
    private static final long serialVersionUID = 891769518407563834L;
    
    /**
     * Elektron forras (nyil kiindulopontja).
     */
    public static final int E_SOURCE = 0;

    /**
     * Elektron nyel.
     */
    public static final int E_SINK = 1;

    /**
     * Letrehozza a 2 elektron szamu EFlow objektumot, melynek
     * sem forrasa, sem nyele nincs meghatarozva.
     */
    public MEFlow() {
        // With no arguments, the flow has no source or end point and carries two electrons.
        this(null, null, 2);
    }

    /** 
     * Letrehozza a megadott elektron szamu EFlow objektumot, melynek
     * sem forrasa, sem nyele nincs meghatarozva.
     * 
     * @param numElectrons elektronok szama; 1 eseten fel nyilhegy
     */
    public MEFlow(int numElectrons) {
        this(null, null, numElectrons);
    }

    /**
     * Letrehozza MEFlow objektumot a megadott elektron szamu
     * ee-fluxussal.
     *
     * @param startPoint kezdopont
     * @param endPoint vegpont
     * @param numElectrons elektronok szama; 1 eseten fel nyilhegy
     */
    public MEFlow(MPoint startPoint, MPoint endPoint, int numElectrons) {
        super(startPoint, endPoint, null, null);
        // A single electron is drawn with a half arrow head. Any other count gets a plain head, so
        // getNumElectrons reports 2 for it.
        setArrowFlags(HEAD, numElectrons == 1 ? ARROW_HALF_LEFT : 0);
        setArrowLength(HEAD, 0.6);
        setArrowWidth(HEAD, 0.5);
        setArcAngle(150);
    }

    /**
     * Visszaadja a flow altal reprezentalt elektronok szamat.
     * 
     * @return 1 vagy 2
     */
    public int getNumElectrons() {
        // A half arrow head on either side means one electron. Any other head style means two.
        int af = getArrowFlags(HEAD) & ARROW_HALF_MASK;
        return (af == ARROW_HALF_LEFT || af == ARROW_HALF_RIGHT) ? 1 : 2;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Ha a fluxus forrasa egyetlen atom, akkor azt egy
     * {@link MEFlowBasePoint}-ra csereli.
     * 
     * @return {@link MEFlowBasePoint} for a source atom,
     * {@link MAtomSetPoint} for source bond or atom pair, or a simple
     * {@link MPoint} for source point
     */
    public MPoint getPoint(int index) {
        MPoint p = super.getPoint(index);
        // A single-atom source is replaced lazily by an MEFlowBasePoint built from the end point.
        // The replacement is written back through setPoints, so later calls return the stored base
        // point and do not rebuild it.
        if (index == 0 && p instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
            if (atoms.length == 1) {
                // The end point reference must be read before setPoints replaces the point array,
                // because it is reused as the second point.
                MPoint p2 = getPointRef(1, null);
                p = new MEFlowBasePoint(atoms[0], p2);
                setPoints(new MPoint[] { p, p2 });
            }
        }
        return p;
    }

    /**
     * Protected copy constructor
     */
    protected MEFlow(MEFlow other) {
        super(other);
    }

    /**
     * Returns the copy of the object.
     */
    public Object clone() {
        return new MEFlow(this);
    }

    /**
     * Returns the source and destination objects.
     * @return the source and destination object as beldetia.struc.MolAtom,
     * beldetia.struc.MolBond or beldetia.struc.MolAtom[]
     */
    public Object getMolObject(int n) {
        // Indexes beyond the point reference count yield null rather than reaching the superclass.
        MPoint p = (n < getPointRefCount()) ? getPointRef(n, null) : null;
        if (p != null && p instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
            if (atoms.length == 1) {
                return atoms[0];
            } else {
                // An atom set with two atoms is reported as the bond between them when one exists,
                // otherwise as the raw atom array. Sets larger than two only look at the first two
                // atoms.
                MolBond b = atoms[0].getBondTo(atoms[1]);
                return (b != null) ? b : (Object)atoms;
            }
        }
        if (p != null && p instanceof MEFlowBasePoint) {
            return ((MEFlowBasePoint)p).getAtom();
        }
        return null;
    }
    
    /**
     * Returns the number of point references, e.g. 2 for this class.
     */
    public int getPointRefCount() {
        return 2;
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only a format version byte is written. readObject rejects any version above 0, so a
        // change to this layout must raise both values together.
        out.writeByte(0);
    }
    
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        int version = in.readByte();
        // Streams written by a newer layout are refused instead of being misread.
        if (version > 0) {
            throw new IOException("Cannot deserialize EFlow object with future version (" + version + ")");
        }
    }

    /**
     * Megmondja, hogy egy atom megfelelo-e forrasnak az adott molekulahoz.
     */
    private static boolean isValidSourceAtomForMolecule(MolAtom atom, Molecule mol) {
        MolAtom[] validAtoms = getValidSourceAtomsForMolecule(mol);
        for (int i = 0; i < validAtoms.length; i++) {
            if (atom == validAtoms[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visszaadja azon atomok listajat, amely alkalmas forrakent.
     * @see #isValidSourceForMolecule(Object, Molecule)
     */
    public static MolAtom[] getValidSourceAtomsForMolecule(Molecule mol) {
        List<MolAtom> validAtoms = new ArrayList<MolAtom>();
        // Every atom of the graph union is an acceptable source. A null mol throws here rather
        // than returning an empty array.
        Collections.addAll(validAtoms, mol.getGraphUnion().getAtomArray());
        MolAtom[] answer = new MolAtom[validAtoms.size()];
        validAtoms.toArray(answer);
        return answer;
    }

    /**
     * Megmondja, hogy egy atom-pair alkalmas-e atom forrasahoz es egy sinkhez.
     */
    private static boolean isValidSourceAtomSinkAtomForMolecule(MolAtom sourceAtom,
            MolAtom sinkAtom, Molecule mol) {
        MolAtom[] validSinkAtoms = getValidSinkAtomsForMolecule(mol, sourceAtom);
        for (int i = 0; i < validSinkAtoms.length; i++) {
            if (sinkAtom == validSinkAtoms[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of atoms that can be sinks for the given atom.
     * @see #isValidSourceAndSinkForMolecule(Object, Object, Molecule)
     * 
     * @param mol molecule
     * @param sourceAtom source atom
     * @return array of the atoms
     */
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule mol, MolAtom sourceAtom) {
        if (sourceAtom == null || mol == null) {
            return new MolAtom[0];
        }
        List<MolAtom> validAtoms = new ArrayList<MolAtom>();
        Collections.addAll(validAtoms, mol.getGraphUnion().getAtomArray());
        // Once the candidate list is filled from the original molecule, mol is switched to its
        // reaction. From that point the component test uses the reaction.
        Molecule reaction = RxnMolecule.getReaction(mol);
        if (reaction != null) {
            mol = reaction;
        }
        MoleculeGraph parent = sourceAtom.getParent();
        Sgroup sg1 = getSgroupContaining(sourceAtom);
        // The loop runs backwards so that removing index i does not shift the entries still to be
        // visited.
        for (int i = validAtoms.size() - 1; i >= 0; i--) {
            MolAtom atom = validAtoms.get(i);
            MoleculeGraph grp = atom.getParent();
            /* Sink atom must be in the source atom's graph, or both must be components of the reaction */
            if (parent != grp                 
                    && !(mol instanceof RxnMolecule
                        && parent.getParent() == mol
                        && grp.getParent() == mol)) {
                validAtoms.remove(i);
                continue;
            }
            Sgroup sg2 = getSgroupContaining(atom);
            // Atoms in different Sgroups are kept only through a superatom's attachment atom. A
            // source inside a superatom may reach ungrouped atoms only if it is that superatom's
            // attachment atom. A candidate inside another superatom must itself be the attachment
            // atom.
            if (sg1 != sg2) {
                if (sg2 == null) {
                    if (sg1 instanceof beldetia.struc.sgroup.SuperatomSgroup) {
                        if (((beldetia.struc.sgroup.SuperatomSgroup)sg1).findAttachAtom() != sourceAtom) {
                            validAtoms.remove(i);
                        }
                    } else {
                        validAtoms.remove(i);
                    }
                } else {
                    if (sg2 instanceof beldetia.struc.sgroup.SuperatomSgroup) {
                        if (atom != ((beldetia.struc.sgroup.SuperatomSgroup)sg2).findAttachAtom()) {
                            validAtoms.remove(i);
                        }
                    } else {
                        validAtoms.remove(i);
                    }
                }
            }
        }
        MolAtom[] answer = new MolAtom[validAtoms.size()];
        validAtoms.toArray(answer);
        return answer;
    }
    
    private static Sgroup getSgroupContaining(MolAtom atom) {
        MoleculeGraph p = atom.getParent();
        // Only atoms whose parent is a Molecule can belong to an Sgroup. Any other parent graph
        // gives null.
        return (p instanceof Molecule)
            ? ((Molecule)p).findSgroupContaining(atom) : null;
    }

    /**
     * Megmondja, hogy egy bond es egy atom alkalmas-e bond-az-atom forrasahoz
     * es egy sinkhez.
     */
    private static boolean isValidSourceBondSinkAtomForMolecule(MolBond bond, MolAtom sinkAtom, Molecule mol) {
        MolAtom[] validSinkAtoms = getValidSinkAtomsForMolecule(mol, bond);
        for (int i = 0; i < validSinkAtoms.length; i++) {
            if (sinkAtom == validSinkAtoms[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of atoms that can be sinks for the given bond.
     * @see #isValidSourceAndSinkForMolecule(Object, Object, Molecule)
     * 
     * @param mol molecule
     * @param sourceBond source bond
     * @return array of the atoms
     */
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule mol, MolBond sourceBond) {
        if (sourceBond == null || mol == null) {
            return new MolAtom[0];
        }
        // A bond source can only flow onto its own two end atoms.
        MolAtom[] answer = new MolAtom[2];
        answer[0] = sourceBond.getAtom1();
        answer[1] = sourceBond.getAtom2();
        return answer;
    }

    /**
     * Megmondja, hogy egy bond alkalmas-e forrasnak.
     */
    private static boolean isValidSourceBondForMolecule(MolBond bond, Molecule mol) {
        MolBond[] validBonds = getValidSourceBondsForMolecule(mol);
        for (int i = 0; i < validBonds.length; i++) {
            if (bond == validBonds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Visszaadja azon bond-ok listajat, amely alkalmas forrakent.
     * @see #isValidSourceForMolecule(Object, Molecule)
     */
    public static MolBond[] getValidSourceBondsForMolecule(Molecule mol) {
        // Every bond of mol is an acceptable source. Unlike the sink getters, a null mol is not
        // checked here.
        return mol.getBondArray();
    }

    /**
     * Megmondja, hogy egy atom-bond alkalmas-e atom forrasahoz
     * es egy sinkhez.
     */
    private static boolean isValidSourceAtomSinkBondForMolecule(MolAtom sourceAtom,
            MolBond sinkBond, Molecule mol) {
        MolBond[] validSinkBonds = getValidSinkBondsForMolecule(mol, sourceAtom);
        for (int i = 0; i < validSinkBonds.length; i++) {
            if (sinkBond == validSinkBonds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of bonds that can be sinks for the given atom.
     * @see #isValidSourceAndSinkForMolecule(Object, Object, Molecule)
     * 
     * @param mol molecule
     * @param sourceAtom source atom
     * @return array of the bonds
     */
    public static MolBond[] getValidSinkBondsForMolecule(Molecule mol, MolAtom sourceAtom) {
        if (sourceAtom == null || mol == null) {
            return new MolBond[0];
        }
        // An atom source can only flow onto the bonds it already has.
        MolBond[] answer = new MolBond[sourceAtom.getBondCount()];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = sourceAtom.getBond(i);
        }
        return answer;
    }

    /**
     * Megmondja, hogy egy bond alkalmas-e bond forrasahoz
     * es egy sinkhez.
     */
    private static boolean isValidSourceBondSinkBondForMolecule(MolBond sourceBond,
            MolBond sinkBond, Molecule mol) {
        MolBond[] validSinkBonds = getValidSinkBondsForMolecule(mol, sourceBond);
        for (int i = 0; i < validSinkBonds.length; i++) {
            if (sinkBond == validSinkBonds[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of bonds that can be sinks for the given bond.
     * @see #isValidSourceAndSinkForMolecule(Object, Object, Molecule)
     * 
     * @param mol molecule
     * @param sourceBond source bond
     * @return array of the bonds
     */
    public static MolBond[] getValidSinkBondsForMolecule(Molecule mol, MolBond sourceBond) {
        if (sourceBond == null || mol == null) {
            return new MolBond[0];
        }
        // Each end of the bond contributes its bonds minus the shared source bond, so the size is
        // the sum of the two bond counts minus 2. For example, atoms with 3 and 2 bonds give 3 + 2
        // - 2 = 3 neighbouring bonds.
        MolBond[] answer = new MolBond[sourceBond.getAtom1().getBondCount() +
            sourceBond.getAtom2().getBondCount() - 2];
        int ptr = 0;
        MolAtom[] atoms = new MolAtom[2];
        atoms[0] = sourceBond.getAtom1();
        atoms[1] = sourceBond.getAtom2();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < atoms[i].getBondCount(); j++) {
                MolBond bond = atoms[i].getBond(j);
                // A bond touching the other end atom is the source bond itself, so it is skipped.
                // This keeps the fill count equal to the array size computed above.
                if (bond.getAtom1() != atoms[1 - i] &&
                    bond.getAtom2() != atoms[1 - i]) {
                    answer[ptr++] = bond;
                }
            }
        }
        return answer;
    }

    /**
     * Megmondja, hogy atompar alkalmas-e forrasnak.
     */
    private static boolean isValidSourceAtomPairForMolecule(MolAtom[] atoms, Molecule mol) {
        // Pairs must match in order, so {a, b} and {b, a} are not the same pair.
        if (atoms == null || atoms.length != 2) {
            return false;
        }
        MolAtom[][] validAtoms = getValidSourceAtomPairsForMolecule(mol);
        for (int i = 0; i < validAtoms.length; i++) {
            if (atoms[0] == validAtoms[i][0] && atoms[1] == validAtoms[i][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * No atom pair is accepted as a source.
     */
    public static MolAtom[][] getValidSourceAtomPairsForMolecule(Molecule mol) {
         // Because this list is always empty, an unbonded atom pair is never a valid source.
         return new MolAtom[0][];   
    }
    
    
    private static boolean isValidSourceAtomSinkAtomPairForMolecule(MolAtom sourceAtom,
            MolAtom[] sinkAtoms, Molecule mol) {
        if (sinkAtoms == null || sinkAtoms.length != 2) {
            return false;
        }
        MolAtom[][] validAtoms = getValidSinkAtomPairsForMolecule(mol, sourceAtom);
        for (int i = 0; i < validAtoms.length; i++) {
            if (sinkAtoms[0] == validAtoms[i][0] && sinkAtoms[1] == validAtoms[i][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of atom pairs that can be sinks for the given atom.
     * @see #isValidSourceAndSinkForMolecule(Object, Object, Molecule)
     * 
     * @param mol molecule
     * @param sourceAtom source atom
     * @return array of the atoms
     */
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule mol, MolAtom sourceAtom) {
        if (sourceAtom == null || mol == null) {
            return new MolAtom[0][];
        }
        MolAtom[] validAtoms = new MolAtom[1];
        validAtoms[0] = sourceAtom;
        // Two passes over the same code keep the count and the fill in step. The first pass with a
        // null target only counts, and the second fills an array of exactly that size.
        MolAtom atoms[][] = new MolAtom[countOrFillAtomPairs(mol, validAtoms, 
                null)][];
        countOrFillAtomPairs(mol, validAtoms, atoms);
        return atoms;
    }

    private static boolean isValidSourceBondSinkAtomPairForMolecule(MolBond sourceBond,
            MolAtom[] sinkAtoms, Molecule mol) {
        if (sinkAtoms == null || sinkAtoms.length != 2) {
            return false;
        }
        MolAtom[][] validAtoms = getValidSinkAtomPairsForMolecule(mol, sourceBond);
        for (int i = 0; i < validAtoms.length; i++) {
            if (sinkAtoms[0] == validAtoms[i][0] && sinkAtoms[1] == validAtoms[i][1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of atom pairs that can be sinks for the given bond.
     * @see #isValidSourceAndSinkForMolecule(Object, Object, Molecule)
     * 
     * @param mol molecule
     * @param sourceBond source bond
     * @return array of the atoms
     */
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule mol, MolBond sourceBond) {
        if (sourceBond == null || mol == null) {
            return new MolAtom[0][];
        }
        MolAtom[] validAtoms = new MolAtom[2];
        validAtoms[0] = sourceBond.getAtom1();
        validAtoms[1] = sourceBond.getAtom2();
        MolAtom atoms[][] = new MolAtom[countOrFillAtomPairs(mol, validAtoms, 
                null)][];
        countOrFillAtomPairs(mol, validAtoms, atoms);
        return atoms;
    }

    /**
     * When atoms is null, the method only counts the pairs. Otherwise it also stores each pair as
     * {source-side atom, candidate}. Both passes must see the same molecule state, or the fill
     * overruns or leaves nulls.
     */
    private static int countOrFillAtomPairs(MoleculeGraph mol, 
            MolAtom[] validAtoms, MolAtom atoms[][]) {
        int index = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom atom = mol.getAtom(i);
            // Sgroup atom: only accepted with exactly one free attachment atom
            if (atom.getAtno() == MolAtom.SGROUP) {
                if (((beldetia.struc.sgroup.SgroupAtom)atom).getSgroup().
                        getFreeLegalAttachAtoms().length != 1) {
                    continue;
                }
            }
            boolean bValid = true;
            // An atom that is itself one of the source-side atoms can never pair with one of them.
            for (int j = 0; j < validAtoms.length; j++) {
                if (validAtoms[j] == atom) {
                    bValid = false;
                    break;
                }
            }
            if (!bValid) {
                continue;
            }
            for (int j = 0; j < validAtoms.length; j++) {
                // Bonded pairs are skipped because a bonded pair is treated as a bond sink, not as
                // an atom pair.
                if (validAtoms[j].isBoundTo(atom)) {
                    continue;
                }
                if (!isAcceptableAtomPair(validAtoms[j], atom)) {
                    continue;
                }
                if (atoms != null) {
                    MolAtom[] pair = new MolAtom[2];
                    pair[0] = validAtoms[j];
                    pair[1] = atom;
                    atoms[index] = pair;
                }
                index++;
            }
        }
        return index;
    }
    
    private static boolean isAcceptableAtomPair(MolAtom atom1, MolAtom atom2) {
        // Pairs from different graphs are rejected outright. Unlike the atom sink check, there is
        // no reaction component exception here.
        if (atom1.getParent() != atom2.getParent()) {
            return false;
        }
        Sgroup sg1 = getSgroupContaining(atom1);
        Sgroup sg2 = getSgroupContaining(atom2);
        // Two atoms in the same Sgroup, or both outside any, are acceptable. Otherwise each
        // grouped atom must be the attachment atom of a superatom Sgroup.
        if (sg1 == sg2) {
            return true;
        }
        if (sg1 != null) {
            if (!(sg1 instanceof beldetia.struc.sgroup.SuperatomSgroup)) {
                return false;
            }
            if (((beldetia.struc.sgroup.SuperatomSgroup)sg1).findAttachAtom() != atom1) {
                return false;
            }
        }
        if (sg2 != null) {
            if (!(sg2 instanceof beldetia.struc.sgroup.SuperatomSgroup)) {
                return false;
            }
            if (((beldetia.struc.sgroup.SuperatomSgroup)sg2).findAttachAtom() != atom2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Megmondja, hogy az object alkalmas-e forrasnak.
     *
     * @param source a vizsgalt objektum
     * @param mol a molekula, amelybol a forras szarmazna
     * @return az objektum alkalmas-e forrasnak
     */
    public static boolean isValidSourceForMolecule(Object source, Molecule mol) {
        if (source == null || mol == null) {
            return false;
        }
        if (source instanceof MolAtom) {
            return isValidSourceAtomForMolecule((MolAtom)source, mol);
        } else if (source instanceof MolBond) {
            return isValidSourceBondForMolecule((MolBond)source, mol);
        } else if (source instanceof MolAtom[]) {
            MolAtom[] sourceAtoms = (MolAtom[])source;
            if (sourceAtoms.length == 1) {
                return isValidSourceAtomForMolecule(sourceAtoms[0], mol);
            } else if (sourceAtoms.length == 2 &&
                sourceAtoms[0] != null && sourceAtoms[1] != null) {
                // A bonded two-atom array is judged as the bond between the atoms.
                if (sourceAtoms[0].isBoundTo(sourceAtoms[1])) {
                    return isValidSourceBondForMolecule(sourceAtoms[0].
                        getBondTo(sourceAtoms[1]), mol);
                } else {
                    return isValidSourceAtomPairForMolecule(sourceAtoms, mol);
                }
            }
        }
        return false;
    }
    
    /**
     * Megmondja, hogy a source es sink alkalmas-e elektronmozgaskent.
     *
     * @param source a source vizsgalt objektum
     * @param sink a sink vizsgalt objektum
     * @return a source es sink alkalmas-e elektronmozgaskent.
     */
    public static boolean isValidSourceAndSinkForMolecule(Object source, 
            Object sink, Molecule mol) {
        // Every source and sink check first requires the source on its own to be valid, so no sink
        // is accepted for an invalid source.
        if (sink == null || 
            !isValidSourceForMolecule(source, mol)) {
            return false;
        }
        // Combinations not handled below, such as an unbonded source atom pair, fall through to
        // false.
        if (sink instanceof MolAtom) {
            if (source instanceof MolAtom) {
                return isValidSourceAtomSinkAtomForMolecule((MolAtom)source, 
                    (MolAtom)sink, mol);
            } else if (source instanceof MolBond) {
                return isValidSourceBondSinkAtomForMolecule((MolBond)source, 
                    (MolAtom)sink, mol);
            } else if (source instanceof MolAtom[]) {
                MolAtom[] sourceAtoms = (MolAtom[])source;
                if (sourceAtoms.length == 1) {
                    return isValidSourceAtomSinkAtomForMolecule(sourceAtoms[0], 
                        (MolAtom)sink, mol);
                } else if (sourceAtoms.length == 2 &&
                    sourceAtoms[0] != null && sourceAtoms[1] != null &&
                    sourceAtoms[0].isBoundTo(sourceAtoms[1])) {
                    return isValidSourceBondSinkAtomForMolecule(sourceAtoms[0].
                        getBondTo(sourceAtoms[1]), (MolAtom)sink, mol);
                }
            }
        } else if (sink instanceof MolBond) {
            if (source instanceof MolAtom) {
                return isValidSourceAtomSinkBondForMolecule((MolAtom)source, 
                    (MolBond)sink, mol);
            } else if (source instanceof MolBond) {
                return isValidSourceBondSinkBondForMolecule((MolBond)source, 
                    (MolBond)sink, mol);
            } else if (source instanceof MolAtom[]) {
                MolAtom[] sourceAtoms = (MolAtom[])source;
                if (sourceAtoms.length == 1) {
                    return isValidSourceAtomSinkBondForMolecule(sourceAtoms[0], 
                        (MolBond)sink, mol);
                } else if (sourceAtoms.length == 2 &&
                    sourceAtoms[0] != null && sourceAtoms[1] != null &&
                    sourceAtoms[0].isBoundTo(sourceAtoms[1])) {
                    return isValidSourceBondSinkBondForMolecule(sourceAtoms[0].
                        getBondTo(sourceAtoms[1]), (MolBond)sink, mol);
                }
            }
        } else if (sink instanceof MolAtom[]) {
            MolAtom[] sinkAtoms = (MolAtom[])sink;
            if (sinkAtoms.length == 1) {
                // A one-atom sink array is rechecked as a single atom, and a bonded pair is
                // rechecked as their bond. Only an unbonded pair reaches the pair checks below.
                // Unlike the source side, the sink entries are not checked for null before
                // isBoundTo.
                return isValidSourceAndSinkForMolecule(source, sinkAtoms[0], mol);
            } else if (sinkAtoms.length == 2 && sinkAtoms[0].isBoundTo(sinkAtoms[1])) {
                return isValidSourceAndSinkForMolecule(source, 
                    sinkAtoms[0].getBondTo(sinkAtoms[1]), mol);
            } else if (sinkAtoms.length != 2) {
                return false;
            }
            if (source instanceof MolAtom) {
                return isValidSourceAtomSinkAtomPairForMolecule((MolAtom)source, 
                    sinkAtoms, mol);
            } else if (source instanceof MolBond) {
                return isValidSourceBondSinkAtomPairForMolecule((MolBond)source, 
                    sinkAtoms, mol);
            } else if (source instanceof MolAtom[]) {
                MolAtom[] sourceAtoms = (MolAtom[])source;
                if (sourceAtoms.length == 1) {
                    return isValidSourceAtomSinkAtomPairForMolecule(sourceAtoms[0], 
                        sinkAtoms, mol);
                } else if (sourceAtoms.length == 2 &&
                    sourceAtoms[0] != null && sourceAtoms[1] != null &&
                    sourceAtoms[0].isBoundTo(sourceAtoms[1])) {
                    return isValidSourceBondSinkAtomPairForMolecule(sourceAtoms[0].
                        getBondTo(sourceAtoms[1]), sinkAtoms, mol);
                }
            }
        }
        return false;
    }
}
