/*
 * Builds one ring drawable for each aromatic ring of a molecule and draws them all as a single
 * collection. The constructor hands every SSSR ring index and the atoms' 3D locations to
 * AromatiCalc, which returns the aromatic rings as lists of atom indices. For each list, GetPos
 * takes the centroid, GetRot derives a rotation from the first three atoms and GetScale takes the
 * nearest atom distance; these values feed a new AromaticRing. All IDrawable calls are forwarded
 * to the collection.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.paint.internal.AromatiCalc;
import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class AromaticRings implements IDrawable {

	protected IDrawable _ringList;
	
	public AromaticRings(int gl, Molecule m) throws Exception {
		
		int[][] sssr = m.getSSSR();
		
		// indices of all SSSR rings to be checked for aromaticity
		ArrayList toCalc = new ArrayList<Integer>();
		for(int i = 0, len = sssr.length; i < len; i++)
			toCalc.add(i);
		
		// AromatiCalc takes positions as DPoint3 values, so each atom's location is copied into a
		// fresh point indexed like the molecule's atoms.
		DPoint3[] atoms3d = new DPoint3[m.getAtomCount()];
		for(int i = 0, len = atoms3d.length; i < len; i++){
			atoms3d[i] = new DPoint3();
			m.getAtom(i).getLocation(atoms3d[i]);
		}
		
		AromatiCalc calc = new AromatiCalc(atoms3d, m);
		
		ArrayList aroma = calc.getAromaticRings(toCalc, sssr);
		
		ArrayList rings = new ArrayList(aroma.size());
		for(int i = 0; i < aroma.size(); i++){
			
			float[] center = GetPos(m, (ArrayList)aroma.get(i));
			
			float[] rot = GetRot(m, (ArrayList)aroma.get(i));
			
			float radius = GetScale(m, (ArrayList)aroma.get(i), center);
			
			// Size comes from the radius argument, so the scale stays at unit.
			float[] scale = new float[] {1.0f, 1.0f, 1.0f};
			
			rings.add(new AromaticRing(gl, radius, center, rot, scale));
		}
		
		_ringList = new DrawableCollection(rings);
		
		init();
	}
	
	@Override
	public void draw() {
		_ringList.draw();
	}

	@Override
	public void init() {
		_ringList.init();
	}

	@Override
	public void select(boolean sel) {
		_ringList.select(sel);
	}
	
	@Override
	public ITransform transform() {
		return _ringList.transform();
	}

	@Override
	public void setColor(byte[] color) {
		_ringList.setColor(color);
	}
	
	/**
	 * Centroid of the ring atoms: the coordinates are summed and divided by the atom count, so
	 * corners (0,0,0), (2,0,0), (2,2,0) and (0,2,0) give (1,1,0).
	 */
	private float[] GetPos(Molecule mol, ArrayList ring){
		float[] pos = new float[] {0.0f, 0.0f, 0.0f};
		DPoint3 loc;
		
		for(int i = 0, len = ring.size(); i < len; i++){
			loc = mol.getAtom((Integer)ring.get(i)).getLocation();
			
			pos[0] += (float)(loc.x);
			pos[1] += (float)(loc.y);
			pos[2] += (float)(loc.z);
		}
		
		pos[0] /= ring.size();
		pos[1] /= ring.size();
		pos[2] /= ring.size();
		
		return pos;
	}
	
	private double[] GetPlane(double p1[], double p2[], double p3[]){
		double normal[] = new double[3];
		
		normal[0] = -(p2[1]*p3[2] + p1[1]*p2[2] + p1[2]*p3[1] - p2[2]*p3[1] - p1[1]*p3[2] - p1[2]*p2[1]);
		normal[1] = -(p1[0]*p3[2] + p2[2]*p3[0] + p1[2]*p2[0] - p1[0]*p2[2] - p2[0]*p3[2] - p1[2]*p3[0]);
		normal[2] = -(p1[0]*p2[1] + p1[1]*p3[0] + p2[0]*p3[1] - p1[0]*p3[1] - p1[1]*p2[0] - p2[1]*p3[0]);
		
		double len = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
		
		normal[0] /= len;
		normal[1] /= len;
		normal[2] /= len;
		
		return normal;
	}
	
	/**
	 * Needs at least three ring atoms. The cross product of the two edge directions toward the
	 * third atom gives the ring plane's normal, which is compared with +z to build an axis and a
	 * value passed on as the fourth rotation component.
	 */
	private float[] GetRot(Molecule mol, ArrayList ring){
		DPoint3 loc1 = mol.getAtom((Integer)ring.get(0)).getLocation();
		DPoint3 loc2 = mol.getAtom((Integer)ring.get(1)).getLocation();
		DPoint3 loc3 = mol.getAtom((Integer)ring.get(2)).getLocation();
		
		double pos1[] = new double[] { loc3.x - loc1.x,  loc3.y - loc1.y,  loc3.z - loc1.z };
		double pos2[] = new double[] { loc3.x - loc2.x,  loc3.y - loc2.y,  loc3.z - loc2.z };

		VectorUtil.Normalize(pos1);
		VectorUtil.Normalize(pos2);
		
		double z[] = VectorUtil.Cross(pos1, pos2);
		VectorUtil.Normalize(z);
		
		double forward[] = new double[] { 0.0, 0.0, 1.0};
		
		double angle = VectorUtil.Dot(z, forward);
		
		angle = angle * 180.0 / Math.PI;
		
		double axis[] = VectorUtil.Cross(z, forward);
		
		return new float[] {(float)axis[0], (float)axis[1], (float)axis[2], -(float)angle};
	}
	
	private float GetScale(Molecule mol, ArrayList ring, float[] center){
		
		double radius = 0.0;
		
		double xDiff, yDiff, zDiff;
		DPoint3 loc;
		
		double dist = 0.0;
		for(int i = 0, len = ring.size(); i < len; i++){
			loc = mol.getAtom((Integer)ring.get(i)).getLocation();
			
			xDiff = center[0] - loc.x;
			yDiff = center[1] - loc.y;
			zDiff = center[2] - loc.z;
			
			dist = Math.sqrt(xDiff * xDiff + yDiff * yDiff + zDiff * zDiff);
			// Zero doubles as the not-yet-set marker, so the result is the smallest center-to-atom
			// distance: distances 1.40 and 1.38 give 1.38.
			if(radius == 0 || radius > dist)
				radius = dist;
		}
		
		return (float)radius;
	}

}
