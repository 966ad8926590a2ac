/*
 * Draws electron dots around an atom in a structure drawing: lone pairs as two close dots,
 * radicals as single dots, and the atom's charge text beside it. modfunc unpacks a parameter array
 * and calls paint, which gets dot positions from calcDotCoords. That method places each dot group
 * with getBestAngle in the largest free angular gap left by bonds, an optional hydrogen label
 * direction, an electron flow arrow and the groups already placed. paint also maps the positions
 * back through the inverse atom transform and stores them on the atom as temporary objects
 * ("lonePairCoords", "radicalCoords", "negativeChargeCoords"). Electron flows are found by
 * scanning the atom's document for an MEFlow whose start point holds the atom.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEFlow;

import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

public class LonePairPainter extends MarvinModule {

	/**
	 * Lone-pair midpoints and single radical dots from the latest calcDotCoords call, in drawing
	 * coordinates; paint replaces both lists on every call before calcDotCoords appends to them.
	 */
	private List<DPoint3> lonePairCoords = null;
	private List<DPoint3> radicalCoords = null;
	
	/**
	 * Sign used only for a charge of exactly -1; set once by the static block below.
	 */
	private static char NEGATIVE_CHARGE_CHAR;
	/**
	 * Angular tolerance in radians used by the angle comparisons in this class, so a value within
	 * 0.1 rad of a limit counts as reaching it.
	 */
	private static final double treshold = 0.1;
	
	static {
		String  jVer = System.getProperty("java.version");
		// The hyphen is chosen only on Windows when java.version begins with "1.3.1"; every other
		// runtime gets the en dash U+2013.
		if (System.getProperty("os.name").startsWith("Windows") && jVer.startsWith("1.3.1")) {
			NEGATIVE_CHARGE_CHAR = '-';
		} else {
			NEGATIVE_CHARGE_CHAR = '\u2013';
		}
	}
	
	/**
	 * Expects an Object[] of at least eight entries in this order: Graphics, global transform,
	 * atom transform, MolAtom, Double dot distance, Integer count of lone pairs, Boolean for a
	 * hydrogen direction, Font; a wrong type throws ClassCastException.
	 */
	public Object modfunc(Object param) {
		Object[] params = (Object[])param;
		Graphics graphics = (Graphics)params[0];
		CTransform3D globalT = (CTransform3D)params[1];
		CTransform3D atomT = (CTransform3D)params[2];
		MolAtom atom = (MolAtom)params[3];
		DPoint3 loc = atom.getLocation();
		// The atom location mapped by the atom transform is the centre that all dots and the
		// charge are placed around.
		atomT.transform(loc);
		
		//Lone pairs are painted with a precision of .01
		double lonePairLength = Math.floor((Double)params[4]*100)/100;
		// The distance is truncated, not rounded: 0.837 gives floor(83.7)/100 = 0.83.
		paint(graphics, globalT, atomT, atom, loc, lonePairLength, (Integer)params[5], (Boolean)params[6], (Font)params[7]);
		return null;
	}
	
	
	public void paint(Graphics g, CTransform3D globalT, CTransform3D atomT, MolAtom atom, DPoint3 atomloc, double lonePairLength, int additionalDots, boolean addHdot, Font font) {
		// Stored temporaries are cleared as well, so an atom that now gets no dots keeps no
		// positions from an earlier paint.
		lonePairCoords = new ArrayList<DPoint3>();
		radicalCoords = new ArrayList<DPoint3>();
		// Clear previously stored coordinates.
		atom.storeTemporaryObject("lonePairCoords", null);
		atom.storeTemporaryObject("radicalCoords", null);
		DPoint3[][] loneDotsCoords = calcDotCoords(globalT, atomT, atom, atomloc, lonePairLength, additionalDots, addHdot);
		if (loneDotsCoords.length != 0) {  // To avoid CTransform3D.invert
			// Copies are transformed so the stored arrays hold atom-local coordinates while the
			// lists stay in drawing coordinates.
			CTransform3D transformateToLocal = new CTransform3D(atomT);
			transformateToLocal.invert();

			// Radical positions are stored only when a one-electron flow starts at this atom;
			// lone-pair midpoints below are stored whenever any exist.
			if (getEFlowFrom(atom) != null && getEFlowFrom(atom).getNumElectrons() == 1 && radicalCoords.size() > 0) {
				DPoint3[] radicals = new DPoint3[radicalCoords.size()];
				radicalCoords.toArray(radicals);
				for (int j = 0; j < radicals.length; j++) {
					DPoint3 rad = new DPoint3(radicals[j]);
					transformateToLocal.transform(rad);
					radicals[j] = rad;
				}
				atom.storeTemporaryObject("radicalCoords", radicals);
			}

			if (lonePairCoords.size() > 0) {
				DPoint3[] lps = new DPoint3[lonePairCoords.size()];
				lonePairCoords.toArray(lps);
				for (int j = 0; j < lps.length; j++) {
					DPoint3 lp = new DPoint3(lps[j]);
					transformateToLocal.transform(lp);
					lps[j] = lp;
				}
				atom.storeTemporaryObject("lonePairCoords", lps);
			}
		}
		paintDots(g, loneDotsCoords, lonePairLength);
		// Charge is drawn only when nonzero and not shown on an enclosing Sgroup; otherwise an
		// atom with atomic number 0 and electron property -1 or -2 gets a bare "+".
		if (atom.getCharge() != 0 &&isChargeVisible(atom)) {
			paintPlusSign(g, atom, atomloc.x, atomloc.y, lonePairLength, globalT, font, true);
			if (atom.getCharge() < 0 && getEFlowFrom(atom) != null && getEFlowFrom(atom).getNumElectrons() == 2) {
				int[] locsign = getPlusSignLocation(atom, atomloc.x, atomloc.y, lonePairLength, globalT);
				// The stored point is where the charge text is drawn, mapped back through the
				// inverse atom transform, with z from the atom's location.
				DPoint3 loc = new DPoint3(locsign[0], locsign[1], atom.getLocation().z);
				CTransform3D t = new CTransform3D(atomT);
				t.invert();
				t.transform(loc);
				atom.storeTemporaryObject("negativeChargeCoords", loc);
			}
		} else if (atom.getAtno()==0 && (atom.getElectronProp()==-1 || atom.getElectronProp()==-2)) {
			paintPlusSign(g, atom, atomloc.x, atomloc.y, lonePairLength, globalT, font, false);
		}
	}

	
	/**
	 * Paints atom charge located relatively to the atom location and this location
	 * is saved in a temporary object called "negativeChargeCoords".
	 * @param g the Graphics
	 * @param atom MolAtom
	 * @param dotdist double
	 * @param atomT CTransform3D
	 */
	public static void paintCharge(Graphics g, MolAtom atom, double dotdist, CTransform3D atomT, Font font) {
		// atomT is also passed as the global transform for placing the sign, whereas paint takes
		// the two transforms separately.
		DPoint3 atomLoc = atom.getLocation();
		atomT.transform(atomLoc);
		paintPlusSign(g, atom, atomLoc.x, atomLoc.y, dotdist, atomT, font, true);
		if (atom.getCharge() < 0) {
			MEFlow eflow = getEFlowFrom(atom);
			if (eflow != null && eflow.getNumElectrons() == 2) {
				int[] locsign = getPlusSignLocation(atom, atomLoc.x, atomLoc.y, dotdist, atomT);
				DPoint3 loc = new DPoint3(locsign[0], locsign[1], atom.getLocation().z);
				CTransform3D t = new CTransform3D(atomT);
				t.invert();
				t.transform(loc);
				atom.storeTemporaryObject("negativeChargeCoords", loc);
			}
		}
	}

	/**
	 * Calculates coordinates of the lone pairs.
	 *
	 * @param globalT the transformation matrix from internal coordinate system to draw coordinate system
	 */
	private DPoint3[][] calcDotCoords(CTransform3D globalT, CTransform3D atomT, MolAtom atom, DPoint3 plocal, double lonePairLength, int ncustomlonepairs, boolean addHdot) {
		// Based on the requested count before radical slots are added: a two-electron flow with at
		// least one requested pair lets the first radical slot be drawn as a pair instead.
		boolean hasVacantOrbital = (getEFlowFrom(atom) != null && getEFlowFrom(atom).getNumElectrons() == 2 && ncustomlonepairs > 0);
		boolean hasPairWithRadicalEFlow = false;
		int originalbondnum = atom.getBondCount();
		ArrayList<Integer> ligandInds = new ArrayList<Integer>();
		for (int i = 0; i < originalbondnum; i++) {
			ligandInds.add(i);			
		}
		// The hydrogen label direction becomes one more pseudo-ligand at index originalbondnum, so
		// bondAngles computes it as the last entry.
		if (addHdot) {
			ligandInds.add(originalbondnum);
			originalbondnum++; // Hydrogen is supposed to be a bond here
		}
		ArrayList<Double> angles = bondAngles(atom, ligandInds, originalbondnum, globalT, addHdot);
		// sortAngles receives both lists, keeping each index paired with its angle.
		DrawingUtil.sortAngles(angles, ligandInds);

		int radicals = atom.getRadical();
		int radNum = atom.getRadicalCount();
		// Radical codes add slots beyond the requested lone pairs: 2 or 10 add two, 1 or 6 add
		// one, 3 or 7 add two, 11 adds three, others none. Example: one requested pair with code 2
		// gives three slots.
		if (radicals == 10 || radicals == 2) {
			ncustomlonepairs += 2;
		} else if (radicals == 1 || radicals == 6) {
			ncustomlonepairs++;
		} else if (radicals == 3 || radicals == 7) {
			ncustomlonepairs+=2;
		} else if (radicals==11){
			ncustomlonepairs+=3;
		}

		DPoint3[][] loneDotsCoords = new DPoint3[ncustomlonepairs][];
		double bestAngle;
		boolean beforeFirst = false;
		for (int i = 0; i < ncustomlonepairs; i++) {
			bestAngle = getBestAngle(atom, globalT, ligandInds, angles, i, ncustomlonepairs, plocal, atomT);
			boolean isRadical;
			// For codes 2 and 10, slot 0 is a radical when the largest gap is within tolerance of
			// π to 4π/3 or there are only two slots; then slot 1 (two slots) or slot 2 is the
			// other radical, otherwise the last two slots are. Code 11 makes the first three slots
			// radicals.
			if ((radicals == 1 || radNum == 3) && i == 0) {
				isRadical = true;
			} else if (radicals == 10 || radicals == 2) {
				if (i == 0) {
					double[] aa = DrawingUtil.getLargestBondAngle2D(ligandInds,angles);
					isRadical = (aa[1]-Math.PI >= treshold && aa[1] - 4.0/3 * Math.PI <= treshold) || (ncustomlonepairs == 2);
					if (isRadical) {beforeFirst = true;}
				} else {								
					if (beforeFirst) {
						isRadical = (i == 1 && ncustomlonepairs == 2) || (i == 2);
					} else {
						isRadical = (i == ncustomlonepairs-2 || i == ncustomlonepairs-1); 
					}
				}	

			} else {
				isRadical = (radicals == 11 && i < 3);
			}

			// After a radical slot has used up hasVacantOrbital and been drawn as a pair,
			// hasPairWithRadicalEFlow makes the next slot a single dot whether or not it is a
			// radical.
			if ((isRadical && !hasVacantOrbital) || (!isRadical && hasPairWithRadicalEFlow)) {
				hasPairWithRadicalEFlow = false;
				loneDotsCoords[i] = new DPoint3[]{calcRadicalDot(plocal, lonePairLength, bestAngle)};
				radicalCoords.add(loneDotsCoords[i][0]);
			} else {
				if (hasVacantOrbital) {
					hasVacantOrbital = false;
					if (isRadical) {hasPairWithRadicalEFlow = true;}
				}
				loneDotsCoords[i] = calcLonePair(plocal, lonePairLength, bestAngle);
				// Only the pair's midpoint is recorded, which paint later stores on the atom.
				lonePairCoords.add(new DPoint3((loneDotsCoords[i][0].x+loneDotsCoords[i][1].x)/2, (loneDotsCoords[i][0].y+loneDotsCoords[i][1].y)/2, (loneDotsCoords[i][0].z+loneDotsCoords[i][1].z)/2));
			}
			// Appending the chosen direction as a pseudo-ligand makes the next slot look for the
			// largest remaining gap, so later dots avoid earlier ones.
			angles.add(bestAngle);
			ligandInds.add(ligandInds.size());
		}
		return loneDotsCoords;
	}

	private static void paintDots(Graphics g, DPoint3[][] dotsCoords, double distanceFromCenter) {
		// Dot radius is a tenth of the dot distance, diameter at least one pixel: distance 10
		// gives radius 1 and diameter 2, and the offset centres each oval on its point.
		double radius = 0.1 * distanceFromCenter;
		int d = (int) Math.round(Math.max(2 * radius, 1));
		for (int i = 0; i < dotsCoords.length; i++) {
			DPoint3[] coords = dotsCoords[i];
			for (int j = 0; j < coords.length; j++) {
				DPoint3 dotCoord = coords[j];
				g.fillOval((int)Math.round(dotCoord.x - radius), (int)Math.round(dotCoord.y - radius), d, d);
			}
		}
	}

	private static double getBestAngle(
			MolAtom atom, CTransform3D globalT, ArrayList<Integer> bonds, ArrayList<Double> angles,
			int loneDotIndex, int dotCount, DPoint3 plocal, CTransform3D atomT)
	{
		MEFlow eflow = getEFlowFrom(atom);
		// For the first slot only, the flow direction is added to copies of the lists, so the
		// caller's lists are untouched and later slots ignore the flow.
		if (eflow != null && loneDotIndex == 0) {
			double nElAngle = getEFlowAngle(atom, eflow, globalT, dotCount);
			bonds = new ArrayList<Integer>(bonds);
			bonds.add(bonds.size());
			angles = new ArrayList<Double>(angles);
			angles.add(nElAngle);
		}
		// a[0] is used as the start of the largest gap and a[1] as its width.
		double[] a = DrawingUtil.getLargestBondAngle2D(bonds,angles);
		double ang;
		
		// The first of two slots in a gap at least 6π/5 wide, or the first of more slots in a gap
		// from π up to 4π/3, goes one third into the gap; otherwise the bisector. Example: start
		// 0, width 4π/3, two slots gives 4π/9 (80°).
		if (dotCount==2 && loneDotIndex == 0 && a[1]>=6.0/5*Math.PI ) {
			ang = a[0] + a[1]/3.0;
		} else if (dotCount>2 && loneDotIndex == 0 && a[1]>=Math.PI && a[1]<4.0/3 * Math.PI) {
			ang = a[0] + a[1]/3.0;
		} else {
			ang =a[0] + 0.5*a[1];
		}
		// Angles above π+0.1 wrap by -2π, so 3.75 becomes about -2.53.
		if (ang - Math.PI > treshold) {
			ang-=2*Math.PI;
		}
		
		return ang;
	}


	/**
	 * Two dots at lonePairLength from the centre, spread ±π/12 (15°) about ang; y is subtracted
	 * because AWT's y axis points down, so angles run counterclockwise on screen.
	 */
	private static DPoint3[] calcLonePair(DPoint3 plocal, double lonePairLength, double ang) {
		DPoint3[] dotcoors = new DPoint3[2];
		double delta = Math.PI / 12;
		dotcoors[0] = new DPoint3(plocal.x + lonePairLength * Math.cos(ang - delta),
				plocal.y - lonePairLength * Math.sin(ang - delta), plocal.z);
		dotcoors[1] = new DPoint3(plocal.x + lonePairLength * Math.cos(ang + delta),
				plocal.y - lonePairLength * Math.sin(ang + delta), plocal.z);
		return dotcoors;
	}
	
	private static DPoint3 calcRadicalDot(DPoint3 plocal, double radicalLength, double ang) {
		double x = plocal.x + radicalLength * Math.cos(ang);
		double y = plocal.y - radicalLength * Math.sin(ang);
		double z = plocal.z;
		return new DPoint3(x, y, z);
	}
	
	private static int[] getPlusSignLocation(MolAtom atom, double x, double y, double lonePairLength, CTransform3D globalT) {
		// Default is π/4, upper right; with a flow it becomes 3π/4 when the transformed start
		// point lies below the end point (negative arc) or right of it (otherwise).
		double arcAngle = Math.PI/4;
		MEFlow eflow = getEFlowFrom(atom);
		if (eflow != null) {
			if (eflow.getArcAngle() < 0) {
				DPoint3 fP = eflow.getPointRef(0, null).getLocation();
				DPoint3 sP = eflow.getPointRef(1, null).getLocation();
				globalT.transform(fP);
				globalT.transform(sP);
				if (fP.y > sP.y) {
					arcAngle = 3 * Math.PI / 4;
				}
			} else {
				DPoint3 fP = eflow.getPointRef(0, null).getLocation();
				DPoint3 sP = eflow.getPointRef(1, null).getLocation();
				globalT.transform(fP);
				globalT.transform(sP);
				if (fP.x > sP.x) {
					arcAngle = 3 * Math.PI / 4;
				}
			}
		}
		final double Degree = Math.PI/180;
		double closestAngle = closestAngleDiff(atom, globalT, arcAngle);
		double lowerTreshold = -25*Degree;
		double upperTreshold = +25*Degree;
		// If the nearest bond is within 25° of the direction, the sign moves to 25° past that
		// bond: direction 45° with a bond at 35° gives difference 10°, so 45+25-10 = 60°.
		if (closestAngle > lowerTreshold && closestAngle < upperTreshold) {
			if (closestAngle <= 0) {
				arcAngle += lowerTreshold;
			} else {
				arcAngle += upperTreshold;
			}
			arcAngle -= closestAngle;
		}
		
		// Text sits at 1.1 times the dot distance, rounded to whole pixels.
		double txtdist = 1.1*lonePairLength;
		double arcRadian = arcAngle;
		x += txtdist*Math.cos(arcRadian);
		y -= txtdist*Math.sin(arcRadian);
		
		int rx = (int)Math.round(x);
		int ry = (int)Math.round(y);
		return new int[]{rx, ry};
	}
	
	private static void paintPlusSign(Graphics g, MolAtom atom, double x, double y, double lonePairLength, CTransform3D globalT, Font font, boolean paintCharge) {
		int[] plusloc = getPlusSignLocation(atom, x, y, lonePairLength, globalT);
		
		// The original font is restored afterwards so the caller's Graphics keeps its state.
		Font origFont = g.getFont();
		g.setFont(font);
		if (paintCharge) {
			if (atom.getCharge() < 0) {
				g.drawString(getChargeString(atom.getCharge()), plusloc[0], plusloc[1]);				
			} else {				
				g.drawString(getChargeString(atom.getCharge()), plusloc[0], plusloc[1]);
			}
		} else {
			g.drawString("+", plusloc[0], plusloc[1]);			
		}
		
		g.setFont(origFont);
	}


	/**
	 * Array form used by closestAngleDiff; each entry is the angle2D from the transformed atom to
	 * a transformed ligand, and with addHdot the last entry is the hydrogen label direction
	 * instead.
	 */
	private static double[] bondAngles(MolAtom atom, int[] bonds, int bondnum, CTransform3D globalT, boolean addHdot) {
		double[] angles = new double[bondnum];
		DPoint3 plocal = atom.getLocation();
		globalT.transform(plocal);
		for (int i = 0; i < bondnum; i++) {
			double ang;
			if (addHdot && (i == bondnum - 1)) {  // Hydrogen dot
				ang = getPreferredHLabelAngle(atom, globalT);
			} else {
				MolAtom bondLig = atom.getLigand(bonds[i]);
				DPoint3 bondLigLoc = bondLig.getLocation();
				globalT.transform(bondLigLoc);
				ang = plocal.angle2D(bondLigLoc.x, bondLigLoc.y);
			}
			angles[i] = ang;
		}
		return angles;
	}
	
	private static ArrayList<Double> bondAngles(MolAtom atom, ArrayList<Integer> bonds, int bondnum, CTransform3D globalT, boolean addHdot) {
		ArrayList<Double> angles = new ArrayList<Double>();
		DPoint3 plocal = atom.getLocation();
		globalT.transform(plocal);
		for (int i = 0; i < bondnum; i++) {
			double ang;
			if (addHdot && (i == bondnum - 1)) {  // Hydrogen dot
				ang = getPreferredHLabelAngle(atom, globalT);
			} else {
				MolAtom bondLig = atom.getLigand(bonds.get(i));
				DPoint3 bondLigLoc = bondLig.getLocation();
				globalT.transform(bondLigLoc);
				ang = plocal.angle2D(bondLigLoc.x, bondLigLoc.y);
			}
			angles.add(ang);
		}
		return angles;
	}

	/**
	 * Returns the MEFlow object that contains start point in the specified atom.<br>
	 * If there is no such electron flow, null is returned.
	 */
	public static MEFlow getEFlowFrom(MolAtom atom) {
		// Returns the first matching flow in document object order; null when the atom has no
		// parent, the parent no document, or no flow starts at the atom. The scan is repeated on
		// every call.
		MoleculeGraph molg = atom.getParent();
		if (molg != null) {
			MDocument doc = molg.getDocument();
			if (doc != null) {
				for (int i = 0; i < doc.getObjectCount(); i++) {
					MObject obj = doc.getObject(i);
					if (obj instanceof MEFlow) {
						MEFlow ef = (MEFlow)obj;
						if (ef.getPointRef(0, null).containsAtom(atom)) {
							return ef;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Angle of the line from the flow's end point to its start point, turned by k quarter turns: k
	 * is +1, or -1 for a negative arc, negated when the end point is within 0.01 of the atom, and
	 * 0 otherwise when more than two slots exist.
	 */
	private static double getEFlowAngle(MolAtom atom, MEFlow eflow, CTransform3D globalT, int dotcount) {
		DPoint3 plocal = atom.getLocation();
		DPoint3 sec = eflow.getPointRef(1, null).getLocation();
		DPoint3 fir = eflow.getPointRef(0, null).getLocation();
		globalT.transform(fir);
		globalT.transform(sec);
		int k = 1;
		if (eflow.getArcAngle() < 0) {
			k = -1;
		}
		if (Math.abs(sec.x - plocal.x) < 0.01 && Math.abs(sec.y-plocal.y) < 0.01) {
			k *= -1;
		} else {
			if (dotcount>2) k=0;
		}

		// Example: start (10,0), end (0,0), k = 1 gives atan2(0,10)+π/2 = π/2.
		double bestangle = Math.atan2(fir.y - sec.y, fir.x - sec.x) + k * Math.PI/2;
		// Wraps the result into about (-π+0.1, π+0.1].
		if (bestangle - (-Math.PI) < treshold) bestangle+=2*Math.PI;
		if (bestangle - Math.PI > treshold) bestangle-=2*Math.PI;
		return bestangle;
	}
		

	
	private static double getPreferredHLabelAngle(MolAtom atom, CTransform3D globalT) {
		// Direction codes map 0 to 0, 2 to π/2, 1 to π, and any other value to 3π/2.
		int prefDir = atom.getPreferredLabelDir(globalT, atom.getImplicitHcount());
		double prefAng;
		if (prefDir == 0) {  // right
			prefAng = 0;
		} else if (prefDir == 2) {  // up
			prefAng = (Math.PI/2);
		} else if (prefDir == 1) {  // left
			prefAng = Math.PI;
		} else {
			prefAng = (3*Math.PI/2);
		}
		 return prefAng;
	}
	
	/**
	 * Examples: 0 gives "", 1 gives "+", 3 gives "3+", -1 gives NEGATIVE_CHARGE_CHAR alone, -2
	 * gives "2-" with an ASCII hyphen; the magnitude is written, before the sign, only above 1.
	 */
	public static String getChargeString(int charge) {
		if (charge==0) {
			return "";
		}
		boolean positive =  charge>0;
		char sign;
		if (positive) {
			sign = '+';
		} else if (charge==-1) {
			sign = NEGATIVE_CHARGE_CHAR;
		} else {
			sign = '-';
		}
		if (positive) {
		} else {
			charge = -charge;
		}
		StringBuffer sb = new StringBuffer();
		if (charge<=1) {
			sb.append(sign);
		} else {
			sb.append(charge);
			sb.append(sign);
		}
		return sb.toString();
	}

	private static double closestAngleDiff(MolAtom atom, CTransform3D globalT, double ang) {
		// Uses the atom's real bonds only, never the hydrogen direction.
		int originalbondnum = atom.getBondCount();
		int[] ligandInds = new int[originalbondnum];
		for (int i=0; i<ligandInds.length; i++) {
			ligandInds[i]=i;
		}
		return closestAngleDiff(bondAngles(atom, ligandInds, originalbondnum, globalT, false), ang);
	}

	/**
	 * Returns the signed difference from a to the nearest bond angle, wrapped into about (-π, π],
	 * or 2π with no bonds. A later bond wins unless its difference is at least 0.1 rad larger: a =
	 * π/4 with bonds at 0 then π/2 ends with -π/4.
	 */
	private static double closestAngleDiff(double[] angles, double a) {
		double result = 2*Math.PI;
		for (int i = 0; i < angles.length; i++) {
			double dif = a - angles[i];
			if (dif - (-Math.PI) <= treshold) {
				dif+=2*Math.PI;
			} else if (dif - Math.PI > treshold) {
				dif-=2*Math.PI;
			}
			if (Math.abs(dif) - Math.abs(result) < treshold) {
				result = dif;
			} 
		}

		return result;
	}
	
	public static boolean isChargeVisible(MolAtom atom) {
		// Returns true when the parent is not a Molecule or no Sgroup contains the atom.
		if (atom.getParent() instanceof Molecule) {
			Molecule molg = (Molecule)atom.getParent();
			Sgroup sg = molg.findSmallestSgroupContaining(atom);
			if (sg != null && sg.getChargeLocation() == 2) {  // charge shown on the group, not the atom
				return false;
			}
		}
		return true;
	}
}
