package beldetia.sss.search;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.enumeration.ExpansionUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.ratom.LigandHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p/> The class implements R-Group candidate search also called Ligand
 * identification. The steps of Ligand identification are: <ul><li> The query
 * molecule (actually a Markush R-group structure) is decomposed to a scaffold
 * and independent, non-overlapping ligands. <li> Each ligand of the query are
 * matched (graph monomorphism) separately to the target and in the result the
 * actual ligands are identified within the target molecule. </ul>
 * <p/>
 * The R-Group identification can also align the query R-groups to the
 * selected part of the target (see {@link #setAlign(boolean)}).
 *
 * <p>Example of a simple Ligand identification:</p>
 *<pre>{@code
import beldetia.formats.*;
import beldetia.sss.search.*;
import beldetia.struc.*;

public class R_groupTest {
    public static void main(String[] args) {
        MolImporter mi;
        Molecule query, target;
        RGroupDecomposition rgp;
        try {
            mi = new MolImporter(args[0]);
            query = mi.read();
            mi = new MolImporter(args[1]);
            target = mi.read();
            rgp = new RGroupDecomposition();
            rgp.setQuery(query);
            rgp.setTarget(target);
            rgp.findDecomposition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
 * }</pre>
 *
 *
 * <p>Example of a Ligand identification that uses the alignment of R-groups
 * to the target:</p>
 * <pre>{@code
import beldetia.formats.*;
import beldetia.sss.search.*;
import beldetia.struc.*;

public class R_groupTest {
    public static void main(String[] args) {
        MolImporter mi;
        Molecule query, target;
        RGroupDecomposition rgp;
        try {
            mi = new MolImporter(args[0]);
            query = mi.read();
            mi = new MolImporter(args[1]);
            target = mi.read();
            rgp = new RGroupDecomposition();
            rgp.setAlign(true);
            rgp.setQuery(query);
            rgp.setTarget(target);
            rgp.findDecomposition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
 * }</pre>
 *
 */
public class RGroupDecomposition extends StandardizedMolSearch implements Licensable {
	private String licenseEnvironment = "";

	public static final int    COL_MOLECULE               = 1;
	public static final int    COL_SCAFFOLD               = 2;

	public static final int    HEADER_NONE                = 0;
	public static final int    HEADER_RGROUP              = 1;
	public static final int    HEADER_MAP                 = 2;
	public final static String SEPARATOR                  = ";";
	public static final int    ATTACHMENT_NONE            = 0;
	public static final int    ATTACHMENT_POINT           = 1;
	public static final int    ATTACHMENT_MAP             = 2;
	public static final int    ATTACHMENT_LABEL           = 3;
	public static final int    ATTACHMENT_RLABEL          = 5;
	public static final int    ATTACHMENT_ATOM            = 4;

	private int[]              ratomToColumn              = null;
	private int[]              columnToRID                = null;

	private boolean            markushQuery               = false;
	private LigandHandler      ligandHandler              = new LigandHandler();

	private Molecule           origQuery                  = null;
	/**
	 * Sets up the default attachment type, which is attachment point.
	 */
	public RGroupDecomposition() {
		setAttachmentType(ATTACHMENT_POINT);
	}
	/**
	 * Sets the attachment type for any links, or bonds to any attaching atoms
	 * in the target molecule.
	 * 
	 * @param attType the new attachment type.
	 */
	public void setAttachmentType(int attType) {
		ligandHandler.setAttachmentType(attType);
	}

	/**
	 * Kept for backward compatibility
	 */
	@Deprecated
	public void setSameRGroupSameStructure(boolean sameRGroupSameStructure) {
		getSearchOptions().setRLigandEqualityCheck(sameRGroupSameStructure);
	}
	
	/**
	 * @deprecated
	 * @param query
	 */
	@Deprecated
	public static void addHydrogens(Molecule query) {
		query.valenceCheck();
       	query.hydrogenize(true);
	}

	public static void addRGroups(Molecule query) {
		addRGroups(query, 0);
	}

	/**
	 * <p>Converts the query molecule into an R-group
	 * molecule. It is necessary to call this method
	 * before setting the query to <I>R-group search type</I>
	 * because the <I>R-group search type</I>
	 * do not take in consideration the number of implicit H-s.</p>
	 * 
	 * <p> Given the input query of "c1ccccc1", this method will return
	 * the molecule "c1:R1:c:R2:c:R3:c:R4:c:R5:c1:R6". It can be
	 * said that the input structure was "R-grouped"
	
	 * @param query The molecule to be processed.
	 * @param bondType the type of the new bond leading to a Markush atom.
	 */
	public static void addRGroups(Molecule query, int bondType) {
		query.valenceCheck();
		// Implicit H counts are taken from a skeleton with query features reduced to plain atoms
		// and bonds, so query atoms and bonds still get a meaningful valence.
		Molecule skeleton = query.isQuery() ? generateSkeleton(query) : query;
       	
		int rgindex = 0;

		// 134: R-group atom
		for (int i = query.getAtomCount() - 1; i >= 0; i--) {
	       MolAtom atom = query.getAtom(i);
	       if (atom.getAtno() == 134) {
	    	   rgindex = Math.max(atom.getRgroup(), rgindex); 
	       }
		}
		
		// original atoms, kept fixed during the 2D partial clean
		List<MolAtom> atoms = null;
		int dim = query.getDim();
		if (dim == 2) {
	    	atoms = new ArrayList<MolAtom>();
	    	Collections.addAll(atoms, query.getAtomArray());
		}
		
		// The skeleton is a clone, so index i names the same atom in both molecules; the new
		// R-atom is bonded to the query atom, not the clone.
		for (int i = query.getAtomCount() - 1; i >= 0; i--) {
	       MolAtom satom = skeleton.getAtom(i);
	       MolAtom atom = query.getAtom(i);
	       // Example: a CH3 atom with one bond and single bonds gives min(3/1, 4-1) = 3 new
	       // R-atoms.
	       for (int j = getImplHReplacementCount(satom, bondType) - 1; j >= 0; j--) {
	          MolAtom rgatom = new MolAtom(134);
	          rgindex++;
	          rgatom.setRgroup(rgindex);
	          MolBond rgbond = new MolBond(rgatom, atom);
	          rgbond.setType(bondType);
	          query.add(rgatom);
	          query.add(rgbond);
	       }
		}
		if (dim == 2) {
			IntVector indexes = new IntVector(atoms.size());
			for (MolAtom atom : atoms) {
				indexes.add(query.indexOf(atom));
			}
			int[] fixed = indexes.toArray();
			Cleaner.partialClean(query, dim, fixed, null);
		} else if (dim != 0) {
			Cleaner.clean(query, dim, null);
		}
	}
	
	private static Molecule generateSkeleton(Molecule query) {
		Molecule skeleton = query.cloneMolecule();
		for (int i = skeleton.getAtomCount() - 1; i >= 0; i--) {
	       MolAtom atom = skeleton.getAtom(i);
	       atom.clearQProps();
	       int atno = atom.getAtno();
	       // Atom 131 becomes carbon so that an implicit H count can be computed.
	       if (atno == 131) { 
		       atom.setAtno(6);
	       } else if (atno == 128) {
	    	   // atom list: replaced by a representative element
	    	   atom.setAtno(getRepresentativeAtno(atom.getList()));
	       }
		}
		for (int i = skeleton.getBondCount() - 1; i >= 0; i--) {
	       MolBond bond = skeleton.getBond(i); 
	       if (bond instanceof QueryBond) {
	           ((QueryBond) bond).setQuerystr(null);
	       }
	       int type = bond.getType();
			int leastType = getLeastBondType(type);
			if (leastType != type) {
				bond.setType(leastType);
			}
		}
		skeleton.valenceCheck();
		return skeleton;
	}

	private static int getRepresentativeAtno(int[] atnos) {
		// With an empty or missing list the atom keeps atno 128.
		if (atnos == null || atnos.length == 0) {
			return 128;
		}
		int repr = atnos[0];
		int m = Integer.MIN_VALUE;
		// Halogens are skipped; among the rest the highest maximum oxidation state wins, the first
		// one on a tie. If every element is a halogen, the first list element is kept.
		for (int atno : atnos) {
			if (!isHalogen(atno)) {
				int state = getOxState(atno);
				if (m < state) {
					m = state;
					repr = atno;
				}
			}
		}
		return repr;
	}
	
	private static int getOxState(int atno) {
		// An element with no oxidation states returns Integer.MIN_VALUE, so it never beats any
		// other element.
		int m = Integer.MIN_VALUE;
		for (int k = MolAtom.numoxstatesOf(atno) - 1; k >= 0; k--) {
			int oxstate = MolAtom.oxstateOf(atno, k);
			m = Math.max(oxstate, m);
		}
		return m;
	}
	
	// F, Cl, Br, I, At
	private static boolean isHalogen(int atno) {
		return atno == 9 
				|| atno == 17
				|| atno == 35
				|| atno == 53
				|| atno == 85;
	}
	
   private static int getImplHReplacementCount(MolAtom atom, int bondType) {
      // A double bond uses two implicit H, so 2 H with a double bond gives one R-atom; the count
      // is capped so the atom ends with at most four bonds, and never goes negative.
      int count = Math.min(getImplicitHcount(atom) / getMultiplicity(bondType), 4 - atom.getBondCount());
      return count >= 0 ? count : 0;
   }
   /**
    * Workaround: a nitrogen with two aromatic bonds is counted
    * as having one implicit H.
    */
   private static int getImplicitHcount(MolAtom atom) {
      if (atom.getAtno() == 7
            && atom.getBondCount() == 2
            && atom.getBond(0).getType() == MolBond.AROMATIC
            && atom.getBond(1).getType() == MolBond.AROMATIC) {
         return 1;
      }
      return atom.getImplicitHcount();
   }

	private static int getMultiplicity(int bondType) {
		switch (bondType) {
			case MolBond.DOUBLE:
				return 2;
			case MolBond.TRIPLE:
				return 3;
			default:
				return 1;
		}
	}
	/**
	 * <p> Transforms the <I>SINGLE_OR_DOUBLE</I> , <I>SINGLE_OR_AROMATIC</I>, <I>DOUBLE_OR_AROMATIC</I>, and
	 * <I>ANY</I> bonds to single or aromatic, depending on the input argument.</p> 
	 * @param bondType
	 * @return The transformed bond type.
	 */
	private static int getLeastBondType(int bondType) {
		switch (bondType) {
			case MolBond.ANY:
			case MolBond.SINGLE_OR_DOUBLE:
			case MolBond.SINGLE_OR_AROMATIC:
				return MolBond.SINGLE;
			case MolBond.DOUBLE_OR_AROMATIC:
				return MolBond.AROMATIC;
			default:
				return bondType;
		}
	}
	
	public void setAlign(boolean align) {
		ligandHandler.setAlign(align);
	}

	/**
	 * Returns true, if the specified query molecule is a Markush molecule.
	 * @return true, if markush
	 */
	public boolean isMarkushQuery() {
		return markushQuery;
	}

	/**
	 * @deprecated
	 * @param mol 
	 * @param undefinedRAtom @see SearchOptions#setUndefinedRAtom
	 */
	@Deprecated
	public void setQuery(Molecule mol, int undefinedRAtom) {
		getSearchOptions().setUndefinedRAtom(undefinedRAtom);
		setQuery(mol);
	}

	/**
	 * Sets the specified query molecule as a Markush structure. The solver
	 * converts the query into a non-optimized R-Group molecule which still
	 * describes a Markush molecule.
	 */
	@Override
	public void setQuery(Molecule mol) {
		ratomToColumn = null;
		columnToRID = null;
		origQuery = null;
		
		SearchOptions options = getSearchOptions();
		boolean hasUndefinedRAtom = SearchUtil.hasUndefinedRAtom(mol);
		
		// An explicit user setting wins; otherwise the mode follows whether the query already
		// contains undefined R-atoms.
		if (!options.isUndefinedRAtomUserDefined() ) {
			int undefinedRAtom = hasUndefinedRAtom 
				? 3
				: 4;
            options.setUndefinedRAtom(undefinedRAtom, false);
        }
		// The caller's molecule is never changed: a clone gets the R-atoms and the original is
		// kept for getQuery().
		if (!hasUndefinedRAtom) {
			origQuery = mol;
			mol = mol.cloneMolecule();
			addRGroups(mol);	
		}
		// The parent searcher and the ligand handler both have to see the same R-grouped query.
		super.setQuery(mol);
		ligandHandler.setQuery(mol);
		
		markushQuery = ExpansionUtil.isMarkushMoleculeExceptHomologyAndRgroup(mol);
	}

	@Override
	public void setTarget(Molecule mol) {
		super.setTarget(mol);
		ligandHandler.setTarget(mol);
	}
	/**
	 * Returns the original (unmodified) query molecule declared by the
	 * user.
	 * 
	 * @return query the original (unmodified) query
	 */
	@Override
	public Molecule getQuery() {
		return origQuery == null ? super.getQuery() : origQuery;
	}
	/**
	 * Returns the modified query molecule by
	 * {@link beldetia.sss.search.RGroupDecomposition#setQuery(beldetia.struc.Molecule) }. 
	 * @return query 
	 */
	public Molecule getRGroupedQuery() {
		return super.getQuery();
	}
	/**
	 * Search for the first R-group decomposition. 
	 * @return newly created Decomposition result.
	 * @throws SearchException 
	 * @see beldetia.sss.search.RGroupDecomposition#findDecomposition()
	 */
	public Decomposition findFirstDecomposition() throws SearchException {
		return findDecomposition(true);
	}

	/**
	 * Search for the next R-group decomposition. 
	 * @return newly created Decomposition result.
	 * @throws SearchException 
	 * @see beldetia.sss.search.RGroupDecomposition#findDecomposition()
	 */
	public Decomposition findNextDecomposition() throws SearchException {
		return findDecomposition(false);
	}


	/**
	 * Search for the first R-group decomposition. 
	 * @return newly created Decomposition result.
	 * @throws SearchException 
	 * @see beldetia.sss.search.RGroupDecomposition#findDecomposition(boolean)
	 */
	public Decomposition findDecomposition() throws SearchException {
		return findDecomposition(true);
	}

	/**
	 * This method finds R-group decompositions of the target molecule.
	 * @param start boolean variable indicating whether this is the beginning of the search from the beginning, 
	 * or continuing.
	 * @return newly created Decomposition result.
	 * @throws SearchException 
	 * @see beldetia.sss.search.Decomposition
	 */
	public Decomposition findDecomposition(boolean start) throws SearchException {
		return getDecomposition(start ? findFirstGroup() : findNextGroup());
	}

	private Decomposition getDecomposition(int[][] groupHit) {
		// The license is checked before the null test, so a search with no hit still fails when
		// unlicensed.
		checkLicense();
		
		if (groupHit == null) {
			return null;
		}
		boolean fullSearch = getSearchOptions().getSearchType() == 4;
		
		// For a Markush query each hit may come from a different expanded query, so the column map
		// is reset and rebuilt from the matching query.
		if (markushQuery) {
			ratomToColumn = null;
			ligandHandler.setQuery(getMatchingQuery());
		}

		ligandHandler.convertToLigands(groupHit, fullSearch);
		return new Decomposition(
			ligandHandler.getQuery(), 
			ligandHandler.getTarget(), 
			groupHit, 
			ligandHandler.getQueryToRLigand(),
			ligandHandler.getScaffold());
	}

	/**
	 * <p>Searches all ligands in the target according to the Markush query
	 * specified through the
	 * {@link #setQuery}
	 * method.</p>
	 * @param headType the header type. Possible values are:
	 * <li>HEADER_NONE: no header information</li>
	 * <li>HEADER_RGROUP: header information using the R<SUB>id</SUB></li>
	 * <li>HEADER_MAP: header information using the [#<SUB>id</SUB>] notation.</li>
	 * </p>
	 * @param addCols columns to add. The possible values are:
	 * <li>COL_MOLECULE: the target molecule itself</li>
	 * <li>COL_SCAFFOLD: the scaffold of the target molecule.</li>
	 * <p>The sum of each column to add can be also specified.</p>
	 * 
	 * @return the table in the form of a two-dimensional array of molecules
	 */
	public Molecule[][] findLigandTable(int headType, int addCols) throws SearchException {
		return findLigandTable(headType, addCols, null);
	}
	/**
	 * <p>Same as {@link #findLigandTable(int, int)}, coloring by the given
	 * property tag if it is not null.</p>
	 */
	public Molecule[][] findLigandTable(int headType, int addCols, String colorTag) throws SearchException {
		ArrayList<Molecule[]> tableList = new ArrayList<Molecule[]>();
		ArrayList<Decomposition> decompositionList = new ArrayList<Decomposition>();

		if(headType != HEADER_NONE) {
			tableList.add(getLigandTableHeader(headType, addCols, colorTag));
		}
		Decomposition decomposition = findFirstDecomposition();
		
		// At most 100 distinct decompositions are collected; repeated hits are skipped but still
		// use up a search step.
		while (decomposition != null && decompositionList.size() < 100) {
			boolean duplicate = false;
			for (Decomposition d : decompositionList) {
				if (decomposition.equals(d)) {
					duplicate = true;
					break;
				}
			}
			if (!duplicate) {
				decompositionList.add(decomposition);
				tableList.add(getLigandTableRow(decomposition, addCols, colorTag));
			}
			decomposition = findNextDecomposition();
		}
		Molecule[][] table = new Molecule[tableList.size()][];
		tableList.toArray(table);

		return table;
	}

	/**
	 * Searches for the first decomposition of the target according to the 
	 * Markush query specified through 
	 * {@link #setQuery}
	 * method.
	 * @param addCols columns to add.
	 * @return the row in the form of a one-dimensional array of molecules.
	 */
	public Molecule[] findLigandTableRow(int addCols) throws SearchException {
		return findLigandTableRow(addCols, null);
	}
	/**
	 * Same as {@link #findLigandTableRow(int)}, coloring by the given
	 * property tag if it is not null.
	 */
	public Molecule[] findLigandTableRow(int addCols, String tag) throws SearchException {
		Decomposition d = findFirstDecomposition();
		if (d == null) {
			return null;
		}
		return getLigandTableRow(d, addCols, tag);
	}

	/**
	 * <p>Constructs the header row of the table.</p>
	 * @param headType the header type. Possible values are:
	 * <li>HEADER_NONE: no header information</li>
	 * <li>HEADER_RGROUP: header information using the R<SUB>i</SUB></p></li>
	 * <li>HEADER_MAP: header information using the [#<SUB>i</SUB>] notation.</p>
	 *</li>
	 * @param addCols columns to add. The possible values are:
	 * <li>COL_MOLECULE: the target molecule itself</li>
	 * <li>COL_SCAFFOLD: the scaffold of the target molecule.</li>
	 * <p>The sum of each column to add can be also specified.</p>
	 * @return the row in the form of a one-dimensional array of molecules
	 */
	public Molecule[] getLigandTableHeader(int headType, int addCols) {
		return getLigandTableHeader(headType, addCols, null);
	}
	/**
	 * <p>Same as {@link #getLigandTableHeader(int, int)}, coloring by the
	 * given property tag if it is not null.</p>
	 */
	public Molecule[] getLigandTableHeader(int headType, int addCols, String item) {
		// The header is filled by column, so it matches the rows produced for the same query.
		setColumnMaps();
		int n = 0;
		Molecule mol = ligandHandler.getQuery();
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			if (mol.getAtom(i).getAtno() == 134) {
				n++;
			}
		}
		if ((addCols & COL_MOLECULE) != 0) {
			n++;
		}
		if ((addCols & COL_SCAFFOLD) != 0) {
			n++;
		}
		Molecule[] header = new Molecule[n];

		Molecule query = null;
		// The query is cloned when either extra column is requested, so colouring never touches
		// the handler's query.
		if (addCols != 0) {
			query = mol.cloneMolecule();
		}
		
		Molecule scaffold = null;
		if ((addCols & COL_SCAFFOLD) != 0) {
			scaffold = mol.cloneMolecule();
			for (int i = scaffold.getAtomCount() - 1; i >= 0; i--) {
				MolAtom atom = scaffold.getAtom(i);
				if (atom.getAtno() == 134) {
					scaffold.removeAtom(atom);
				}
			}
			if (item != null) {
				Decomposition.color(scaffold, item);
			} else {
				Decomposition.color(scaffold);
			}
		}
		if ((addCols & COL_MOLECULE) != 0) {
			if (item != null) {
				Decomposition.color(query, item);
			} else {
				Decomposition.color(query);
			}
			if (headType == HEADER_MAP) {
				for (int i = query.getAtomCount() - 1; i >= 0; i--) {
					MolAtom atom = query.getAtom(i);
					if (atom.getAtno() == 134) {
						// With the map header each R-atom becomes atom 131 carrying its R-group id
						// as the map number.
						atom.setAtomMap(atom.getRgroup());
						atom.setAtno(131);
					}
				}
			}

		}

		int k = 0;
		if ((addCols & COL_MOLECULE) != 0) {
			header[k++] = query;
		}

		if ((addCols & COL_SCAFFOLD) != 0) {
			header[k++] = scaffold;
		}

		int count = mol.getAtomCount();

		for (int i = 0; i < count; i++) {
			if (mol.getAtom(i).getAtno() == 134) {
				int rid = mol.getAtom(i).getRgroup();

				MolAtom rgatom = null;
				if (headType == HEADER_MAP) {
					rgatom = new MolAtom(131);
					rgatom.setAtomMap(rid);
				} else {
					rgatom = new MolAtom(134);
					rgatom.setRgroup(rid);
				}

				Molecule rgmol = new Molecule();

				rgmol.add(rgatom);
				if (item != null) {
					rgmol.setProperty(item, "" + rid);
				} else {
					// Without a tag the R-group id plus one is used as the set sequence for
					// colouring.
					rgatom.setSetSeq(rid + 1);
				}
				assert ratomToColumn[i] >= 0;
				// Extra columns come first, then R-group columns in the order fixed by
				// setColumnMaps.
				header[k + ratomToColumn[i]] = rgmol;
			}
		}

		return header;
	}
	
	
	
	private Molecule[] getLigandTableRow(Decomposition decomposition, int addCols, String item) {
		setColumnMaps();
		if (item  == null) {
			decomposition.color();
		} else {
			decomposition.color(item);
		}
		int k = 0;
		// The R-atom count must match the header width; both are taken from the R-grouped query.
		Molecule mol = getRGroupedQuery();
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			if (mol.getAtom(i).getAtno() == 134) {
				k++;
			}
		}
		int n = 0;
		if ((addCols & COL_MOLECULE) != 0) {
			n++;
		}
		if ((addCols & COL_SCAFFOLD) != 0) {
			n++;
		}
		Molecule[] row = new Molecule[k + n];

		k = 0;
		if ((addCols & COL_MOLECULE) != 0) {
			row[k++] = decomposition.getTarget();
		}
		if ((addCols & COL_SCAFFOLD) != 0) {
			row[k++] = decomposition.getScaffold();
		}
		Molecule[] ligands = decomposition.getLigands();

		// Ligand index i is an atom index of the query; only R-atom positions are non-null and
		// have a column.
		for (int i = 0; i < ligands.length; i++) {
			if (ligands[i] != null) {
				assert ratomToColumn[i] >= 0;
				row[k + ratomToColumn[i]] = ligands[i];
			}
		}

		return row;
	}

	private void setColumnMaps() throws IllegalArgumentException {
		// The map is built once and kept until setQuery or a Markush hit clears ratomToColumn.
		if (ratomToColumn != null) {
			return;
		}

		Molecule mol = ligandHandler.getQuery();
		int count = mol.getAtomCount();

		ratomToColumn = new int[count];
		
		Arrays.fill(ratomToColumn, -1);
		

		IntVector v = new IntVector(count);
		for (int i = 0; i < count; i++) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() == 134) {
				// encodes R-group id and atom index, so sorting orders
				// by R-group id first, then by atom index
				v.add(atom.getRgroup() * count + i);
			}
		}
		v.sort();

		// columnToRID survives Markush resets, so each later matching query must give the same
		// number and order of R-group ids as the first.
		if (columnToRID == null) {
			columnToRID = new int[v.size()];
		} else if (columnToRID.length != v.size()) {
			throw new IllegalArgumentException(
				"Original and matching queries have different R-group settings, R-group decomposition failed.");
		}
		
		for (int i = 0; i < columnToRID.length; i++) {
			int atomIndex = v.get(i) % count;
			int rid = mol.getAtom(atomIndex).getRgroup();
			ratomToColumn[atomIndex] = i;

			if (columnToRID[i] == 0) {
				columnToRID[i] = rid;
			} else if (columnToRID[i] != rid) {
				throw new IllegalArgumentException(
					"Original and matching queries have different R-group settings, R-group decomposition failed.");
			}
		}
	}

	@Override
	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Structure Search", licenseEnvironment);
	}
	
	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Structure Search", licenseEnvironment);
	}
	
	@Override
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}
}
