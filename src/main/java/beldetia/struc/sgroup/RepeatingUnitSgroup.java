package beldetia.struc.sgroup;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Structural repeating unit (SRU) Sgroup. Besides the atoms of the unit it keeps the
 * head and tail crossing bond pairs and a flip flag used to describe how neighbouring
 * units are connected.
 */
public class RepeatingUnitSgroup extends Sgroup {
    private static final long serialVersionUID = -3209611525734625009L;

    private transient boolean flipped = false;

    // Head crossing bond pair.
    private transient MolBond[] headCrossingBonds = null;
    // Tail crossing bond pair.
    private transient MolBond[] tailCrossingBonds = null;

    /**
     * Creates an empty repeating unit Sgroup.
     *
     * @param m    parent molecule.
     * @param type type of s-group.
     */
    public RepeatingUnitSgroup(Molecule m, int type) {
        super(m, type);
    }

    public RepeatingUnitSgroup(Molecule m, String props, int type) {
        super(m, type);

        // 2: head-to-tail, 1: head-to-head, 0: either/unknown
        if (props.startsWith("ht")) {
            setConnectivity(2);
        } else if (props.startsWith("hh")) {
            setConnectivity(1);
        } else if (props.startsWith("eu")) {
            setConnectivity(0);
        }

        if (props.endsWith("f")) {
            setFlipped(true);
        }
    }

    /**
     * Copying constructor. Crossing bonds are stored as bond objects, so they are looked up by
     * index in the source molecule and replaced with the bond at the same index in the new parent.
     * This assumes both molecules list their bonds in the same order.
     */
    protected RepeatingUnitSgroup(RepeatingUnitSgroup sg, Molecule m, Sgroup p, int[] atindmap) {
        super(sg, m, p, atindmap);

        this.flipped = sg.flipped;

        MolBond b;
        int idx;

        // Crossing bonds are mapped by index to the bonds of the new parent molecule.
        // If a bond of a pair cannot be found, that pair is dropped.
        if (sg.getParentMolecule() != null && getParentMolecule() != null) {
            if (sg.headCrossingBonds != null) {
                this.headCrossingBonds = new MolBond[sg.headCrossingBonds.length];
                for (int i = 0; i < sg.headCrossingBonds.length; i++) {
                    b = sg.headCrossingBonds[i];
                    idx = sg.getParentMolecule().indexOf(b);
                    if (idx == -1) {
                        this.headCrossingBonds = null;
                        break;
                    }
                    this.headCrossingBonds[i] = this.getParentMolecule().getBond(idx);
                }
            }
            if (sg.tailCrossingBonds != null) {
                this.tailCrossingBonds = new MolBond[sg.tailCrossingBonds.length];
                for (int i = 0; i < sg.tailCrossingBonds.length; i++) {
                    b = sg.tailCrossingBonds[i];
                    idx = sg.getParentMolecule().indexOf(b);
                    if (idx == -1) {
                        this.tailCrossingBonds = null;
                        break;
                    }
                    this.tailCrossingBonds[i] = this.getParentMolecule().getBond(idx);
                }
            }
        }
    }

    protected RepeatingUnitSgroup(RepeatingUnitSgroup sg, Molecule m, Sgroup p) {
        this(sg, m, p, null);
    }

    /**
     * Creates a clone for this {@code Sgroup} in the specified molecule.
     */
    @Override
    protected Sgroup cloneSgroup(Molecule m, Sgroup p, int[] atindmap) {
        return new RepeatingUnitSgroup(this, m, p, atindmap);
    }

    @Override
    public String getSuperscript() {
        String suffix;
        // Mirrors the codes parsed in the String constructor, so a superscript like "ht,f" can be
        // parsed back. An unknown connectivity still gets ",f" added when flipped.
        if (getConnectivity() == 1) {
            suffix = new String("hh");
        } else if (getConnectivity() == 2) {
            suffix = new String("ht");
        } else if (getConnectivity() == 0) {
            suffix = new String("eu");
        } else {
            suffix = new String("");
        }

        if (isFlipped()) {
            suffix = suffix.concat(",f");
        }
        return suffix;
    }

    public static boolean isAcceptableSru(String subscript) {
        String sub = subscript.trim();
        boolean ret = false;

        if (sub.length() == 1) {
            ret = (sub.charAt(0) >= 'a' && sub.charAt(0) <= 'z') || (sub.charAt(0) >= 'A' && sub.charAt(0) <= 'Z');
        }

        return ret;
    }

    /**
     * Counts the bonds leaving the graph (stopping once two were found) and accepts the
     * graph unless exactly one such bond was found.
     *
     * @param mg the graph to check
     * @return true if the graph is acceptable as a polymer unit
     */
    public static boolean isAcceptablePolymerGraph(final MoleculeGraph mg) {
        int freeBonds = 0;

        // The outer loop stops once two crossing bonds are counted, although the inner loop can
        // push the count past two. Only a count of exactly one leads to rejection.
        for (int i = 0; (freeBonds < 2) && (i < mg.getAtomCount()); i++) {
            MolAtom a = mg.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolAtom aa = a.getBond(j).getOtherAtom(a);
                if (!mg.contains(aa)) {
                    freeBonds++;
                }
            }
        }
        return freeBonds != 1;
    }

    public static boolean isAcceptableRSRUGraph(final MoleculeGraph mg) {
        ArrayList bonds = new ArrayList();

        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                MolAtom aa = b.getOtherAtom(a);
                if (!mg.contains(aa)) {
                    bonds.add(b);
                }
            }
        }

        // Four crossing bonds are accepted if two cross the left and two the right edge
        // of the enclosing box.
        if (bonds.size() == 4) {
            DPoint3[] p = mg.getEnclosingCube();
            DPoint3 ul = p[0];
            DPoint3 dr = p[1];
            DPoint3 ur = new DPoint3(dr.x, ul.y, 0);
            DPoint3 dl = new DPoint3(ul.x, dr.y, 0);

            MolBond[] mb = new MolBond[bonds.size()];
            bonds.toArray(mb);
            MolBond[] lb = GeomUtil.getCrossingBonds(mb, ul, dl, true);
            MolBond[] rb = GeomUtil.getCrossingBonds(mb, ur, dr, true);

            if (lb.length == 2 && rb.length == 2) {
                return true;
            }
        }

        else if (bonds.size() <= 2) {
            return true;
        }

        return false;
    }

    public void addStarAtoms() {
        // A single-letter subscript always allows star atoms to be added. Otherwise only the
        // Sgroup types listed here do.
        if (!isAcceptableSru(getSubscript())) {
            if ((sgroupType != 11 && sgroupType != 5 && sgroupType != 6
                    && sgroupType != 15 && sgroupType != 7)
                ) {
                return;
            }
        }

        int stramno = MolAtom.numOf("C");

        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom cpub = getAtom(i);
            // A neighbour outside this Sgroup with at most one bond that is a carbon is changed to
            // atomic number 133, and its valence is checked again.
            for (int j = cpub.getBondCount() - 1; j >= 0; j--) {
                MolBond mb = cpub.getBond(j);
                MolAtom a = mb.getOtherAtom(cpub);
                if (indexOf(a) == -1) {  // a is outside the sgroup
                    // terminal carbons attached to the unit become star atoms
                    if (a.getBondCount() < 2 && a.getAtno() == stramno) {
                        a.setAtno(MolAtom.STAR);
                        a.valenceCheck();
                    }
                }
            }
        }
    }

    public void removeStarAtoms() {
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            MolAtom cpub = getAtom(i);
            for (int j = cpub.getBondCount() - 1; j >= 0; j--) {
                MolBond mb = cpub.getBond(j);
                MolAtom a = mb.getOtherAtom(cpub);
                // Every neighbour with atomic number 133 becomes carbon again, whether or not it
                // lies inside the Sgroup. Valence is not checked again here.
                if (a.getAtno() == MolAtom.STAR) {
                    a.setAtno(MolAtom.numOf("C"));
                }
            }
        }
    }

    public boolean isStarAtom(MolAtom a) {
        int sau = MolAtom.STAR;
        for (int i = getAtomCount() - 1; i >= 0; i--) {
            MolAtom cpub = getAtom(i);
            for (int j = cpub.getBondCount() - 1; j >= 0; j--) {
                MolBond mb = cpub.getBond(j);
                MolAtom ra = mb.getOtherAtom(cpub);
                // The atom counts as a star atom only if it is bonded to a member of this Sgroup
                // and has atomic number 133.
                if (ra.getAtno() == sau && ra == a) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Calculates the bonds that cross the boundary of this sgroup. Bonds leading to
     * atoms of descendant sgroups are not counted.
     *
     * @return array with the crossing bonds.
     */
    @Override
    public MolBond[] findCrossingBonds() {
        MolBond b;
        MolAtom a, other;
        List crossingBonds = new ArrayList();

        for (int i = 0; i < sgroupGraph.getAtomCount(); i++) {
            a = sgroupGraph.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                b = a.getBond(j);
                other = b.getOtherAtom(a);
                // A bond to an Sgroup atom whose Sgroup is a descendant of this one is not counted
                // as crossing.
                if (!sgroupGraph.contains(other)) {
                    if (other instanceof SgroupAtom) {
                        if (!((SgroupAtom) other).getSgroup().isDescendantOf(this)) {
                            crossingBonds.add(b);
                        }
                    } else {
                        crossingBonds.add(b);
                    }
                }
            }
        }

        MolBond[] bonds = new MolBond[crossingBonds.size()];
        crossingBonds.toArray(bonds);

        return bonds;
    }

    /**
     * The first pair set becomes the head and the second becomes the tail. Once both pairs are
     * set, later calls have no effect.
     */
    public void mergeBrackets(MolBond b1, MolBond b2) {
        if (headCrossingBonds == null) {
            headCrossingBonds = new MolBond[2];
            headCrossingBonds[0] = b1;
            headCrossingBonds[1] = b2;
        } else if (tailCrossingBonds == null) {
            tailCrossingBonds = new MolBond[2];
            tailCrossingBonds[0] = b1;
            tailCrossingBonds[1] = b2;
        }
    }

    /**
     * Calculates the crossing bond that connects this unit to the next one, based on the
     * connectivity (0: none, 1: one of the head bonds, 2: one of the tail bonds chosen by
     * geometry).
     *
     * @param flip whether the other bond of the pair is to be chosen
     * @return the connecting bond, or null if it cannot be determined
     */
    private MolBond calcConnectingCrossingBond(boolean flip) {
        MolBond connectingBond = null;

        if (tailCrossingBonds == null || headCrossingBonds == null) {
            return null;
        }

        // Connectivity 0 gives no connecting bond, and so does any value other than 0, 1 or 2.
        switch (getConnectivity()) {
            case 0:
                connectingBond = null;
                break;
            case 1:
                connectingBond = flip ? headCrossingBonds[1] : headCrossingBonds[0];
                break;
            case 2:
                DPoint3 center = new DPoint3();
                // For each crossing bond the end outside this Sgroup is used: getAtom1 if it is
                // not a member, otherwise getAtom2.
                DPoint3 h1 = indexOf(headCrossingBonds[0].getAtom1()) < 0 ?
                        headCrossingBonds[0].getAtom1().getLocation() : headCrossingBonds[0].getAtom2().getLocation();
                DPoint3 h2 = indexOf(headCrossingBonds[1].getAtom1()) < 0 ?
                        headCrossingBonds[1].getAtom1().getLocation() : headCrossingBonds[1].getAtom2().getLocation();
                DPoint3 t1 = indexOf(tailCrossingBonds[0].getAtom1()) < 0 ?
                        tailCrossingBonds[0].getAtom1().getLocation() : tailCrossingBonds[0].getAtom2().getLocation();
                DPoint3 t2 = indexOf(tailCrossingBonds[1].getAtom1()) < 0 ?
                        tailCrossingBonds[1].getAtom1().getLocation() : tailCrossingBonds[1].getAtom2().getLocation();

                // The center of this Sgroup box
                center.x = (h1.x + h2.x + t1.x + t2.x) / 4.0;
                center.y = (h1.y + h2.y + t1.y + t2.y) / 4.0;
                center.z = (h1.z + h2.z + t1.z + t2.z) / 4.0;

                // The tail bond whose outer atom gives the smaller angle at the center, measured
                // from the first head atom, is taken as the unflipped partner of the first head
                // bond; flip picks the other one.
                int i1 = GeomUtil.calculateAngle(h1, t1, center) < GeomUtil.calculateAngle(h1, t2, center) ? 0 : 1;
                int i2 = i1 == 1 ? 0 : 1;

                connectingBond = flip ? tailCrossingBonds[i2] : tailCrossingBonds[i1];
                break;
        }
        return connectingBond;
    }

    public boolean isCrossingBond(MolBond b) {
        boolean ret = false;

        if (headCrossingBonds != null) {
            // Bonds are compared by identity. Both pairs are expected to have two elements.
            ret |= (headCrossingBonds[0] == b) || (headCrossingBonds[1] == b);
        }
        if (tailCrossingBonds != null) {
            ret |= (tailCrossingBonds[0] == b) || (tailCrossingBonds[1] == b);
        }

        return ret;
    }

    public MolBond getOtherCrossingBond(MolBond b) {
        if (headCrossingBonds != null) {
            if (headCrossingBonds[0] == b) {
                return headCrossingBonds[1];
            } else if (headCrossingBonds[1] == b) {
                return headCrossingBonds[0];
            }
        }

        if (tailCrossingBonds != null) {
            if (tailCrossingBonds[0] == b) {
                return tailCrossingBonds[1];
            } else if (tailCrossingBonds[1] == b) {
                return tailCrossingBonds[0];
            }
        }

        return null;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Returns the two head crossing bonds followed by the connecting crossing bond.
     *
     * @return array of three bonds, or null if head, tail or connecting bond is missing
     */
    public MolBond[] getBondConnectionInfo() {
        MolBond con = calcConnectingCrossingBond(flipped);
        if (headCrossingBonds != null && tailCrossingBonds != null && con != null) {
            MolBond[] ret = new MolBond[3];
            ret[0] = headCrossingBonds[0];
            ret[1] = headCrossingBonds[1];
            ret[2] = con;
            return ret;
        }

        return null;
    }

    /**
     * Returns the bond correspondence as two pairs: (ret[0], ret[1]) and (ret[2], ret[3]).
     *
     * @return array with four bonds or null
     */
    public MolBond[] getBondCorrespondence() {
        // Returns null if either pair is missing, if no connecting bond can be found, or if the
        // connectivity is neither 1 nor 2.
        MolBond[] ret = null;
        MolBond con = calcConnectingCrossingBond(flipped);
        if (headCrossingBonds != null && tailCrossingBonds != null && con != null) {
            // Head-to-head: each head bond is paired with itself, or with the other head bond when
            // flipped.
            if (getConnectivity() == 1) {
                ret = new MolBond[4];
                ret[0] = headCrossingBonds[0];
                ret[1] = flipped ? headCrossingBonds[1] : headCrossingBonds[0];
                ret[2] = headCrossingBonds[1];
                ret[3] = flipped ? headCrossingBonds[0] : headCrossingBonds[1];
            } else if (getConnectivity() == 2) {
                ret = new MolBond[4];
                ret[0] = headCrossingBonds[0];
                ret[1] = con;
                ret[2] = headCrossingBonds[1];
                // The second head bond is paired with whichever tail bond is not the connecting
                // one.
                ret[3] = con == tailCrossingBonds[0] ? tailCrossingBonds[1] : tailCrossingBonds[0];
            }
        }
        return ret;
    }

    /**
     * Sets the head and tail crossing bonds and the flip flag from a four element bond
     * correspondence array as returned by {@link #getBondCorrespondence()}.
     *
     * @param b the bond correspondence
     */
    public void setBondCorrespondence(MolBond[] b) {
        // Only a four element array is handled; any other length leaves the fields untouched.
        // Pairs are taken as (b[0], b[1]) and (b[2], b[3]), as produced by getBondCorrespondence.
        MolBond con = null;
        if (b.length == 4) {
            if (headCrossingBonds == null) { // The side bonds were not set yet
                headCrossingBonds = new MolBond[2];
                headCrossingBonds[0] = b[0];
                headCrossingBonds[1] = b[2];
                con = b[1];

                tailCrossingBonds = new MolBond[2];
                tailCrossingBonds[0] = b[1];
                tailCrossingBonds[1] = b[3];
            } else if (headCrossingBonds[0] == b[0] && headCrossingBonds[1] == b[2]) {
                tailCrossingBonds = new MolBond[2];
                tailCrossingBonds[0] = b[1];
                tailCrossingBonds[1] = b[3];
                con = b[1];
            } else if (headCrossingBonds[0] == b[1] && headCrossingBonds[1] == b[3]) {
                tailCrossingBonds = new MolBond[2];
                tailCrossingBonds[0] = b[0];
                tailCrossingBonds[1] = b[2];
                con = b[0];
            }

            // Differing head and tail pairs mean head-to-tail connectivity. When the two pairs are
            // the same bonds, the connectivity already set is kept.
            if (!equalsTail(headCrossingBonds)) {
                setConnectivity(2);
            }

            // The unit is flipped when the flipped choice of calcConnectingCrossingBond gives the
            // bond paired with the first head bond. This must run before the tail is cleared
            // below, because the calculation needs both pairs.
            flipped = calcConnectingCrossingBond(true) == con;

            // A tail equal to the head carries no extra information, so it is dropped and only the
            // head pair remains.
            if (equalsTail(headCrossingBonds)) {
                tailCrossingBonds = null;
            }
        }
    }


    public boolean equalsTail(MolBond[] bonds) {
        if (tailCrossingBonds == null && bonds == null) {
            return true;
        }
        if (tailCrossingBonds != null && bonds != null) {
            if (tailCrossingBonds.length == 2 && bonds.length == 2) {
                return (tailCrossingBonds[0] == bonds[0] && tailCrossingBonds[1] == bonds[1]) ||
                        (tailCrossingBonds[0] == bonds[1] && tailCrossingBonds[1] == bonds[0]);
            }
        }

        return false;
    }

    public boolean equalsHead(MolBond[] bonds) {
        if (headCrossingBonds == null && bonds == null) {
            return true;
        }
        if (headCrossingBonds != null && bonds != null) {
            if (headCrossingBonds.length == 2 && bonds.length == 2) {
                return (headCrossingBonds[0] == bonds[0] && headCrossingBonds[1] == bonds[1]) ||
                        (headCrossingBonds[0] == bonds[1] && headCrossingBonds[1] == bonds[0]);
            }
        }

        return false;
    }

    /**
     * Set Head and tail crossing bonds for correct calculation of bond correspondence matrix.
     * If this is called the {@code headCrossingBonds} and {@code tailCrossingBonds} will contains the correct
     * bond picking order to generate the correct {@link RepeatingUnitSgroup#getBondCorrespondence()}.
     */
    public void addCrossingBonds(List<MolBond> head, List<MolBond> tail) {
        // With no tail list nothing is set. With no head list nothing is set either, even when
        // four tail bonds are given.
        if (tail == null) {
            return;
        }

        if (head == null) {
            if (tail.size() == 4) {
                //TODO Set crossing bonds from ladder like structure
            }

            return;
        }

        // Only a three element head list is used: two head bonds followed by the connecting bond,
        // the same layout as getBondConnectionInfo.
        if (head.size() == 3) {
            if (headCrossingBonds == null) {
                headCrossingBonds = new MolBond[2];
            }
            headCrossingBonds[0] = head.get(0);
            headCrossingBonds[1] = head.get(1);
            if (tail != null && tail.size() == 4) {
                if (tailCrossingBonds == null) {
                    tailCrossingBonds = new MolBond[2];
                }

                int i;
                int size = tail.size();
                // The tail pair is made from the first two bonds of the tail list that are not
                // head bonds. If fewer than two such bonds exist, tailCrossingBonds[1] stays null
                // or keeps its earlier value.
                for (i = 0; i < size; i++) {
                    if (headCrossingBonds[0] != tail.get(i) && headCrossingBonds[1] != tail.get(i)) {
                        tailCrossingBonds[0] = tail.get(i);
                        break;
                    }
                }
                for (i = 0; i < size; i++) {
                    if (headCrossingBonds[0] != tail.get(i) && headCrossingBonds[1] != tail.get(i) &&
                            tailCrossingBonds[0] != tail.get(i)) {
                        tailCrossingBonds[1] = tail.get(i);
                        break;
                    }
                }

                // The flip flag is set when the connecting bond in head.get(2) is the one the
                // flipped calculation selects.
                flipped = calcConnectingCrossingBond(true) == head.get(2);
                if (tailCrossingBonds[1] == null) {
                    //TODO Set crossing bonds from ladder like structure
                }
            }
        }
    }

    public MolBond[] getHeadCrossingBonds() {
        return headCrossingBonds;
    }

    public void setHeadCrossingBonds(MolBond[] bonds) {
        // Arrays whose length is not 2 are ignored. The setter for the tail pair below has no such
        // check.
        if (bonds == null || bonds.length == 2) {
            headCrossingBonds = bonds;
        }
    }

    public MolBond[] getTailCrossingBonds() {
        return tailCrossingBonds;
    }

    public void setTailCrossingBonds(MolBond[] include) {
        tailCrossingBonds = include;
    }

    public void swapHeadTail() {
        // Swapping only happens when both pairs are set.
        if (headCrossingBonds != null && tailCrossingBonds != null) {
            MolBond[] swap = headCrossingBonds;
            headCrossingBonds = tailCrossingBonds;
            tailCrossingBonds = swap;
        }
    }

    /**
     * The flag and both bond pairs are transient, so they are written by hand here; a null pair is
     * written as a count of zero. Any change to this layout must be mirrored in readObject and
     * should raise the version byte.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        byte ver = 0;

        oos.writeByte(ver);
        oos.writeBoolean(flipped);
        if (headCrossingBonds == null) {
            oos.writeInt(0);
        } else {
            oos.writeInt(headCrossingBonds.length);
            for (int i = 0; i < headCrossingBonds.length; i++) {
                oos.writeObject(headCrossingBonds[i]);
            }
        }
        if (tailCrossingBonds == null) {
            oos.writeInt(0);
        } else {
            oos.writeInt(tailCrossingBonds.length);
            for (int i = 0; i < tailCrossingBonds.length; i++) {
                oos.writeObject(tailCrossingBonds[i]);
            }
        }
    }

    /**
     * Reads exactly what writeObject wrote, in the same order: version byte, flip flag, then head
     * and tail as a count followed by that many bonds. A count of zero or less leaves the pair
     * null, so a written empty array comes back as null.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        byte ver = ois.readByte();

        // Only version 0 is understood; a higher version byte means a layout this class cannot
        // read, so it fails instead of misreading the stream.
        if (ver > 0) {
            throw new IOException("Cannot deserialize SRU Sgroup with future version (" + ver + ")");
        }

        int length;
        flipped = ois.readBoolean();

        length = ois.readInt();
        if (length > 0) {
            headCrossingBonds = new MolBond[length];
            for (int i = 0; i < length; i++) {
                headCrossingBonds[i] = (MolBond) ois.readObject();
            }
        } else {
            headCrossingBonds = null;
        }

        length = ois.readInt();
        if (length > 0) {
            tailCrossingBonds = new MolBond[length];
            for (int i = 0; i < length; i++) {
                tailCrossingBonds[i] = (MolBond) ois.readObject();
            }
        } else {
            tailCrossingBonds = null;
        }

        return;
    }

    /**
     * @return true if both head and tail crossing bonds are set
     */
	public boolean containsLadderTypePolymer() {
		return headCrossingBonds != null && tailCrossingBonds != null;
	}

    /**
     * Gets the atoms inside this S-group at the ends of crossing bonds.
     * @param bonds crossing bonds
     * @return the inner atom of each bond, null where neither atom is inside
     */
    public MolAtom[] getCrossingAtoms(MolBond[] bonds) {
        MolAtom[] atoms = new MolAtom[bonds.length];
        for (int i = 0; i < bonds.length; i++) {
            if (hasAtom(bonds[i].getAtom1())) {
                atoms[i] = bonds[i].getAtom1();
            } else if (hasAtom(bonds[i].getAtom2())) {
                atoms[i] = bonds[i].getAtom2();
            }
        }
        return atoms;
    }
}
