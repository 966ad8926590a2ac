/*
 * Collects stereo requirements from a selection molecule into a list of StereoCriteriaItem objects
 * and checks coordinates against them. The big constructor makes the list: one CIS or TRANS item
 * per ligand pair of each qualifying double or aromatic bond, and one EVEN or ODD item per atom
 * with parity 1 or 2. Bonds that are in a small ring, strained, over-ligated or next to non-single
 * bonds are filtered out, and warnings are printed for most of these. The checkStereo variants
 * test the items against plain coordinates or a coordinateQuery, and cloneWithProjection renumbers
 * them. The nested PhantomAtomList asks the items for phantom atom descriptors, then adds those
 * phantoms as hydrogens to a molecule and its coordinate array.
 */
package beldetia.marvin.modelling.struc;

import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;

public class StereoCriteriaList  {

	/**
	 * Holds StereoCriteriaItem objects in insertion order; both constructors assign it, and
	 * getSize still guards against null.
	 */
	private Vector items = null;

	/**
	 * Empty list with the given initial capacity; cloneWithProjection fills its items directly.
	 */
	public StereoCriteriaList(int icap) {
		items = new Vector(icap);
	}

	/**
	 * ctab, bat and bonds may be null and are then derived from mol; bonds is used as an
	 * [atom][atom] lookup of bond indices.
	 */
	public StereoCriteriaList(SelectionMolecule mol, CleanSettings cset, int[][] ctab,
                              int[][] bat, int[][] bonds) {
		VerbosePrinter verb = cset.getVerbosePrinter("Collect stereo",false);

        // collect criteria
		final int size = Math.max(10, mol.getAtomCount());
        // Capacity is at least 10 even for tiny molecules.
        items = new Vector(size);
		int mmode = mol.getDim();

		if (verb != null) {verb.print("mol.getDim()="+mmode);}

		// fill in missing fields
        if (ctab == null) {ctab = mol.getCtab();}
        // bat must be built before bonds, because constructBonds takes it as input.
        if (bat == null) {bat = myMolecule.constuctBat(mol);}
        if (bonds == null) {bonds = myMolecule.constructBonds(mol.getAtomCount(),bat);}

		VerbosePrinter verbol = null;
		if (verb != null) {verbol = verb.incDetail("Collect C/T");}


		boolean has_strained = false;
		IntVector hs_strained = null;
		boolean has_extra_lig = false;
		IntVector hs_extra_lig = null;
		boolean has_smallc_trans = false;
		IntVector hs_smallc_trans = null;
		boolean has_non_single = false;
	    IntVector hs_non_single = null; //bonds with non single conn
		boolean have_to_ignore = false;

		for (int bn = 0; bn < mol.getBondCount(); bn++) {
			MolBond b = mol.getBond(bn);
			// Only double and aromatic bonds can carry a CIS/TRANS criterion; every other bond is skipped
			// before its atoms are looked up.
			if (b.getType() != MolBond.DOUBLE && b.getType() != MolBond.AROMATIC) continue;
        	int bai1 = mol.indexOf(b.getAtom1());
        	int bai2 = mol.indexOf(b.getAtom2());

			// Both bond atoms must belong to the selection; otherwise indexOf gives a negative
			// index and construction aborts.
			if (bai1 < 0 || bai2 < 0) throw new UnsupportedOperationException();

			MolAtom atyp1 = b.getCTAtom1();
			MolAtom atyp4 = b.getCTAtom4();
			if (atyp1 == null || atyp4 == null) continue; //no CIS/TRANS reference atoms
			int ctai1 = mol.indexOf(atyp1);
			int ctai4 = mol.indexOf(atyp4);

			int mflags = 0;

			// In 2D the stored flag is masked to bits 64 and 128; in other dimensions calcStereo2
			// computes it. A value of 128 is read as CIS and 64 as TRANS, so 0 or 192 set neither
			// and the bond is skipped.
			if (mmode == 0) {//2D
				mflags = b.getFlags();
				mflags = mflags & 0xc0;
			} else {
				mflags = b.calcStereo2();
			}
			boolean nch_cis = mflags == 128;
			boolean nch_trans = mflags == 64;

			if (verbol != null)
				verbol.print("Bond #"+bn+" ("+bai1+"-"+bai2+") "+"ctA1="+ctai1+" ctA4="+ctai4+" CIS="+nch_cis+" TRANS="+nch_trans);
			if (nch_cis || nch_trans) {


				//digest
				if (myMolecule.isInSmallRing(bai1,bai2,bat,ctab, bonds)) {
					if (verbol != null) verbol.print("->Bond in small ring, skip");
				} else if (myMolecule.isStrainedCT(bai1,bai2,bat,ctab,bonds)) {
					has_strained = true;
					if (hs_strained == null) hs_strained = new IntVector();
					hs_strained.add(bai1);
					hs_strained.add(bai2);

					if (verbol != null) {verbol.print("->Bond in strained");}
					have_to_ignore = true;
					if (verbol != null) {verbol.print("-->Skip");}
				} else if (ctab[bai1].length > 3 || ctab[bai2].length > 3) {
					//has extra lig or implicit h
					has_extra_lig = true;
					if (hs_extra_lig == null) hs_extra_lig = new IntVector();
					hs_extra_lig.add(bai1);
					hs_extra_lig.add(bai2);
					if (verbol != null) {verbol.print("->Bond has extra ligands, skip");}
				} else {
					// Looks at every neighbour of both double-bond atoms except the bond partner;
					// any non-single bond to such a neighbour rejects the whole bond. The break
					// only leaves the neighbour loop of the current side.
					boolean non_single_found = false;
					for (int side = 0; side < 2; side++) {
						int probeatom = side == 0 ? bai1 : bai2;
						for (int i = 0; i < ctab[probeatom].length; i++) {
							int testatom = ctab[probeatom][i];
							if (testatom == bai1 ||  testatom == bai2) continue;
							MolBond ckb = mol.getBond(bonds[probeatom][testatom]);
							if (ckb.getType() != MolBond.SINGLE) {
								if (hs_non_single == null) hs_non_single = new IntVector();
								hs_non_single.add(bai1);
								hs_non_single.add(bai2);
								if (verbol != null) {verbol.print("->Bond has non single ligand, skip "); }
								non_single_found = true;
								break;
							}
						}
					}

					if (!non_single_found) {


						boolean trwarn = false;
						// Makes one criterion for each pair (l1 on bai1, l2 on bai2) of ligands
						// other than the bond partner, so an atom with two ligands on each side
						// yields up to four items.
						for (int li1 = 0; li1 < ctab[bai1].length; li1++) {
							int l1 = ctab[bai1][li1];
							for (int li2 = 0; li2 < ctab[bai2].length; li2++) {
								int l2 = ctab[bai2][li2];
								if (l1 == bai2 || l2 == bai1) continue; //ligand is the other double bond atom

								int rstat = 0;

								// This ring test covers the specific four-atom path
								// l1-bai1-bai2-l2, not just the bond.
								boolean ringcheck = myMolecule.isInSmallRing(l1,bai1,bai2,l2,bat, ctab, bonds);
								if (ringcheck && verbol != null) verbol.print("Visited criteria is in small ring");

								boolean set_cis = nch_cis;
								boolean set_trans = nch_trans;

								// The reference relation is given between ctai1 and ctai4. A pair
								// equal to the references in either order keeps it, and a pair
								// sharing exactly one reference flips it. For example, a CIS
								// reference and the pair (ctai1, other ligand of bai2) becomes
								// TRANS. A pair with neither reference keeps it.
								if ((l1 == ctai1 && l2 == ctai4) || (l1 == ctai4 && l2 == ctai1)) {
									//set as is
								} else if (l1 == ctai1 || l2 == ctai4) {
									set_cis = !set_cis; set_trans = !set_trans;
								} else {
									if (l1 == ctai4 || l2 == ctai1) {
										set_cis = !set_cis; set_trans = !set_trans;
									} else {
										//keep as is
									}
								}
								if (set_trans) {
									// trwarn limits the warning entry to one per bond, even when
									// several ligand pairs hit the same small ring.
									if (ringcheck && !trwarn) {
										has_smallc_trans = true;
										if (hs_smallc_trans == null) hs_smallc_trans = new IntVector();
										hs_smallc_trans.add(bai1);
										hs_smallc_trans.add(bai2);
										if (verbol != null) {verbol.print("WARNING! TRANS stereo required in a ring smaller than 8 atoms.");}
										trwarn = true;
									}
									// A TRANS pair inside a small ring adds nothing for that pair,
									// and it removes every CIS/TRANS item already recorded on this
									// bond in either atom order.
									if (ringcheck) {
										have_to_ignore = true;
										removeCT(bai1,bai2);
										if (verbol != null) {verbol.print("Explicit specified CT will be ignored.");}
									} else {
										addTRANS(l1,bai1,bai2,l2);
										if (verbol != null) {verbol.print("Add TRANS: "+l1+"-"+bai1+" "+bai2+"-"+l2);}
									}
								}
								if (set_cis) {
									addCIS(l1,bai1,bai2,l2);
									if (verbol != null) {verbol.print("Add CIS: "+l1+"-"+bai1+" "+bai2+"-"+l2);}
								}
							}
						}
					} //cannot handle non single conn

				}

			}
		}
		// The warning lists each flagged bond as an atom pair. The extra i++ inside each loop
		// reads two entries per step, so a list [3,4,7,8] prints "3-4,7-8". Text goes to the
		// verbose printer if there is one, otherwise to stderr.
		if (has_strained || has_extra_lig || has_smallc_trans) {
			StringBuffer sb = new StringBuffer(200);
			sb.append("WARNING! ");
			if (has_extra_lig) {
				sb.append("CIS/TRANS bond(s) has extra ligands (");
				for (int i = 0; i < hs_extra_lig.size(); i++) {
					if (i != 0) sb.append(',');
					sb.append(hs_extra_lig.get(i++));
					sb.append('-');
					sb.append(hs_extra_lig.get(i));
				}
				sb.append(") ");
			}
			if (has_strained) {
				sb.append("CIS/TRANS requirement(s) on strained bond(s) specified. (");
				for (int i = 0; i < hs_strained.size(); i++) {
					if (i != 0) sb.append(',');
					sb.append(hs_strained.get(i++));
					sb.append('-');
					sb.append(hs_strained.get(i));
				}
				sb.append(") ");
			}

			if (has_smallc_trans) {
				sb.append("TRANS required in ring(s) smaller than 8 atoms. (");
				for (int i = 0; i < hs_smallc_trans.size(); i++) {
					if (i != 0) sb.append(',');
					sb.append(hs_smallc_trans.get(i++));
					sb.append('-');
					sb.append(hs_smallc_trans.get(i));
				}
				sb.append(") ");
			}

			// have_to_ignore is set both by strained bonds and by small-ring TRANS requirements.
			if (have_to_ignore) {
				sb.append("These CT requirements will be ignored. ");
			}

			if (verb != null) verb.print(sb.toString());
			else System.err.println(sb.toString());

		}


		verbol = null;
		if (verb != null) {verbol = verb.incDetail("Collect parities");}

		//grab chirality
		for (int ai = 0; ai < mol.getAtomCount(); ai++) {
			// Only parity 1 (ODD) and 2 (EVEN) create items; any other value is logged when
			// non-zero and otherwise ignored.
			int parity = mol.getParity(ai);
			if (verbol != null && parity != 0)
				verbol.print("GetParity() on atom "+ai+" returns "+parity);

			if (parity == 2 || parity == 1) {
				if (verbol != null) verbol.print("  ==> chiral atom");
				// impl_h flags each ligand, in ctab order, that is a hydrogen with mass number 0.
				boolean[] impl_h = new boolean[ctab[ai].length];
				for (int li = 0; li < impl_h.length; li++) {
					if (mol.getAtom(ctab[ai][li]).getAtno() == 1 && mol.getAtom(ctab[ai][li]).getMassno() == 0)
					  	impl_h[li] = true;
				}
				if (parity == 2)
				  addEVEN(ai,ctab[ai],impl_h);
				if (parity == 1)
				  addODD(ai,ctab[ai],impl_h);
			}
		}


		// The printer is closed only after both the bond pass and the parity pass have logged.
		if (verb != null) {verb.close();}

	}

	public int getSize() {
		if (items == null) return 0;
		return items.size();
	}

	public boolean hasTrans() {
		if (getSize() == 0) return false;
		for (int i = 0; i < getSize(); i++) {
			if (get(i).type == StereoCriteriaItem.TRANS) return true;
		}
		return false;
	}

	public StereoCriteriaItem get(int n) {
		return (StereoCriteriaItem)items.get(n);
	}


	public void printout(debugPrintout printout, myMolecule creator) {
		if (printout == null) return;

		printout.incLevel("Stereo criteria list");
		for (int i = 0; i < getSize(); i++) {
			if (i != 0) printout.printHR();
			StereoCriteriaItem ite = get(i);
			ite.printout(printout);
			if (creator != null) {
				creator.placeApplet("Involved atoms",
						U.sel(U.removeByValue(ite.atoms,-1)));
			}
		}
		printout.decLevel();

	}



	/**
	 * Walks backwards so that removing an index does not shift entries still to be visited. An
	 * item matches when its central atoms (positions 1 and 2) equal a1 and a2 in either order.
	 */
	public void removeCT(int a1, int a2)
	{
		for (int ci = getSize()-1; ci >= 0; ci--) {
			StereoCriteriaItem ite = get(ci);
			if (ite.type == StereoCriteriaItem.TRANS || ite.type == StereoCriteriaItem.CIS) {
				boolean sm = false;
				if (ite.atoms[1] == a1 && ite.atoms[2] == a2) sm = true;
				else if (ite.atoms[1] == a2 && ite.atoms[2] == a1) {
					sm = true;
				}
				if (sm) items.remove(ci);
			}
		}
	}

	/**
	 * Removes only TRANS items whose four atoms equal a1..a4 exactly or in fully reversed order.
	 */
	public void removeTrans(int a1, int a2, int a3, int a4) {
		//iterate from end
		for (int ci = getSize()-1; ci >= 0; ci--) {
			StereoCriteriaItem ite = get(ci);
			if (ite.type == StereoCriteriaItem.TRANS) {
				boolean sm = false;
				if (ite.atoms[0] == a1 && ite.atoms[1] == a2 && ite.atoms[2] == a3 &&
				  ite.atoms[3] == a4) sm = true;
				else if (ite.atoms[3] == a1 && ite.atoms[2] == a2 && ite.atoms[1] == a3 &&
				  ite.atoms[0] == a4) sm = true;
				if (sm) items.remove(ci);
			}
		}
	}

	public StereoCriteriaItem addCIS(int a1, int a2, int a3, int a4) {
		StereoCriteriaItem ite = new StereoCriteriaItem(a1, a2, a3, a4, StereoCriteriaItem.CIS);
		items.add(ite);
		return ite;
	}

	public StereoCriteriaItem addTRANS(int a1, int a2, int a3, int a4) {
		StereoCriteriaItem ite = new StereoCriteriaItem(a1, a2,  a3, a4, StereoCriteriaItem.TRANS);
		items.add(ite);
		return ite;
	}

	/**
	 * The item stores the centre, its ligand row from ctab and the matching implicit-hydrogen
	 * flags.
	 */
	public StereoCriteriaItem addEVEN(int cent, int[] lis, boolean impl_h[]) {
		StereoCriteriaItem ite = new StereoCriteriaItem(cent, lis, impl_h, StereoCriteriaItem.EVEN);
		items.add(ite);
		return ite;
	}
	public StereoCriteriaItem addODD(int cent, int[] lis, boolean impl_h[]) {
		StereoCriteriaItem ite = new StereoCriteriaItem(cent, lis, impl_h, StereoCriteriaItem.ODD);
		items.add(ite);
		return ite;
	}


	/**
	 * The non-short-circuit & makes every item get checked and logged, even after one has failed.
	 */
	public boolean checkStereo(double[][] coords) {
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("Stereo check");

		}
		boolean ok = true;
		for (int i = 0; i < getSize(); i++) {
			StereoCriteriaItem ite = get(i);
			ok = ok & ite.check(coords, true, null);
			if (CleanArgs.doVerbose()) {
				CleanArgs.verbose("#"+i+" ok: "+ok, "Item: "+ite.toString());

			}

		}
		if (CleanArgs.doVerbose()) {
			CleanArgs.verbose("All OK: "+ok);

		}
		return ok;
	}

	//if theAtom >= 0, only criteria involving that atom will apply
	public boolean checkStereo(coordinateQuery ptg_orig, int theAtom, debugPrintout printout) {
		if (printout != null) {printout.printBC("Stereo check");}

		boolean ok = true;
		for (int i = 0; i < getSize(); i++) {
			StereoCriteriaItem ite = get(i);

			if (printout != null)
				{printout.printB("See criterion #"+i);}
			// An item is tested only when it involves theAtom (or theAtom is negative) and
			// canCheck accepts the query. Items that cannot be checked leave ok unchanged, so they
			// count as satisfied.
			if ((theAtom < 0 || ite.isInvolved(theAtom))
				  && ite.canCheck(ptg_orig,printout)) {
				boolean ok2;

				if (printout != null) printout.println(" Checking criterion #"+i);
				ok2 = ite.check(ptg_orig,printout);
				ok = ok & ok2;
			} else if (printout != null) printout.println("not involved or cannot check.");
		}
		return ok;
	}

	public boolean checkStereo(coordinateQuery ptg_orig, debugPrintout printout) {
		//check whole molecule
		final int theAtom = -1;
		// A negative atom index disables the involvement filter, so every checkable item is
		// tested.
		return checkStereo(ptg_orig, theAtom, printout);
	}

	public boolean isInvolved(int a) {
		for (int i = 0; i < getSize(); i++) {
			if (get(i).isInvolved(a)) return true;
		}
		return false;
	}


	/**
	 * Returns null, not an empty set, when the list has no parity items.
	 */
	public BitSet getParityCenters() {
		BitSet b = null;
		for (int i = 0; i < getSize(); i++) {
			if (get(i).isTypeParity()) {
				int ai = get(i).getCenterAtom();
				if (b == null) b = new BitSet();
				b.set(ai);
			}
		}
		return b;
	}

	public StereoCriteriaList.PhantomAtomList constructPhantomAtomList(int[] series)
	{
		 return new StereoCriteriaList.PhantomAtomList(this, series);
	}

	/**
	 * pm is the old-to-new atom permutation. Items for which cloneWithPermutation returns null are
	 * dropped, so the clone can be shorter than this list.
	 */
	public StereoCriteriaList cloneWithProjection(int pm[], int sm[], int[][] ctab,
                                                  debugPrintout printout) {

		if (printout != null) {printout.printBC("Clone criteria list with projection");}

		StereoCriteriaList retval;
		retval = new StereoCriteriaList(getSize());

		if (printout != null) {printout.println("Permutation table (orig)->(new)");}
		if (printout != null) {printout.printVector(pm);}

		//transform the list
		for (int i = 0; i < getSize(); i++) {
			StereoCriteriaItem ite = get(i).cloneWithPermutation(pm, sm, ctab, printout);
			if (ite != null) retval.items.add(ite);
		}

		return retval;
	}

 /**
  * Describes one phantom atom: its computed coordinates, the atom it is bonded to in original
  * numbering, and the type and index list. The printout method reads il.length, so it expects il
  * to be set.
  */
 static class PhantomAtomDescriptor {
	  		double[] coord = null;
	  		int ba = -1;
	  		int type = -1;
	  		int[] il = null;

	  		public PhantomAtomDescriptor(double[] coord, int ba) {
	  			this.coord = coord;
	  			this.ba = ba;
	  		}

	  		public double[] getCoord() {return coord;}
	  		public int getBIndex() {return ba;}

	  		public void printout(debugPrintout printout) {

	  			printout.Tstart();
	  			printout.Trow();
	  			printout.TprintBC(2,"Phantom atom descriptor ");
	  			printout.Trow(); printout.TprintBC("Coordinates:");
	  			printout.Tprint(debugPrintout.formatNumber(coord[0])
	  				  + " " + debugPrintout.formatNumber(coord[1]) + " " + debugPrintout.formatNumber(coord[2]));

	  			printout.Trow(); printout.TprintBC("Bonded atom:");
	  			printout.Tprint(ba+"");

	  			printout.Trow(); printout.TprintBC("Type:");
	  			printout.Tprint(type+"");

	  			printout.Trow(); printout.TprintBC("Index list:");
	  			String tmp = "";
	  			for (int i = 0; i < il.length; i++) {tmp += il[i]+" ";}
	  			printout.Tprint(tmp);
	  			printout.Tstop();
	  		}

	  	}

/**
 * Lets criteria read atom positions by original atom index; isPlaced tells whether a position is
 * available.
 */
public interface coordinateQuery {
	public double[] get(int i);
	public boolean isPlaced(int i);
}

/**
 * Keeps a phantom atom descriptor for each one requested by the criteria, and builds extended
 * molecules and coordinate arrays that append one phantom hydrogen per descriptor.
 */
public static class PhantomAtomList {

    //uses criterion list to create virtual coordinates at runtime
    //works together with a coordinate array
	coordinateQuery cq = null;

	/**
	 * selecteds maps selection position to original atom index. selInv maps an original index back
	 * to its position, and isPlaced treats negative or out-of-range entries as absent.
	 */
	int[] selecteds = null;
	int[] selInv = null; //selecteds
	double[][] coords = null;
	Vector pal = null;
	private  int size() {return pal.size();}
	private PhantomAtomDescriptor get(int i) {return (PhantomAtomDescriptor)pal.get(i);}

	public PhantomAtomList(StereoCriteriaList clist, int[] selects) {
		debugPrintout printout = CleanArgs.getDebug();
		if (printout != null) {printout.printB("construct PhantomAtomList");}

		// The array c is shared between coords and the anonymous query. Coordinates copied into
		// coords are therefore what cq.get returns when the phantoms are refreshed.
		final double[][] c = new double[selects.length][3];
		selecteds = selects; coords = c;
		final int[] selInverse = U.genInverse(selecteds, U.max(selecteds)+1);
		selInv = selInverse;

		cq = new coordinateQuery() {

			public double[] get(int i) {
				if (!isPlaced(i)) return null;
				return c[selInverse[i]];
			}

			public boolean isPlaced(int i) {
			  if (i < selInverse.length && selInverse[i] >= 0) {return true;}
			  else {return false;}
			}
		};

		if (printout != null) {printout.printB("Create phantom atom list");}
		pal = new Vector();
		for (int i = 0; i < clist.getSize(); i++) {
			clist.get(i).addPhantomAtomDescriptors(cq,pal,printout);
		}
	}


	/**
	 * m must have exactly one atom per selected atom. Each phantom is appended, in descriptor
	 * order, as a hydrogen single-bonded to the atom at selInv of its bonded index, which matches
	 * the row order of getExtendedCoordinates.
	 */
	public Molecule extendMol(Molecule m) {
		if (m.getAtomCount() != selecteds.length) {throw new UnsupportedOperationException();}

		Molecule retval = m.cloneMolecule();

		for (int i = 0; i < size(); i++) {
		 	PhantomAtomDescriptor pad = get(i);
		 	MolAtom newO = new MolAtom(1); //phantom hydrogen
		 	retval.add(newO);
		 	MolAtom baa = retval.getAtom(selInv[pad.getBIndex()]);
		 	MolBond newB = new MolBond(newO, baa, MolBond.SINGLE);
		 	retval.add(newB);
		}

		return retval;
	}

	public double[][] getExtendedCoordinates(double[][] base)
	{
		//allocates a new array for the extended coordinates
		double[][] retval = new double[selecteds.length+size()][3];
		fillExtendedCoordinates(base, retval);
		return retval;
	}

	//constraint: base must be SelectionMolecule coordinates!
	public void fillExtendedCoordinates(double[][] base, double[][] retval) {

		// The target rows must already be allocated with the same layout as in
		// getExtendedCoordinates.
		debugPrintout printout = CleanArgs.getDebug();

		if (printout != null && printout.getWillPrint()) printout.printB("FillExtendedCoordinates");

		//check size for safety
		if (base.length != selecteds.length) throw new UnsupportedOperationException();
		// Both sizes are checked before anything is written, so a mismatched call throws and
		// leaves retval untouched.
		if (retval.length != selecteds.length+size()) throw new UnsupportedOperationException();

		//put the points
		U.copyTo(coords, base);

		//construct phantom atoms with first point coordinate query
		for (int i = 0; i < size(); i++) {
		 	PhantomAtomDescriptor pad = get(i);
		 	StereoCriteriaItem.refreshPhantomAtom(cq, pad, printout);
		 	//paste phantom atom
		 	U.copyTo(retval[selecteds.length+i], pad.coord);
		 }

		// Base atoms go into the leading rows after the phantom rows have been filled.
		for (int i = 0; i < base.length; i++) {U.copyTo(retval[i],base[i]);}


	}
	/**
	 * Prints nothing unless the printer exists and will print.
	 */
	public void printout(debugPrintout printout) {
		if (printout == null || !printout.getWillPrint()) return;
		printout.printBC("Phantom atom list");
		printout.println("selecteds: "+U.sel(selecteds));
		printout.println("selInv: "+U.sel(selInv));
		printout.println("size: "+size());
		for (int i = 0; i < size(); i++)
		{
			get(i).printout(printout);
		}
	}
}

}
