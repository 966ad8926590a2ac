/*
 * Builds the bond cylinders of a molecule from its bond iterator and draws them as one collection.
 * A bond is skipped when either end atom is HIDDEN in atomNumbering, or is a hydrogen or lone pair
 * that the settings leave out. Each remaining bond becomes one Bond from atom 1 to atom 2. If the
 * settings do not want it in one piece, it becomes two half-bonds meeting at the midpoint, each
 * colored for its own end atom.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.VisibleMolecule;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.drawing.iface.ITransform;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Arrays;

public class Bonds implements IDrawable {
	
	protected static final int HIDDEN = -1;
	protected static final int FADED = -2;
	
	protected static final int LONE_PAIR_TYPE = 130;
	
	protected IDrawable _drawable;
	
	public Bonds(int gl, int[] atomNumbering, MoleculeIterators.MoleculeInterface mi, VisibleMolecule mol) throws Exception {
		
		ISettingsProvider settings = DrawableFactory.GetSettingsProvider();

		MoleculeIterators.BondIteratorInterface bondIt = mi.getBondIterator(settings.GetDrawHydrogens());
		MoleculeIterators.AtomIteratorInterface atomIt = mi.getAtomIterator(true);
		MoleculeIterators.BondIteratorInterface hiddenBondIt = mi.getBondIterator(true); 
		
		boolean[] terminalAtom = new boolean[atomIt.getMaxIndex()];
		Arrays.fill(terminalAtom, true);
		
		// Capacity is doubled because each bond may yield two half-bond pieces.
		ArrayList bonds = new ArrayList(bondIt.getCount() << 1);
		
		bondIt.reset();
		while (bondIt.hasNext()) {
			if (atomNumbering[bondIt.getAtomIndex(1)] == HIDDEN
                    || atomNumbering[bondIt.getAtomIndex(2)] == HIDDEN
                    || (!settings.GetDrawHydrogens() && (bondIt.getAtomType(1) == 1 || bondIt.getAtomType(2) == 1))
                    || (!settings.GetDrawLonePairs() && (bondIt.getAtomType(1) == LONE_PAIR_TYPE || bondIt.getAtomType(2) == LONE_PAIR_TYPE))) {
                    // The iterator is advanced before continue so the loop moves past skipped
                    // bonds.
                    bondIt.next();
                    continue;
            }
			
			float[] start = new float[] {bondIt.getX(1), bondIt.getY(1), bondIt.getZ(1)};
			
			byte[] color = DrawableFactory.GetSettingsProvider().getColor(mi, bondIt, 1);
			
			if(!settings.drawBondOnePiece(bondIt)){
			
				float[] end = new float[] {bondIt.getX(2), bondIt.getY(2), bondIt.getZ(2)};
				// Midpoint of the two ends: start (0,0,0) and end (2,0,0) give (1,0,0), so each
				// half is 1 long.
				float[] mid = new float[] {(end[0] + start[0]) / 2, (end[1] + start[1]) / 2, (end[2] + start[2]) / 2};
				
				IDrawable bond1 = new Bond(gl, bondIt.getBondType(), start, mid, color); 
				bonds.add(bond1);
				
				byte[] color2 = DrawableFactory.GetSettingsProvider().getColor(mi, bondIt, 2);
				
				IDrawable bond2 = new Bond(gl, bondIt.getBondType(), mid, end, color2); 
				bonds.add(bond2);
			}
			else{
				float[] end = new float[] {bondIt.getX(2), bondIt.getY(2), bondIt.getZ(2)};
				bonds.add(new Bond(gl, bondIt.getBondType(), start, end, color));
			}
			
			bondIt.next();
		}
		
		_drawable = new DrawableCollection(bonds);
		
		init();
	}
	
	@Override
	public void select(boolean sel) {
		_drawable.select(sel);
	}
	
	/**
	 * Colors are set per bond end, so a color for the whole set is ignored.
	 */
	@Override
	public void setColor(byte[] color) { }
	
	@Override
	public ITransform transform() {
		return _drawable.transform();
	}

	@Override
	public void init() {
		_drawable.init();
	}
	
	@Override
	public void draw() {
		_drawable.draw();
	}
	
}
