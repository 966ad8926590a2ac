/*
 * Builds one ball drawable per visible atom from the molecule's atom iterator and draws them all
 * as one collection. Atoms whose atomNumbering entry is HIDDEN are skipped. Each other ball gets
 * its color from the settings provider, its position from the iterator, and a size chosen by the
 * scaled-balls setting.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.drawing.iface.ITransform;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

public class Atoms implements IDrawable{
	
	protected static final int HIDDEN = -1;
	protected static final int FADED = -2;
	
	protected static final int LONE_PAIR_TYPE = 130;
	
	protected IDrawable _drawable;

	public Atoms(int gl, int[] atomNumbering, MoleculeIterators.MoleculeInterface mi) throws Exception {
		
		ISettingsProvider settings = DrawableFactory.GetSettingsProvider();
		
		// The iterator includes hydrogens only when the settings ask for them.
		MoleculeIterators.AtomIteratorInterface atomIt = mi.getAtomIterator(settings.GetDrawHydrogens());
		
		ArrayList atoms = new ArrayList(atomIt.getCount());
		
		double atomicRadius;
		
		atomIt.reset();
		while(atomIt.hasNext()){
			
			// The iterator is advanced before continue; without that step the loop would never
			// move past a hidden atom.
			if(atomNumbering[atomIt.getCurrentAtomId()] == HIDDEN){
				atomIt.next();
				continue;
			}
			
			IDrawable ball = DrawableFactory.Get().CreateAtom(gl);
			
			ball.setColor(DrawableFactory.GetSettingsProvider().getColor(atomIt, mi));
			
			ball.transform().setPos(atomIt.getX(), atomIt.getY(), atomIt.getZ());
			
			// Scaled balls use the element's atomic radius, halved for lone pairs. Otherwise
			// hydrogens and lone pairs get scale 0.5, and other atoms keep the default unit scale.
			if(settings.GetScaledBalls()){
				atomicRadius = PeriodicSystem.getAtomicRadius(atomIt.getAtomType());
				if (atomIt.getAtomType() == LONE_PAIR_TYPE) atomicRadius *= 0.5;
				ball.transform().setScale((float)atomicRadius, (float)atomicRadius, (float)atomicRadius);
			}
			else{
				if (atomIt.getAtomType() == 1 || atomIt.getAtomType() == LONE_PAIR_TYPE)
					ball.transform().setScale(0.5f, 0.5f, 0.5f);
			}
			
			atoms.add(ball);
			
			atomIt.next();
		}
		
		_drawable = new DrawableCollection(atoms);
		
		init();
	}
	
	@Override
	public void select(boolean sel) {
		_drawable.select(sel);
	}
	
	/**
	 * Colors are set per atom, so a single color for the whole set is ignored.
	 */
	@Override
	public void setColor(byte[] color) {}
	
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
