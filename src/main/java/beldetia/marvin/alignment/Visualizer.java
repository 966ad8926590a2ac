/*
 * Builds one combined display molecule from the aligned molecules, optionally adding product
 * Gaussian nodes, ring-center nodes and molecule centers as extra atoms, and draws constraint and
 * overlap pairs as type-0 bonds. init must run first: it fixes the shared ordering of myNodes, crd
 * and the display molecule's atoms, which lets getAtomSeq turn a node into an atom index.
 * showSteps then flattens crd into crdOneDim and, when volume calculation is on, serializes a
 * snapshot with grid volume data for each step. closeFile closes whichever output init opened.
 */
package beldetia.marvin.alignment;

import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

class Visualizer {

    /**
     * Fused display molecule; its atom i corresponds to myNodes entry i and crd row i, so every
     * path that adds atoms must add nodes and coordinates in the same order.
     */
    Molecule m2show;
    /**
     * Flat copy of crd laid out as x0, y0, z0, x1, ...; with two atoms it has six entries, and
     * atom 1's y value sits at index 4.
     */
    double[] crdOneDim;
    double[][] crd;
    /**
     * Bond table read once in init, before any constraint bonds are added; addInternalConstraint
     * consults it to decide whether a pair is already bonded.
     */
    BondTable btab;
    boolean ringsRestored = false;
    boolean showExtraNodes = false;
    boolean wantCenter = false;
    boolean writeMolStream = false;
    boolean calcVolume = false;
    boolean coloredVolume = false;
    boolean showSelectedNodes = true;
    boolean showProxy = false;
    boolean showMolCenter = false;
    MolExporter me;
    ArrayList<AlignmentMolecule> am;
    Molecule mvol;
    ObjectOutputStream oo;
    VolumeOverlapGrid vg;
    /**
     * Counter used to name the per-step vol_N.ser files; it is incremented after each name is
     * built, so the first file is vol_0.ser.
     */
    int step = 0;
    //get the nodes of the molecules
    ArrayList<Node> myNodes = new ArrayList<Node>();
    VolumeOverlap vol;
    private boolean showAtomic = false;
    double scale = 10;

    public Visualizer() {
    }

    public void setVol(VolumeOverlap volumeOverlap) {
        vol = volumeOverlap;
    }

    public void setVg(VolumeOverlapGrid volumeOverlapGrid) {
        vg = volumeOverlapGrid;
    }

    public void setShowExtraNodes(boolean showExtraNodes) {
        this.showExtraNodes = showExtraNodes;
    }

    /**
     * Controls showSelectedNodes, which gates the multicenter nodes in createMolecule and fillCrds
     * and the selected-node overlap bonds in init.
     */
    public void setShowRingCenter(boolean showRingCenter) {
        this.showSelectedNodes = showRingCenter;
    }

    /**
     * Returns the position of n in myNodes, which equals its atom index in m2show, or -1 if n is
     * absent. If n equals more than one entry, the node list is dumped to standard error and
     * UnsupportedOperationException is thrown, because the index would be ambiguous.
     */
    private int getAtomSeq(Node n) {
        int f = -1;
        for (int i = 0; i < myNodes.size(); ++i) {
            if (n.equals(myNodes.get(i))) {
                if (f != -1) {
                    int j = 0;
                    for (Node nn : myNodes) {
                        System.err.println(j + " " + nn);
                        j++;
                    }
                    System.err.println("");
                    System.err.println("want:");
                    System.err.println(n);

                    System.err.println("found: " + f + " and " + i);
                    throw new UnsupportedOperationException();
                }
                f = i;
            }
        }
        return f;
    }

    public void setWriteMolStream(boolean widteMolStream) {
        this.writeMolStream = widteMolStream;
    }

    public void setCalcVolume(boolean b) {
        this.calcVolume = b;
    }

    /**
     * Clones the original molecule and records in myNodes the nodes that become its atoms: real
     * atoms first, then product nodes from getRealAtomCount up to the multicenter block, then the
     * multicenter nodes at the end of the sum, then center and centerActual. fillCrds must walk
     * the same groups in the same order.
     */
    private Molecule createMolecule(AlignmentMolecule am) {
        Molecule m = am.getMoleculeOrig().cloneMolecule();

        for (int i = 0; i < am.getAtomCount(); ++i) {
            myNodes.add(am.getAtom(i));
        }
        if (showExtraNodes) {
            am.addGaussProducts(m);
            if (am.nodes instanceof GaussianSum) {
                GaussianSum gs = (GaussianSum) am.nodes;
                for (int i = gs.getRealAtomCount(); i < gs.size() - gs.getMulticenterNodeCount(); ++i) {
                    myNodes.add(gs.get(i));
                }
            }
        }
        if (showSelectedNodes) {
            am.addRingCenterNodes(m, false);
            if (am.nodes instanceof GaussianSum) {
                GaussianSum gs = (GaussianSum) am.nodes;
                for (int i = gs.size() - gs.getMulticenterNodeCount(); i < gs.size(); ++i) {
                    myNodes.add(gs.get(i));
                }
            }
        }

        if (showMolCenter) {
            am.addMolCenters(m);
            if (am.center != null) {
                myNodes.add(new NodeSimple(am.molID, am.nodes.size(), am.center, 0, 0));
                myNodes.add(new NodeSimple(am.molID, am.nodes.size(), am.centerActual, 0, 0));
            }
        }
        return m;
    }

    /**
     * Writes one molecule's coordinate arrays into crd starting at row pos and returns the next
     * free row, so successive calls pack the molecules back to back. Rows hold the arrays getCrd
     * returns, so later reads of crd see new positions only if those arrays are updated in place.
     */
    private int fillCrds(AlignmentMolecule molecule, int pos) {
        int p = pos;
        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            crd[p++] = molecule.getAtom(i).getCrd();
        }
        if (showExtraNodes) {
            for (int i = molecule.getAtomCount(); i < molecule.getNodeCount(); i++) {
                Node node = molecule.nodes.get(i);
                if (node instanceof MolecularGaussianProduct) {
                    crd[p++] = node.getCrd();
                }

            }
        }
        if (showSelectedNodes) {
            for (int i = molecule.getAtomCount(); i < molecule.getNodeCount(); i++) {
                Node node = molecule.nodes.get(i);
                if (node instanceof MultiCenterGaussian) {
                    crd[p++] = node.getCrd();
                }
            }
        }
        if (showMolCenter && molecule.center != null) {
            crd[p++] = molecule.center;
            crd[p++] = molecule.centerActual;
        }
        return p;
    }

    /**
     * Resets myNodes, rebuilds the display molecule from all molecules in list order and fills
     * coordinates. It then turns ring constraints, wishes, proximity pairs and overlap constraints
     * into bonds, and opens the selected output stream. Non-rigid molecules are cast to
     * FlexibleMolecule.
     */
    public void init(ArrayList<AlignmentMolecule> am, ArrayList<? extends Interaction> extraConstraints) {
        this.myNodes.clear();
        this.am = am;
        m2show = createMolecule(am.get(0));
        for (int i = 1; i < am.size(); ++i) {
            m2show.fuse(createMolecule(am.get(i)));
        }

        //get the connection table
        btab = m2show.getBondTable();

        //get the 3D coordinates
        crd = new double[m2show.getAtomCount()][];
        int p = 0;
        for (int i = 0; i < am.size(); ++i) {
            p = fillCrds(am.get(i), p);
        }

        crdOneDim = new double[crd.length * 3];

        MolGeom.putCoordinates(m2show, crd);

        for (AlignmentMolecule temp : am) {
            if (!temp.isRigid()) {
                FlexibleMolecule alignmentMolecule = (FlexibleMolecule) temp;
                // Each constraint pair becomes a type-0 bond between the matching display atoms.
                for (MolecularConstraint conn : alignmentMolecule.getRingConstraints()) {
                    //get atom indexes from node pointers
                    final int atom1 = getAtomSeq(conn.getNode1());
                    final int atom2 = getAtomSeq(conn.getNode2());
                    addInternalConstraint(atom1, atom2);
                }

                if (alignmentMolecule.getWishes() != null) {
                    for (MolecularConstraint conn : alignmentMolecule.getWishes()) {
                        //get atom indexes from node pointers
                        final int atom1 = getAtomSeq(conn.getNode1());
                        final int atom2 = getAtomSeq(conn.getNode2());

                        addInternalConstraint(atom1, atom2);
                    }
                }

                if (showProxy) {
                    Node[][] connections = alignmentMolecule.getProximityEnabledNodes();
                    for (int i = 0; i < connections.length; ++i) {
                        // Only proximity pairs with at least one multicenter end are drawn.
                        if (connections[i][0] instanceof MultiCenterGaussian || connections[i][1] instanceof MultiCenterGaussian) {
                            final int atom1 = getAtomSeq(connections[i][0]);
                            final int atom2 = getAtomSeq(connections[i][1]);
                            addInternalConstraint(atom1, atom2);
                        }
                    }
                }
            }
        }

        if (extraConstraints != null) {
            if (calcVolume == false) {
                //only when volumes are not calculated
                System.err.println("ex: " + extraConstraints.size());
                for (Interaction conn : extraConstraints) {
                    int atom1 = -1;
                    int atom2 = -1;
                    atom1 = getAtomSeq(conn.getNode1());
                    atom2 = getAtomSeq(conn.getNode2());
                }
            }
        }

        if (this.vol != null) {

            if (this.showAtomic) {
                for (int i = 0; i < vol.atomicOverlaps.size(); ++i) {
                    VolumeOverlapConstraint conn = vol.atomicOverlaps.get(i);
                    if (!conn.isDisabled()) {
                        //get atom indexes from node pointers
                        final int atom1 = getAtomSeq(conn.getNode1());
                        final int atom2 = getAtomSeq(conn.getNode2());
                        addInternalConstraint(atom1, atom2);
                    }
                }
            }

            if (showExtraNodes) {
                for (int i = 0; i < vol.productOverlaps.size(); ++i) {
                    VolumeOverlapConstraint conn = vol.productOverlaps.get(i);

                    //get atom indexes from node pointers
                    final int atom1 = getAtomSeq(conn.getNode1());
                    final int atom2 = getAtomSeq(conn.getNode2());
                    addInternalConstraint(atom1, atom2);
                }
            }

            if (showSelectedNodes) {
                for (int i = 0; i < vol.selectedNodeOverlaps.size(); ++i) {
                    VolumeOverlapConstraint conn = vol.selectedNodeOverlaps.get(i);

                    //get atom indexes from node pointers
                    final int atom1 = getAtomSeq(conn.getNode1());
                    final int atom2 = getAtomSeq(conn.getNode2());
                    addInternalConstraint(atom1, atom2);
                }
            }
        }

        // Centering runs after putCoordinates and before flattening, so crdOneDim receives the
        // centered values.
        if (wantCenter) {
            MolGeom.center(crd);
        }
        int j = 0;
        for (int i = 0; i < crd.length; ++i) {
            crdOneDim[j++] = (crd[i][0]); //x values
            crdOneDim[j++] = (crd[i][1]); //y values
            crdOneDim[j++] = (crd[i][2]); //z values

        }
        // The two outputs are exclusive: with both writeMolStream and calcVolume set, neither
        // stream is opened. Failures are only printed, which leaves me or oo null.
        if (writeMolStream && !calcVolume) {
            String mname = "" + System.currentTimeMillis() + ".sdf";
            System.err.println("write stream to: " + mname);
            try {
                me = new MolExporter(new FileOutputStream(mname), "sdf");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (calcVolume && !writeMolStream) {
            String mname = "2strucSingleCol_2.ser";
            try {
                oo = new ObjectOutputStream(new FileOutputStream(mname));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks the pair with a bond of type 0. A new bond is added when btab has none for these
     * atoms; otherwise the existing bond's type is overwritten.
     */
    private void addInternalConstraint(int atom1, int atom2) {
        if (btab.getBondIndex(atom1, atom2) == -1) {
            MolAtom at1 = m2show.getAtom(atom1);
            MolAtom at2 = m2show.getAtom(atom2);
            MolBond mb = new MolBond(at1, at2);
            mb.setType(0);
            m2show.add(mb);
        } else {
            m2show.getBond(btab.getBondIndex(atom1, atom2)).setType(0);
        }
    }

    /**
     * Refreshes crdOneDim from crd. With calcVolume it also snapshots the display molecule,
     * recomputes vg, which must have been set through setVg, and writes the snapshot to its own
     * file. Any failure ends the process.
     */
    public void showSteps() {
        int j = 0;
        for (int i = 0; i < crd.length; ++i) {
            crdOneDim[j++] = (crd[i][0]); //x values
            crdOneDim[j++] = (crd[i][1]); //y values
            crdOneDim[j++] = (crd[i][2]); //z values

        }

        if (calcVolume) {
            this.mvol = m2show.cloneMolecule();
            MolGeom.putCoordinates(mvol, crd);
            try {
                vg.update();
                vg.fillVolData(mvol);

                String molName = "vol_" + (step++) + ".ser";
                ObjectOutput oo1 = new ObjectOutputStream(new FileOutputStream(molName));
                oo1.writeObject(mvol);
                oo1.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
    }

    /**
     * Closes the exporter or object stream chosen in init and exits the process if closing fails.
     */
    public void closeFile() {
        if (writeMolStream) {
            try {
                me.close();
            } catch (MolExportException ex) {
                ex.printStackTrace();
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
        if (calcVolume) {
            try {
                oo.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                System.exit(0);
            }
        }
    }
}
