/*
 * Builds and evaluates a Gaussian volume model of one molecule, made of per-atom Gaussians,
 * products of atom Gaussians and multicenter nodes for rings and for same-type neighbours.
 * createSimple computes which atom pairs may combine, feeds every atom through add (which
 * multiplies it into earlier nodes), sorts the list, then appends multicenter nodes, so sum ends
 * up as atoms in index order, then products, then multicenterNodeCount multicenter nodes. Later
 * calls (initSelectionAndTypes, integral, value, volData, the update methods) all rely on that
 * three-part layout. The flags ringNodeEnabled, visualizeSelectedNodesOnly and scaleVis change
 * what the sums and grid values include.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;

class GaussianSum extends NodeList <MolecularGaussian> {

	/**
	 * Largest member count a product may reach: add multiplies a new atom only into nodes with
	 * fewer members, so a limit of 2 yields pairs only.
	 */
	private int productLimit;
	/**
	 * Atom index pairs {i, j} with i < j that may share a product; null lets any combination
	 * through.
	 */
	private ArrayList<int[]> acceptedAtomPairs;
	/**
	 * Padding added around the coordinate box in volData; raised by updateMargin and add.
	 */
	private float margin = 2f;
	private float bin = 0.2f;
	private int realAtomCount = 0;
	static final double EXPONENT = 1.d / 3;
	static final double PREFACTOR = 0.7884661817128036;
	static final double SCALE = Math.pow(0.6216789197047679, EXPONENT);

	/**
	 * Distinct single types, followed by the aromatic and then aliphatic ring-center types when
	 * such nodes exist; rebuilt by calcDifferentTypes.
	 */
	private int[] differentTypes;
	/**
	 * Maps each supported node type to a resolution, a product limit and a hydrogen check, e.g.
	 * SIMPLE_FAST keeps only pairs at path distance below 2; SIMPLE_FULL passes resolution 1, so
	 * acceptPairs returns null and products grow without limit; any other type throws.
	 */
	public static GaussianSum create(int molID, Molecule m, double[][] node_coords,
			AlignmentProperties.NodeType nodeType, int[] atomRestypes, NodeColor color, int maxRingSize) {
		if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST)
			return createSimple(molID, m, node_coords, 2, 2, P, atomRestypes, false, color, maxRingSize);		
		else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL)
			return createSimple(molID, m, node_coords, 1, Integer.MAX_VALUE, P, atomRestypes, false, color, maxRingSize);		
		else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45)
			return createSimple(molID, m, node_coords, 4, 5, P, atomRestypes, true, color, maxRingSize);		
		else if (nodeType == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44)
			return createSimple(molID, m, node_coords, 4, 4, P, atomRestypes, true, color, maxRingSize);		
		else throw new UnsupportedOperationException();
	}
	/**
	 * Factor applied to every term both value methods add up.
	 */
	private float scaleVis = 1f;
	public void setScaleVis(float scaleVis) {
		this.scaleVis = scaleVis;
	}

	/**
	 * When false, multicenter nodes are skipped by integral and, outside selected-only mode, by
	 * value.
	 */
	private boolean ringNodeEnabled = false;
	public void setRingNodeEnabled(boolean ringNodeEnabled) {
		this.ringNodeEnabled = ringNodeEnabled;
		calcDifferentTypes();
	}

	public boolean isRingNodeEnabled() {
		return ringNodeEnabled;
	}

	private boolean visualizeSelectedNodesOnly = false;
	
	public boolean isVisualizeSelectedNodesOnly() {
		return visualizeSelectedNodesOnly;
	}

	public void setVisualizeSelectedNodesOnly(boolean visualizeSelectedNodesOnly) {
		this.visualizeSelectedNodesOnly = visualizeSelectedNodesOnly;
	}
	/**
	 * Used as p for every node that create builds and for all ring and symmetric multicenter
	 * nodes.
	 */
	static final double P = 2.7;
	

	
	/**
	 * Number of multicenter nodes held at the tail of sum; the head counts as realAtomCount.
	 */
	private int multicenterNodeCount = 0;
	/**
	 * Each atom gets a Gaussian whose exponent is scaledAlpha divided by its squared radius: with
	 * p 2.7, scaledAlpha is about 2.344, so a lone pair (radius 1.5) gets a ≈ 1.042. Products are
	 * formed inside add, which is why the list must be sorted before ring nodes index atoms by
	 * position.
	 */
	public static GaussianSum createSimple(int molID, Molecule m, double[][] node_coords, int resolution, int productLimit, double p,
			int[] atomRestypes, boolean checkHydrogens, NodeColor color, int maxRingSize) {
		ShortestPath sp = new ShortestPath();
		sp.calculate(m);
		// A null molecule tells acceptPairs to skip the hydrogen test.
		Molecule mHydcheck = null;
		if (checkHydrogens) 
			mHydcheck = m;
		ArrayList<int[]> acceptedAtomPairs = acceptPairs(m.getAtomCount(), sp, resolution, mHydcheck);
		GaussianSum ret = new GaussianSum(productLimit, acceptedAtomPairs, color);

		// A type array must hold exactly one entry per atom; without one every atom gets type 0.
		if (atomRestypes != null && m.getAtomCount() != atomRestypes.length)
			throw new UnsupportedOperationException();

		// (9*pi/16 * p^2)^(1/3), divided by the squared radius below
		double scaledAlpha = Math.pow(1.7671458676442586 * p * p, EXPONENT);
		for (int i = 0; i < m.getAtomCount(); i++) {
			double vdwRadius = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno());
			if (m.getAtom(i).getAtno() == MolAtom.LONE_PAIR) vdwRadius = 1.5;
			double a = scaledAlpha / (vdwRadius * vdwRadius);
			AtomicGaussian atomicGaussian = new AtomicGaussian(p, a, node_coords[i], i, molID, atomRestypes != null? atomRestypes[i] : 0, m.getAtom(i).getAtno());
			atomicGaussian.setVanDerWaalsRadius(vdwRadius);
			ret.add(atomicGaussian);
			// Widens the grid padding so the largest atom radius plus 0.1 fits.
			ret.updateMargin(vdwRadius);
		}
		// After sorting, index i holds atom i, which addRingCenterNodes, get and
		// calcDifferentTypes depend on.
		ret.sort();
		// add already counted each atom; this resets the count to the molecule's atom count.
		ret.realAtomCount = m.getAtomCount();
		ret.multicenterNodeCount = 0;
		// Ring nodes must be added before symmetric ones so both land after the products.
		if (maxRingSize > 2)
			ret.addRingCenterNodes(m, maxRingSize);
		ret.addSymmetricMulticenterNodes(m);
		
		return ret;
	}
	/**
	 * Must run after create, since selection deselects members of multicenter nodes and type
	 * scales read the finished list.
	 */
	@Override
	public void initSelectionAndTypes() {
		setSelectedNodes();
		calcDifferentTypes();
	}
	/**
	 * Rebuilds a 3D molecule from the atomic nodes and the source bonds and writes it to a file,
	 * labelling atoms with their type names.
	 */
	private void writeMol(Molecule mg) {
		Molecule m_ = new Molecule();
		m_.setDim(3);
		AlignmentMolecule.Bond[] bonds = new AlignmentMolecule.Bond[mg.getBondCount()];
		for (int i = 0; i < mg.getBondCount(); i++) {
			int atom1Idx = mg.indexOf(mg.getBond(i).getAtom1());
			int atom2Idx = mg.indexOf(mg.getBond(i).getAtom2());
			bonds[i] = new AlignmentMolecule.Bond(atom1Idx, atom2Idx, mg.getBond(i).getType());
		}
		int nodes = realAtomCount;
		for (int i = 0; i < nodes; i++) {
			Node p = sum.get(i);
			int nodeAtomNo = 1;
			if (i < realAtomCount) nodeAtomNo = p.getOriginalAtomType();
			else {
				nodeAtomNo = p.getType();
				if (nodeAtomNo == -1)
					nodeAtomNo = 2;
				if (nodeAtomNo > MolAtom.LONE_PAIR)
					nodeAtomNo = MolAtom.ANY;
			}
			MolAtom atom = new MolAtom(nodeAtomNo, p.getCrd()[0], p.getCrd()[1], p.getCrd()[2]);
			
			
			// Nodes with type -1 get no extra label.
			if (p.getType() != -1)
			atom.setExtraLabel(color.typeLabel(p.getType()));
			m_.add(atom);
		}
		for (int i = 0; i < bonds.length; i++) {
			// Bond ends are looked up by index, so atom order in the new molecule must match the
			// source molecule.
			m_.add(new MolBond(m_.getAtom(bonds[i].atom1), m_.getAtom(bonds[i].atom2), bonds[i].type));
		}
		
		MolGeom.writeMol(m_, "store.mrv");
		
	}
	/**
	 * Ring centers share a fixed radius of 1.41, giving a ≈ 2.344 / 1.988 ≈ 1.179 with p 2.7.
	 */
	private void addRingCenterNodes(Molecule m, int maxRingSize) {
		double p = P;
		double scaledAlpha = Math.pow(1.7671458676442586 * p * p, EXPONENT);

		double vdwRadius = 1.41;
		double a = scaledAlpha / (vdwRadius * vdwRadius);

		TopologyAnalyser analyser = new TopologyAnalyser();
		analyser.setLicenseEnvironment("3D Alignment");
		analyser.setMolecule(m, 1);
		int[][] aromaticRings = analyser.aromaticRings();

		if (aromaticRings != null) {
			for (int i = 0; i < aromaticRings.length; i++) {
				AtomicGaussian[] arr = new AtomicGaussian[aromaticRings[i].length]; 
				for (int k = 0; k < arr.length; k++) {
					// Ring atom indices double as list positions, valid only because atoms sit
					// first and in order.
					arr[k] = (AtomicGaussian) get(aromaticRings[i][k]);
				}
				// The last argument is the node's own position in sum.
				MultiCenterGaussian c = new MultiCenterGaussian(sum.get(0).getMolID(), p, a, arr, Pharmacophore3D.AROMATIC_RINGCENTER, sum.size());
				c.setVanDerWaalsRadius(vdwRadius);
				sum.add(c);
				multicenterNodeCount++;
			}	
		}

		
		// The upper bound is exclusive: maxRingSize 7 scans aliphatic rings of sizes 3 to 6.
		for (int ringSize = 3; ringSize < maxRingSize; ringSize++) {
			int[][] aliphaticRings = analyser.aliphaticRings(ringSize);
			if (aliphaticRings != null) {
				for (int i = 0; i < aliphaticRings.length; i++) {
					AtomicGaussian[] arr = new AtomicGaussian[aliphaticRings[i].length]; 
					for (int k = 0; k < arr.length; k++) {
						arr[k] = (AtomicGaussian) get(aliphaticRings[i][k]);
					}
					MultiCenterGaussian c = new MultiCenterGaussian(sum.get(0).getMolID(), p, a, arr, Pharmacophore3D.ALIPHATIC_RINGCENTER, sum.size());
					c.setVanDerWaalsRadius(vdwRadius);
					sum.add(c);
					multicenterNodeCount++;
				}
			}
		}

	}

	/**
	 * For each atom with at least two neighbours, groups selected neighbour types; every type seen
	 * twice or more becomes one multicenter node over those neighbours. Example: three neighbours
	 * of one selected type give a single three-member node.
	 */
	private void addSymmetricMulticenterNodes(Molecule m) {
		int[][] ctab = m.getCtab();
		for (int i = 0; i < realAtomCount; i++) {
			if (ctab[i].length > 1) {
				int maxTypes = 0;
				ArrayList<TypeCount> typeCounts = new ArrayList<TypeCount>();
				for (int j = 0; j < ctab[i].length; j++) {
					AtomicGaussian g = (AtomicGaussian) sum.get(ctab[i][j]);
					int type = color.withoutShapeLabel(g.getType());
					// Unselected types are never counted, so they never form a node.
					if (!color.isSelected(type)) continue;
					boolean contain = false;
					for (int k = 0; k < typeCounts.size() && !contain; k++) {
						TypeCount tc = typeCounts.get(k);
						if (tc.type == type) {
							contain = true;
							tc.count++;
							// A TypeCount starts at 1, so maxTypes becomes 2 on the first repeat.
							if (maxTypes < tc.count) maxTypes = tc.count;
						}
					}
					if (!contain) {
						typeCounts.add(new TypeCount(type));
					}
				}
				if (maxTypes > 1) {
					for (int k = 0; k < typeCounts.size(); k++) {
						TypeCount tc = typeCounts.get(k);
						if (tc.count > 1) {
							AtomicGaussian[] arr = new AtomicGaussian[tc.count]; 
							int c = 0;
							double a = 0;
							int type = 0;
							int orgAtomType = 0;
							double vdwRadius = 0;
							for (int j = 0; j < ctab[i].length; j++) {
								AtomicGaussian g = (AtomicGaussian) sum.get(ctab[i][j]);
								int gType = color.withoutShapeLabel(g.getType());
								if (gType == tc.type) {
									arr[c++] = g;
									// a, type, original atom type and radius are taken from the
									// last matching neighbour.
									a = g.a;
									type = gType;
									orgAtomType = g.getOriginalAtomType();
									vdwRadius = g.getVanDerWaalsRadius();
								}
							}
							MultiCenterGaussian gp = new MultiCenterGaussian(sum.get(0).getMolID(), P, a, arr, type, sum.size());
							gp.setOriginalAtomType(orgAtomType);
							gp.setVanDerWaalsRadius(vdwRadius);
							sum.add(gp);
							multicenterNodeCount++;
						}
					}
				}
			}
		}
	}

	//from the atomic selection setup the selection of the gaussians
	private void setSelectedNodes() {
		//single gaussians
		for (int i = 0; i < realAtomCount; i++) {
			MolecularGaussian g = sum.get(i);
			g.setSelected(color.isSelected(g.getType()));
		}
		//mulitcenter gaussians;
		for (int i = sum.size() - multicenterNodeCount; i < sum.size(); i++) {
			MolecularGaussian g = sum.get(i);
			// Members of symmetric (non-ring) multicenter nodes are deselected, leaving the
			// multicenter node to stand for them; ring-center members keep their own selection.
			if (!color.isSameType(g.getType(), Pharmacophore3D.ALIPHATIC_RINGCENTER) && !color.isSameType(g.getType(), Pharmacophore3D.AROMATIC_RINGCENTER)) {
				AtomicGaussian[] members = ((MultiCenterGaussian)g).getMembers();
				for (AtomicGaussian member : members) member.setSelected(false);
			}
		}
	}
	/**
	 * Passes the flag to every node, including products and multicenter nodes.
	 */
	public void bigSoft(boolean bs) {
		for (int i = 0; i < sum.size(); i++) {
			MolecularGaussian g = sum.get(i);
			g.bigAndSoft(bs);
		}
		
	}
	public int getRealAtomCount() {
		return realAtomCount;
	}
	
	public int getMulticenterNodeCount() {
		return multicenterNodeCount;
	}
	/**
	 * For two pair products sharing exactly one atom, builds a three-atom product: p1 = {0,1} and
	 * p2 = {1,2} intersect in {1}, the xor leaves {2}, and atom 2 times p1 gives {0,1,2}. Only
	 * nodes present before the loop are scanned.
	 */
	private void makeTripleCorrection() {
		int size = sum.size();
		BitSet bs = new BitSet();
		BitSet and = new BitSet();
		for (int i = 0; i < size-1; i++) {
			if (sum.get(i).getMemberCount() == 2) {
				for (int j = i+1; j < size; j++) {
					if (sum.get(j).getMemberCount() == 2) {
						MolecularGaussianProduct p1 = (MolecularGaussianProduct) sum.get(i);
						MolecularGaussianProduct p2 = (MolecularGaussianProduct) sum.get(j);
						bs.clear();
						and.clear();
						p1.markAtoms(bs);
						p2.markAtoms(and);
						bs.and(and);
						if (bs.cardinality() == 1) {
							// Removes the shared atom from p2's atoms, leaving its other atom.
							and.xor(bs);
							MolecularGaussian p3 = get(and);
							MolecularGaussianProduct p4 = MolecularGaussianProduct.create((AtomicGaussian)p3, p1);
							if (p4 != null) {
								sum.add(p4);
							} 
						}
					}
				}
			}
		}
	}
	public int[] getDifferentTypes(){
		return differentTypes;
	}
	//if there is atom types setup distinct types and setup the types of gaussians
	private void calcDifferentTypes() { 
		// Needs the atomic nodes, so calling before create has filled the list throws.
		if (getRealAtomCount() == 0) throw new UnsupportedOperationException();
		BitSet bs = new BitSet();
		for (int i = 0; i < getRealAtomCount(); i++) {
			color.markSingleTypes(bs, sum.get(i).getType());
		}
		
		boolean aromaticRingNodeExists = false;
		boolean aliphaticRingNodeExists = false;
		// Only the tail segment can hold ring centers.
		for (int i = sum.size() - multicenterNodeCount; i < sum.size(); i++) {
			MolecularGaussian p = sum.get(i);
			if (NodeColor.isAliphaticRingCenter(p.getType())) 
				aliphaticRingNodeExists = true;
			if (NodeColor.isAromaticRingCenter(p.getType()))
					aromaticRingNodeExists = true;
		}
		// Array length is the number of single types plus one per ring-center kind present.
		int typeCount = bs.cardinality() + ( aromaticRingNodeExists ? 1: 0);
		typeCount += (aliphaticRingNodeExists ? 1: 0);
		differentTypes = new int[typeCount];
		int idx = 0;
		for (int i = 0; i < bs.length(); i++) {
			if (bs.get(i)) differentTypes[idx++] = i;
		}
		if (aromaticRingNodeExists)
			differentTypes[idx++] = Pharmacophore3D.AROMATIC_RINGCENTER;
		if (aliphaticRingNodeExists)
			differentTypes[idx++] = Pharmacophore3D.ALIPHATIC_RINGCENTER;
		// For each product, scale i is the share of member atoms matching type i: two of three
		// members of type T give 2/3. Member bit j indexes sum directly, so atoms must sit at
		// their index.
		for (MolecularGaussian mg : sum) {
			if (mg instanceof MolecularGaussianProduct) {
				MolecularGaussianProduct product = (MolecularGaussianProduct) mg;
				double[] scales = new double[differentTypes.length];
				for (int i = 0; i < differentTypes.length; i++) {
					int cnt = 0;
					for (int j = 0; j < product.members.length(); j++) {
						if (product.members.get(j)) {
							AtomicGaussian sumnode = (AtomicGaussian) sum.get(j);
							if (sumnode.getMolID() != product.getMolID()) throw new UnsupportedOperationException(); 
							int type =  sumnode.getType();
							if (color.isSameType(type, differentTypes[i])) cnt++;
						}
					}
					scales[i] = (double) cnt / product.members.cardinality();
				}
				product.setPossibleTypes(differentTypes);
				product.setTypeScales(scales);
			}
		}
		
		
	}
	/**
	 * Lets a pair containing hydrogen through only if the other atom is the first neighbour in the
	 * hydrogen's connection table; pairs without hydrogen always pass. When both atoms are
	 * hydrogen, atom2 is taken as the hydrogen.
	 */
	private static boolean acceptCriteriumHydrogen(Molecule m, int atom1, int atom2) {
		if (m.getAtom(atom1).getAtno() == 1
				|| m.getAtom(atom2).getAtno() == 1) {
			int hydrogenAtom = -1;
			int otherAtom = -1;
			if (m.getAtom(atom1).getAtno() == 1) {
				hydrogenAtom = atom1; 
				otherAtom = atom2;
			}
			if (m.getAtom(atom2).getAtno() == 1) {
				hydrogenAtom = atom2;
				otherAtom = atom1;
			}
			if (m.getCtab()[hydrogenAtom][0] == otherAtom) {
				return true;
			} else return false;
		}
		return true;
	}

	private static ArrayList<int[]> acceptPairs(int atomCount, ShortestPath sp, int resolution, Molecule mHydcheck) {
		// Resolution 1 means no pair filter, which isAcceptable treats as accept-all.
		if (resolution == 1) return null;
		ArrayList<int[]> ret = new ArrayList<int[]>();
		for (int i = 0; i < atomCount - 1; i++) {
			for (int j = i + 1; j < atomCount; j++) {
				boolean accept = true;
				if (mHydcheck != null) {
					accept = acceptCriteriumHydrogen(mHydcheck, i, j);
				}
				// Keeps pairs whose shortest path is below resolution: with resolution 4, atoms up
				// to three bonds apart qualify.
				if (accept && sp.minDist(i, j) < resolution) {
					ret.add(new int[] { i,j });
				}
			}	
		}
		return ret;
	}
	
	/**
	 * Starts with an empty list; create methods fill it through add.
	 */
	private GaussianSum(int productLimit, ArrayList<int[]> acceptedAtomPairs, NodeColor color) {
		super(color);
		this.productLimit = productLimit;
		this.acceptedAtomPairs = acceptedAtomPairs;
		this.sum = new ArrayList<MolecularGaussian>();
	}
	
	@Override
	public String toString() {
		String s = "";
		for (MolecularGaussian g : sum) {
			s += g.toString() + "\n"; 
		}
		return s;
	}
	
	public void updateMargin(double vdwRadius) {
		if (margin < vdwRadius) margin = ((float) (vdwRadius+0.1));
	}

	/**
	 * Multiplies the new atom into every node already present whose members all pair with it and
	 * are fewer than productLimit, then appends the atom itself. The size is read once, so
	 * products made here are not multiplied again in the same call.
	 */
	public void add(AtomicGaussian t) {
		if (margin < t.getA()) margin = ((float) (t.getA()+0.1));
		int i = 0;
		int size = sum.size();
		while (i < size) {
			MolecularGaussian t2 = sum.get(i++);
			if (t2.getMemberCount() < productLimit) {
				if (isAcceptable(t, t2)) {
					MolecularGaussianProduct prod = MolecularGaussianProduct.create(t, t2);
					if (prod != null) sum.add(prod);
				}
			}
		}
		sum.add(t);
		realAtomCount++;
	}
	
	public void sort() {
		Collections.sort(sum, new SumComparator());
	}
	
	/**
	 * Orders by member count, then real atoms by atom index; other ties return 0, and since
	 * Collections.sort is stable they keep insertion order.
	 */
	private static class SumComparator implements Comparator<MolecularGaussian> {
		public SumComparator() {}

		@Override
		public int compare(MolecularGaussian o1, MolecularGaussian o2) {
			if (o1.getMemberCount() < o2.getMemberCount())
				return -1;
			else if (o1.getMemberCount() > o2.getMemberCount()) 
				return 1;
			else {
				if (o1.isRealAtom() && o2.isRealAtom()) {
					int a1 = o1.getFirstAtomSeq();
					int a2 = o2.getFirstAtomSeq();
					if (a1 < a2)
						return -1;
					else if (a1 > a2)
						return 1;
				}
				return 0;
			}
		}
		
	}
	/**
	 * Counts accepted pairs linking the new atom to each member of the node; acceptance needs one
	 * link per member. Because pairs are stored once with i < j, each member adds at most 1.
	 */
	private boolean isAcceptable(AtomicGaussian atomicGaussian, MolecularGaussian molecularGaussian) {
		if (acceptedAtomPairs == null) return true;
		int atomSeq1 = atomicGaussian.getFirstAtomSeq();
		int atomSeq = molecularGaussian.getFirstAtomSeq();
		int c = 0;
		// Walks the node's member atoms until the iterator returns -1.
		while (atomSeq != -1) {
			for (int i = 0; i < acceptedAtomPairs.size(); i++) {
				int[] pair = acceptedAtomPairs.get(i);
				if (pair[0] == atomSeq && pair[1] == atomSeq1)
					c++;
				if (pair[1] == atomSeq && pair[0] == atomSeq1)
					c++;
			}
			atomSeq = molecularGaussian.getNextAtomSeq();
		}
		return (c == molecularGaussian.getMemberCount());
	}
	/**
	 * Sums node integrals, including products as returned by each node.
	 */
	public double integral() {
		double s = 0;
		for (MolecularGaussian g : sum) {
			if (g instanceof MultiCenterGaussian) if (!ringNodeEnabled) continue;
			s += g.integral();
		}
		return s;
	}
	
	/**
	 * Weights each node by its share of the given type, so product nodes count only partly.
	 */
	public double integral(int atomType) {
		double s = 0;
		for (MolecularGaussian g : sum) {
			if (g instanceof MultiCenterGaussian) if (!ringNodeEnabled) continue;
			double scale = g.getTypeScale(atomType, color);
			s += g.integral()*scale;
		}
		return s;
	}
	
	/**
	 * In selected-only mode every selected node counts, multicenter nodes included, regardless of
	 * ringNodeEnabled.
	 */
	public double value(double[] crd) {
		double s = 0;
		for (MolecularGaussian g : sum) {
			if (!visualizeSelectedNodesOnly) {
				if (g instanceof MultiCenterGaussian) if (!ringNodeEnabled) continue;
				double gs = g.getValue(crd);
				s += gs*scaleVis;
			} else if (g.isSelected()) {
				double gs = g.getValue(crd);
				s += gs*scaleVis;
			}
		}
		return s;
	}
	/**
	 * Refreshes product nodes, the middle segment between atoms and multicenter nodes.
	 */
	public void updateGaussianProducts() {
		for (int i = realAtomCount; i < sum.size() - multicenterNodeCount; i++) {
			MolecularGaussianProduct p = (MolecularGaussianProduct) sum.get(i);
			p.update();
		}
	}
	/**
	 * Refreshes the multicenter nodes stored at the tail.
	 */
	public void updateRingCenters() {
		for (int i = sum.size() - multicenterNodeCount; i < sum.size(); i++) {
			MultiCenterGaussian p = (MultiCenterGaussian) sum.get(i);
			p.update();
		}
	}
	/**
	 * Real atoms count fully when their type matches; other nodes are weighted by their type scale
	 * and only when it is positive. In selected-only mode a selected node counts only if its own
	 * type matches.
	 */
	public double value(double[] crd, int atomType, NodeColor colorByLabel) {
		double s = 0;
		for (MolecularGaussian g : sum) {
			if (!visualizeSelectedNodesOnly) {
				if (g instanceof MultiCenterGaussian) if (!ringNodeEnabled) continue;
				if (g.isRealAtom()) {
					if (colorByLabel.isSameType(atomType, g.getType())) {
						s += g.getValue(crd) * scaleVis;
					}
				}
				if (!g.isRealAtom()) {
					MolecularGaussianProduct gprod = (MolecularGaussianProduct) g;
					double sc = g.getTypeScale(atomType, colorByLabel);
					if (sc > 0) {
						s += g.getValue(crd) * sc * scaleVis;
					}
				}
			} else if (g.isSelected()) { 
				if (colorByLabel.isSameType(atomType, g.getType())) {
					s += g.getValue(crd) * scaleVis;
				}
			}
		}
		return s;
	}
	public void setBin(float bin) {
		this.bin = bin; 
	}
	public void setMargin(float margin) {
		this.margin = margin;
	}
	
	/**
	 * Samples the model on a regular grid covering the node coordinates plus margin, indexed
	 * [z][y][x]; atomType -1 samples the total value, any other value samples that type only.
	 */
	public VolumetricData volData(int atomType) {
		double[] crd = new double[3];
		float[] voxelorders = new float[] { bin, bin, bin };
		float[][] abc = new float[][] { new float[] {bin, 0f, 0f}, new float[]{0f, bin, 0f}, new float[]{0f, 0f, bin} };
		float[] abc0 = new float[3];
		abc0[0] = (float) (getMinMax(0, false, atomType)-margin);
		double maxX = getMinMax(0, true, atomType)+margin;
		abc0[1] = (float) (getMinMax(1, false, atomType)-margin);
		double maxY = getMinMax(1, true, atomType)+margin;
		abc0[2] = (float) (getMinMax(2, false, atomType)-margin);
		double maxZ = getMinMax(2, true, atomType)+margin;
		
		// Point counts are truncated: an extent of 7 with bin 0.2 gives 35 points, or 34 if float
		// rounding leaves the quotient just under 35.
		int nx = (int) ((maxX - abc0[0]) / bin); 
		int ny = (int) ((maxY - abc0[1]) / bin);
		int nz = (int) ((maxZ - abc0[2]) / bin);
		
		int totalNoOfGridPoints = nz*ny*nx;
		System.err.println("total gridpoint : " + totalNoOfGridPoints);
		System.err.println("Color: " + color.typeLabel(atomType));
		int done = 0;
		float[][][] grid = new float[nz][ny][nx];
		double w = Double.MAX_VALUE;
		DecimalFormat d = new DecimalFormat("0.");
		for (int i = 0; i < nx; i++) {
			crd[0] = abc0[0] + i*voxelorders[0];
			for (int j = 0; j < ny; j++) {
				crd[1] = abc0[1] + j*voxelorders[1];
				for (int k = 0; k < nz; k++) {
					crd[2] = abc0[2] + k*voxelorders[2];
					if (atomType != -1) {
						double gaussvalue = value(crd, atomType, color);
						grid[k][j][i] = (float) gaussvalue;
					} else {
						double gaussvalue = value(crd);
						grid[k][j][i] = (float) gaussvalue;
					}
					done++;
					double per = (double) done / (double) totalNoOfGridPoints * 100d;
					// w holds the previous percent modulo 10; a drop means a 10% step was crossed
					// (9.8% to 10.1% drops 9.8 to 0.1), so progress prints about once per step,
					// plus once at the first point since w starts at the maximum.
					if (per % 10d < w) {
						System.err.println(d.format(per) + "%");
						w = per%10d;
					} else {
						w = per%10d;
					}
					
				}
			}
		}
		return new VolumetricData(abc, voxelorders,abc0, grid);
	}
	/**
	 * An atom is assigned by its own bit; a product counts as assigned once any of its members is.
	 */
	@Override
	boolean isAssigned(int i) {
		if (i < realAtomCount) {
			return assigned.get(i);
		} else {
			MolecularGaussianProduct pr = (MolecularGaussianProduct) sum.get(i);
			tmp.clear();
			tmp.or(pr.members);
			tmp.and(assigned);
			return tmp.cardinality() > 0; 
		}
	}
	/**
	 * One bit is looked up by position, since the highest set bit is the only one, and the node's
	 * atom must match it or the call throws; several bits are matched against product member sets,
	 * returning null if none matches; an empty set throws.
	 */
	public MolecularGaussian get(BitSet bs) {
		if (bs.cardinality() == 0) throw new UnsupportedOperationException();
		if (bs.cardinality() == 1) {
			MolecularGaussian p = sum.get(bs.length()-1);
			if (p.getFirstAtomSeq() != bs.length()-1) throw new UnsupportedOperationException();
			return p;
		} else {
			for (int j = realAtomCount; j < sum.size(); j++) {
				MolecularGaussianProduct gp = (MolecularGaussianProduct) sum.get(j);
				if (bs.equals(gp.members)) return gp;
			}
		}
		return null;
	}
	/**
	 * Tracks one neighbour type and how often it occurs; created on the first occurrence, hence
	 * count starts at 1.
	 */
	private class TypeCount {
		public TypeCount(int type) {
			this.type = type;
		}
		int type;
		int count = 1;
		
		public String toString() {
			return color.typeLabel(type) + " count: " + count;
		}
	}
}
