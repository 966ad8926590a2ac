package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

/**
 * <b>Vector representation of a single atom.</b>
 * Vectorial representation serves to keep atom information. Atom information requires,
 * that some of {@link Node} objects should store the information about the position
 * belongs to that molecule, from which the atom belongs to. See
 * {@link #getMolID()} for this application. {@link Node} belongs to the
 * class of deterministic coordinates, namely its affecting atom is just one.
 * Affecting atom information is stored by {@link #getFirstAtomSeq()} and
 * {@link #getNextAtomSeq()}.
 */

class NodeSimple implements Node, VanDerWaalsInterface {

  private double crd[];
  private int mol_id;
  private int node_seq;
  private int type;
    private boolean centeringMember = false;
    private int originalAtomType;
    private double vanderWaalsRadius;

  /**
   * Creates a NodeSimple instance. <br>
   *
   * @param mol_id molecule identification.
   * @param node_seq sequence number of associated node.
   * @param crd xyz coordinates.
   * @param type node type.
   */
  public NodeSimple(int mol_id, int node_seq, double crd[], int type, int originalAtomType) {
    this.crd = crd;
    this.mol_id = mol_id;
    this.node_seq = node_seq;
    this.type = type;
    this.originalAtomType = originalAtomType;
  }

  /**
   * Returns xyz coordinates.
   * @return double array of points. Length is 3.
   */
  public double[] getCrd() {
    // The array passed to the constructor is returned as is, so changes made by a caller move this
    // node.
    return crd;
  }

  /**
   * Qualifier including NodeSimple printing.
   * @return Qualifier including NodeSimple printing.
   */
  public String toString() {
    return "molID: " + mol_id + " nodeSeq: " + node_seq;
  }

  /**
   * Returns squared distance.
   * @param node the other Node.
   * @return the distance between the two points (this is the first point, node is the other).
   */
  public double getDistSQ(Node node) {
    return MolGeom.getDistSq(crd, node.getCrd());
  }

  /**
   * Returns molID.
   * @return molecule's ID.
   */
  public int getMolID() {
    return mol_id;
  }

  /**
   * Decides whether the current Node equals with the target node.
   * @param node the target Node.
   * @return true when the two Node's represent the same point,  false otherwise.
   */
  public boolean equals(Node node) {
    if (!(node instanceof NodeSimple)) return false;
    NodeSimple nv = (NodeSimple) node;
    // Identity is node sequence and molecule id only; coordinates and type play no part.
    return nv.node_seq == node_seq  && mol_id == node.getMolID();
  }

/**
 * For real atom returns true.
 * @return true when the node represents a real atom.
 */
  public boolean isRealAtom() {
    return true;
  }

  /**
   * @return the starter atom's sequence number.
   */
  public int getFirstAtomSeq() {
    return node_seq;
  }

  /**
   * @return always -1, a simple node has no further affecting atom.
   */
  public int getNextAtomSeq() {
    return -1;
  }

  /**
   * @return the type of the current node.
   */
  public int getType() {
    return type;
  }

  /**
   * See if there is possibility to move coordinates to the target node.
   * Exclusions are come by {@link #equals(Node)}.
   * @param targetNode
   * @return true when moves are possible between the owning node of method
   * and the target node.
   */
  public boolean hasCommonMember(Node targetNode) {
    return equals(targetNode);
  }

    /**
     * Clears the given set first, so after the call it holds only this node's sequence bit.
     */
    public BitSet markAtoms(BitSet bs) {
        bs.clear();
        bs.set(node_seq, true);
        return bs;
    }

  /**
   * Change the type of the node.
   * @param type the new node type.
   * @see NodeColor
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Set molecule ID.
   * @param id the new molecule ID.
   */
  public void setMolID(int id) {
    mol_id = id;
  }

  /**
   * See Dreiding.java for atom type IDs.
   * @return the original atom type given at construction.
   */
  public int getOriginalAtomType() {
    return originalAtomType;
  }

  public double getVanDerWaalsRadius() {
    return vanderWaalsRadius;
  }

  public void setVanDerWaalsRadius(double radius) {
    vanderWaalsRadius = radius;
  }

    public void setCenteringMember(boolean isCenteringMember) {
        this.centeringMember = isCenteringMember;
    }

    public boolean isCenteringMembers() {
            return centeringMember;
    }

        /**
         * A simple node never takes part in selection.
         */
        public boolean isSelected() {
                return false;
        }

}
