/*
 * Runs a Markush duplicate search in which query and target are normalized the same way, flattened
 * to their graph unions and matched by the inherited search with one extra atom comparator.
 * setQuery and setTarget deconvert homologies and rewrite multiposition centers into explicit
 * bonds, keeping an unconverted copy. They then ungroup Sgroups and hand a fresh copy of the union
 * to the superclass. The comparator reads the stored diagrams when query or target is set, so both
 * setters must run before searching. When both sides carry Rgroups and either union is large,
 * findFirst0 instead matches the root and each Rgroup member pairwise with a separate
 * AromatizedSearch.
 */
package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

class MarkushPerfectSearch extends StructureSearch {

	/**
	 * Extra atom test added by createMolComparators; its per-atom arrays are rebuilt in setQuery
	 * and setTarget and are indexed by original atom index.
	 */
	private class MarkushPerfectComparator extends MolComparator {

		/**
		 * The R-group numbers of query atoms: atoms of R-group members get
		 * the id of their R-group, root atoms get -2
		 */
		int[] qRgNo = null;
		/**
		 * Target counterpart of qRgNo, built the same way from the target diagram.
		 */
		int[] tRgNo = null;

		/**
		 * The Sgroup properties; the sorted subscript + connectivity strings
		 * of all containing repeating unit Sgroups concatenated, followed by
		 * their count, or the empty string if there is none
		 */
		String[] qSg = null;
		/**
		 * Target counterpart of qSg, taken from the unconverted target diagram.
		 */
		String[] tSg = null;

		/**
		 * Attachment orders of each query atom as returned by MolImportUtil.getAttachmentOrders;
		 * they are compared position by position, so order matters.
		 */
		int qAtt[][] = null;
		int tAtt[][] = null;

		/**
		 * Only atoms having same R-group number, same repeating unit Sgroup
		 * properties, same maximum repetitions and same attachment orders
		 * are accepted.
		 * @return true, if atoms are equal.
		 */
		@Override
		public boolean compareAtoms(int ai1, int ai2) {

			// Search indices may differ from those of the input molecule, so both are mapped back
			// before indexing the property arrays, which were built per original atom.
			int a1 = getOrigQueryAtom(ai1);
			int a2 = getOrigTargetAtom(ai2);

			int qrgno = qRgNo[a1];
			int trgno = tRgNo[a2];

			// Root atoms (-2) only match root atoms, and member atoms only match atoms of an
			// Rgroup with the same id.
			if (qrgno != trgno)
				return false;

			// The comparison ignores case; two atoms outside any repeating unit both hold the
			// empty string and pass.
			if (!qSg[a1].equalsIgnoreCase(tSg[a2]))
				return false;

			MolAtom ma1 = MarkushPerfectSearch.this.sub.atoms[a1];
			MolAtom ma2 = MarkushPerfectSearch.this.atoms[a2];

			if (ma1.getMaxRepetitions() != ma2.getMaxRepetitions())
				return false;

			if (!compareAttachments(a1, a2))
				return false;

			return true;
		}

		/**
		 * Two null tables count as equal, and a null on one side only fails every pair; otherwise
		 * the arrays need equal length and identical entries at each position.
		 */
		private boolean compareAttachments(int q, int t) {
			if (qAtt == null || tAtt == null) {
				return qAtt == tAtt;
			}
			int[] qA = qAtt[q];
			int[] tA = tAtt[t];

			if (qA.length != tA.length)
				return false;

			for (int i = 0; i < qA.length; i++)
				if (qA[i] != tA[i])
					return false;

			return true;
		}

		@Override
		public void setQuery(Molecule q) {
			super.setQuery(q);
			// Rgroup numbers and attachments come from the converted diagram, while Sgroup
			// properties come from the copy taken before multiposition conversion.
			qRgNo = getRgroupNumbers(queryMarkushDiagram, q.getAtomCount());
			qSg = getSgroupProperties(queryMarkushDiagramNonConv,
					q.getAtomCount());
			qAtt = getAttachmentNumbers(queryMarkushDiagram, q.getAtomCount());

		}

		@Override
		public void setTarget(Molecule t) {
			super.setTarget(t);
			// A null target leaves the previous target arrays unchanged.
			if (t != null) {
				tRgNo = getRgroupNumbers(targetMarkushDiagram, t.getAtomCount());
				tSg = getSgroupProperties(targetMarkushDiagramNonConv,
						t.getAtomCount());
				tAtt = getAttachmentNumbers(targetMarkushDiagram,
						t.getAtomCount());
			}
		}

		private int[][] getAttachmentNumbers(Molecule targetMarkushDiagram,
				int atomCount) {
			int[][] att = new int[atomCount][];
			for (int i = 0; i < atomCount; i++) {

				att[i] = MolImportUtil.getAttachmentOrders(
						targetMarkushDiagram.getAtom(i));
			}
			return att;
		}

		/**
		 * Root atoms fill indices 0 to root count minus one, then each member's atoms follow in
		 * Rgroup and member order, with ac tracking the next free index. Example: a root of 5
		 * atoms and Rgroup 1 with members of 3 and 2 atoms gives -2 at 0..4 and 1 at 5..9.
		 */
		private int[] getRgroupNumbers(Molecule m, int atomCount) {
			int[] rgNums = new int[atomCount];
			int ac = 0;
			Molecule root;
			if (m instanceof RgMolecule) {
				root = ((RgMolecule) m).getRoot();
			} else {
				root = m;
			}
			ac += setMolRno(rgNums, root, 0, -2);
			if (m instanceof RgMolecule) {
				RgMolecule rgm = (RgMolecule) m;
				final int rgroupCount = rgm.getRgroupCount();
				for (int i = 0; i < rgroupCount; i++) {
					final int id = rgm.getRgroupId(i);
					final int rgroupMemberCount = rgm.getRgroupMemberCount(i);
					for (int j = 0; j < rgroupMemberCount; j++) {
						final Molecule rdef = rgm.getRgroupMember(i, j);
						ac += setMolRno(rgNums, rdef, ac, id);
					}
				}
			}
			return rgNums;
		}

		/**
		 * Writes rgNo into m.getAtomCount() slots starting at startIdx and returns that count so
		 * the caller can advance its offset; the array must have room for the root plus all
		 * members.
		 */
		private int setMolRno(int[] rgNums, Molecule m, final int startIdx,
				final int rgNo) {
			final int ac = m.getAtomCount();
			for (int j = 0; j < ac; j++) {
				rgNums[startIdx + j] = rgNo;
			}
			return ac;
		}

		/**
		 * Only non-polymer repeating unit Sgroups count. Example: an atom inside Sgroups with
		 * subscript n and connectivity ht, and with subscript m and connectivity hh, gives the
		 * sorted parts mhh and nht, so its string is mhhnht2.
		 */
		private String[] getSgroupProperties(Molecule m, int aCount) {
			String[] ret = new String[aCount];

			// collect all sg-s to an array
			ArrayList<Sgroup> sgl = new ArrayList<Sgroup>();
			for (int i = 0; i < m.getSgroupCount(); i++) {
				Sgroup sg = m.getSgroup(i);
				if (sg instanceof RepeatingUnitSgroup
						&& !PolymerUtil.isPolymerSgroup(sg)) {
					sgl.add(m.getSgroup(i));
				}
			}
			Sgroup[] sg = new Sgroup[sgl.size()];
			sgl.toArray(sg);

			for (int j = 0; j < aCount; j++) {
				MolAtom ma = m.getAtom(j);
				ArrayList<String> al = new ArrayList<String>();
				for (int i = 0; i < sg.length; i++) {
					if (sg[i].hasAtom(ma)) {
						al.add(sg[i].getSubscript() + sg[i].getConnectivity());
					}
				}
				// if the atom is not contained within any sgroup
				// the empty string is used as id
				ret[j] = "";
				if (al.size() > 0) {
					// Sorting makes the string independent of the order of the Sgroups in the
					// molecule.
					Collections.sort(al);
					for (int i = 0; i < al.size(); i++) {
						ret[j] += al.get(i);
					}
					ret[j] += al.size();
				}
			}
			return ret;
		}
	}

	/**
	 * Input target after homology deconversion, multiposition conversion and Sgroup ungrouping;
	 * the comparator reads Rgroup numbers and attachment orders from it.
	 */
	private Molecule targetMarkushDiagram = null;

	/**
	 * Clone of the target taken before multiposition conversion, or the same object as
	 * targetMarkushDiagram when nothing was converted; it is the source of the Sgroup properties.
	 */
	private Molecule targetMarkushDiagramNonConv = null;

	/**
	 * Graph union of the target; a copy of it is what the inherited search matches, and its size
	 * feeds isLargeSearch.
	 */
	private MoleculeGraph targetOrigUnion;

	/**
	 * Query counterparts of the three target fields above.
	 */
	private Molecule queryMarkushDiagram = null;

	private Molecule queryMarkushDiagramNonConv = null;

	private MoleculeGraph queryOrigUnion;

	Logger logger = Logger.getLogger(MarkushPerfectSearch.class.getName());

	/**
	 * Alias given to converted multiposition centers that stay in the molecule.
	 */
	final String MULTIPOS_PSEUDO = "multipos_multicenter";

	/**
	 * The comparator's setTarget reads the diagram fields, so they are filled before
	 * super.setTarget; deconversion and conversion must come before ungrouping and building the
	 * union.
	 */
	public void setTarget(Molecule mol) {

		if (mol != null) {
			HomologyConversionUtil.deconvertHomologies(mol, true);
		}

		targetMarkushDiagram = mol;
		convertMultipositionBonds(false);

		if (mol != null) {
			targetMarkushDiagram.ungroupSgroups(0);
			targetOrigUnion = mol.getGraphUnion();

			// The superclass gets a new Molecule copied from the union, not the union itself.
			super.setTarget(makeMolecule(targetOrigUnion));
		} else {
			super.setTarget(null);
		}
	}

	private Molecule makeMolecule(MoleculeGraph oldUnion) {
		Molecule newUnion = new Molecule();
		oldUnion.clonecopy(newUnion);
		return newUnion;
	}

	public void setTarget(Molecule mol, int[] exclude) {
		setTarget(mol);
	}

	/**
	 * Same pipeline as setTarget, but with no null branch around the diagram steps.
	 */
	public void setQuery(Molecule mol) {

		if (mol != null) {
			HomologyConversionUtil.deconvertHomologies(mol, true);
		}

		queryMarkushDiagram = mol;
		convertMultipositionBonds(true);
		// ungrouped query cannot contain sgroup atoms
		queryMarkushDiagram.ungroupSgroups(0);
		queryOrigUnion = mol.getGraphUnion();

		super.setQuery(makeMolecule(queryOrigUnion));
	}

	@Override
	protected void selectInitMode() {
		final int im = 0;
		setInitMode(im);
		// set the init mode of the subgraph without touching its target
		InitializationIndicator save_ti = sub.targetInit;
		sub.targetInit = null;
		sub.setInitMode(im);
		sub.targetInit = save_ti;
	}

	@Override
	protected void selectStereoModel() {
		MolSearchOptions mso = getSearchOptions();
		// Stereo model 3 is replaced by 0 in the options object from getSearchOptions; other
		// models are kept.
		if (mso.getStereoModel() == 3) {
			mso.setStereoModel(0);
		}
	}

	protected void createMolComparators() {
		super.createMolComparators();
		addComparator(new MarkushPerfectComparator());
	}

	protected void initSearch() throws SearchException {
		// Set before the inherited initialization so query order is kept in every search of this
		// kind.
		searchOptions.setKeepQueryOrder(true);
		super.initSearch();
	}

	private void convertMultipositionBonds(boolean processQuery) {

		// The clone is taken before any conversion; a null target clears its copy and skips
		// conversion.
		if (processQuery) {
			queryMarkushDiagramNonConv = queryMarkushDiagram.cloneMolecule();
		} else if (targetMarkushDiagram == null) {
			targetMarkushDiagramNonConv = null;
			return;
		} else {
			targetMarkushDiagramNonConv = targetMarkushDiagram.cloneMolecule();
		}

		Molecule molToProc = processQuery ? queryMarkushDiagram
				: targetMarkushDiagram;

		boolean hasChanged = false;

		// For Rgroup molecules the root and every member are converted separately.
		if (molToProc instanceof RgMolecule) {
			RgMolecule rgMol = (RgMolecule) molToProc;
			hasChanged |= convertMultiposInMol(rgMol.getRoot());

			for (int r = 0; r < rgMol.getRgroupCount(); r++)
				for (int rM = 0; rM < rgMol.getRgroupMemberCount(r); rM++)
					hasChanged |= convertMultiposInMol(rgMol.getRgroupMember(r,
							rM));
		} else {
			hasChanged |= convertMultiposInMol(molToProc);
		}

		// If no center was converted, the clone is dropped and the copy field refers to the
		// diagram itself.
		if (!hasChanged)
			if (processQuery)
				queryMarkushDiagramNonConv = queryMarkushDiagram;
			else
				targetMarkushDiagramNonConv = targetMarkushDiagram;
	}

	/**
	 * Returns true if any atom with atomic number 137 was found and converted.
	 */
	private boolean convertMultiposInMol(Molecule molToProc) {
		boolean hasMultipos = false;

		for (int i = 0; i < molToProc.getAtomCount(); i++) {
			MolAtom multiCenterA = molToProc.getAtom(i);
			if (multiCenterA.getAtno() == 137) {

				int bondType = MolBond.SINGLE;
				hasMultipos = true;

				multiCenterA.setAtno(136);
				multiCenterA.setAliasstr(MULTIPOS_PSEUDO);

				boolean isCoord = false;

				// New bonds start from the center itself as single bonds unless the center has a
				// coordinate bond; then they start from that bond's other atom as coordinate
				// bonds, and the last such bond wins if there are several.
				MolAtom bondOtherEnd = multiCenterA;

				for (int b = 0; b < multiCenterA.getBondCount(); b++) {
					if (multiCenterA.getBond(b).getType() == MolBond.COORDINATE) {
						isCoord = true;
						bondOtherEnd = multiCenterA.getBond(b).getOtherAtom(
								multiCenterA);
						bondType = MolBond.COORDINATE;
					}
				}

				MulticenterSgroup msg = molToProc
						.findContainingMulticenterSgroup(multiCenterA);

				// One bond is added to each atom of the multicenter Sgroup that contains the
				// center.
				for (int msgI = 0; msgI < msg.getAtomCount(); msgI++) {
					MolAtom msgA = msg.getAtom(msgI);
					MolBond bond = new MolBond(bondOtherEnd, msgA, bondType);
					molToProc.add(bond);
				}

				// Only in the coordinate case is the center atom redundant and removed. Removing
				// it shifts later indices, so the index is stepped back to check the atom now at i.
				if (isCoord) {
					molToProc.removeAtom(multiCenterA);
					i--;
				}
			}
		}
		return hasMultipos;
	}

	/**
	 * @return the first hit
	 */
	@Override
	protected SearchHit findFirst0() throws SearchException {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Markush duplicate search started.");
		}

		// Large Rgroup diagrams are matched piece by piece instead of as one union.
		if (isLargeSearch())
			return findLargeHit();

		return super.findFirst0();

	}

	/**
	 * Root and members are searched in turn on one searcher object, with members paired by Rgroup
	 * and member index, so the counts must agree first. The first failing pair returns null; on
	 * success only the root hit is returned.
	 */
	private SearchHit findLargeHit() throws SearchException {

		AromatizedSearch largeSearcher = initLargeSearcher();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Large search started.");
		}

		RgMolecule qRgMol = null;
		RgMolecule tRgMol = null;

		if (queryMarkushDiagram instanceof RgMolecule
				&& targetMarkushDiagram instanceof RgMolecule) {
			qRgMol = (RgMolecule) queryMarkushDiagram;
			tRgMol = (RgMolecule) targetMarkushDiagram;
		} else {
			// Not reached from findFirst0, since isLargeSearch already requires both diagrams to
			// be RgMolecule.
			throw new IllegalArgumentException(
					"Search can not handle non Rgroup molecules above size: 1000");
		}

		if (!haveSameNumberOfRgroups(qRgMol, tRgMol)) {
			return null;
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Checking root hit.");
		}

		largeSearcher.setQuery(qRgMol.getRoot());
		largeSearcher.setTarget(tRgMol.getRoot());
		SearchHit rootHit = largeSearcher.findFirstHit();
		if (rootHit == null) {
			return null;
		} else {

			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Root has been hit.");
			}

			int rgNum = qRgMol.getRgroupCount();

			for (int i = 0; i < rgNum; i++) {
				int rgMemNum = qRgMol.getRgroupMemberCount(i);
				for (int j = 0; j < rgMemNum; j++) {

					largeSearcher.setQuery(qRgMol.getRgroupMember(i, j));
					largeSearcher.setTarget(tRgMol.getRgroupMember(i, j));

					SearchHit memberHit = largeSearcher.findFirstHit();

					if (memberHit == null) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("rgInd: " + i + " memberInd: " + j
									+ " is not matching.");
							if (logger.isLoggable(Level.FINEST)) {
								logger.finest("Query\n: "
										+ qRgMol.getRgroupMember(i, j).toFormat(
												"mrv"));
								logger.finest("Target\n: "
										+ tRgMol.getRgroupMember(i, j).toFormat(
												"mrv"));
							}
						}
						return null;
					} else {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("rgInd: " + i + " memberInd: " + j
									+ " is matching.");
						}
					}
				}
			}

			return rootHit;
		}

	}

	/**
	 * Compares the Rgroup counts, then for each index the member count and the Rgroup id.
	 */
	private boolean haveSameNumberOfRgroups(RgMolecule qRgMol, RgMolecule tRgMol) {
		if (qRgMol.getRgroupCount() != tRgMol.getRgroupCount())
			return false;

		for (int n = qRgMol.getRgroupCount(), i = 0; i < n; i++) {
			if (qRgMol.getRgroupMemberCount(i) != tRgMol.getRgroupMemberCount(i)
					|| qRgMol.getRgroupId(i) != tRgMol.getRgroupId(i))
				return false;
		}

		return true;
	}

	private AromatizedSearch initLargeSearcher() {
		AromatizedSearch ms = new AromatizedSearch();
		ms.setSearchOptions(getSearchOptions());
		// setSearchOptions copied the options, so Markush handling is turned off for the large
		// searcher only; this search's own options are left as they are.
		ms.getSearchOptions().setMarkushEnabled(false);
		return ms;
	}

	/**
	 * True only when both diagrams are RgMolecule with at least one Rgroup and at least one graph
	 * union reports isLargeMolecule.
	 */
	private boolean isLargeSearch() {
		return (targetMarkushDiagram instanceof RgMolecule
				&& queryMarkushDiagram instanceof RgMolecule
				&& ((RgMolecule) targetMarkushDiagram).getRgroupCount() != 0
				&& ((RgMolecule) queryMarkushDiagram).getRgroupCount() != 0
				&& (targetOrigUnion.isLargeMolecule() || queryOrigUnion
						.isLargeMolecule()));
	}

	/**
	 * An empty array leaves no molecule matchers to run for this search.
	 */
	@Override
	protected void createMoleculeMatchers(){
		moleculeMatchers=new MoleculeMatcher[0];
	}
}
