package beldetia.marvin.alignment;

import java.text.DecimalFormat;

/**
 * Stores distance constraint between two Node-s in the alignment space.
 * Calculates the potential function values for the distance between the two Node-s
 */
class Constraint<T extends PotentialFunction> implements Interaction  {
	/**
	 * Node-s belonging to the constraint
	 */
	Node node1, node2;
	/**
	 * Constraints potential function
	 */
	T pot;
	/**
	 * Current distance between the Node-s
	 */
	double dist = -1.0;


	/////// CONSTRUCTORS //////
	/**
	 * Constructs a Constraint from two Node-s and a potential function
	 * @param n1 First Node in the constraint
	 * @param n2 Second Node in the constraint
	 * @param pot Potential function between the Node-s
	 */
	public Constraint(Node n1, Node n2, T pot) {
		this.node1 = n1;
		this.node2 = n2;
		this.pot = pot;
	}
	
	/// METHODS ///
  /* (non-Javadoc)
   * @see Interaction#getNode1()
   */
  public Node getNode1() {
    return node1;
  }
  /* (non-Javadoc)
   * @see Interaction#getNode2()
   */
  public Node getNode2() {
    return node2;
  }

	/**
	 * Returns the potential function's value for the current distance
	 */
	public double getEnergy() {
		calcDist();
		return pot.functionValue(dist);
	}

	/**
	 * Returns the derivate of this potential divided by the distance. Used for
	 * force field calculations.
	 */
	public double derivateDividedByDist() {
		calcDist();
		return pot.functionDerivateDividedByDist(dist);
	}

	/**
	 * Refreshes the constraint after modifying the conformation
	 */
	public void update(){

		// A distance of -1 marks the cached value as stale; the getters always recompute it
		// anyway, and only toString relies on this marker.
		dist = -1.0;
	}

	/**
	 * Calculates the distance between the two Node-s.
	 */
	void calcDist(){

		dist = Math.sqrt(getDistSQ());
	}
	/**
	 * Gets the squared distance between the two Node-s.
	 * @return Squared distance between the Node-s
	 */
	public double getDistSQ(){
		return node1.getDistSQ(node2);
	}

	/**
	 * Getter function for the constraint potential type
	 */
	public PotentialType getPotentialType(){
		return pot.getType();
	}

	/**
	 * Checks if the two Node-s in the constraint are assigned.
	 * @return true, if the two Node-s are assigned, false otherwise
	 */
	public boolean isAssigned(){
		return node1 != null && node2 != null;
	}

	public double getDist() {
	  calcDist();
	  return dist;
	}
	/**
	 * Creates a string representation of the constraint
	 */
	@Override
  public String toString() {
		// This dereferences node1 before the null check below, so a constraint with unassigned
		// nodes fails here.
		if(dist == -1.0) {
			dist = Math.sqrt(node1.getDistSQ(node2));
		}
		DecimalFormat df = new DecimalFormat("0.000");
		String str = "";
		if(node1 != null && node2 != null && node1.getCrd() != null && node2.getCrd() !=null) {
			str += node1.toString() + " " + node2.toString();
			str += " Dist: "+ df.format(dist) + " " + this.getPotentialType().toString();
		}
		return str;
	}
	/**
	 * Checks if the two Node-s belongs to the argument constraint are the same
	 * nodes as in this constraint, in either order.
	 * @param cons Constraint to which equality and current constraint
	 * @return true, if the two Node-s in the two constraints are the same
	 */
	public boolean equals(Constraint cons){
		if((node1.equals(cons.node1) && node2.equals(cons.node2))
				|| (node2.equals(cons.node1) && node1.equals(cons.node2))){
			return true;
		}
		return false;
	}
}
