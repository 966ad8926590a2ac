package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * This is the MAtomSetPoint class.
 * MAtomSetPoint supports 
 * - adding a list of atoms to the point 
 *   ({@link #setAtoms(MolAtom[])})
 * - calculating the location of the point
 *   ({@link #getLocation(DPoint3, CTransform3D)})
 * - moving the point with the atoms
 *   ({@link #setLocation(DPoint3, CTransform3D)})
 * - checking point validity
 *   ({@link #checkValidity(MDocument, Collection)})
 *
 */
public class MAtomSetPoint extends MPoint {

    private static final long serialVersionUID = 5932389976054063500L;

    /**
     * Each entry tracks one hosted atom through its alternative faces; entries are not serialized
     * by default and are written explicitly by writeObject.
     */
    private transient MultiFaceAtom[] atoms;

    private transient double[] weights = null;
    /**
     * Cached sum of weights, kept in step with weights by setWeights and readObject; 0 when
     * weights is null.
     */
    private transient double sumWeights = 0;
    
    /**
     * Creates an empty MAtomSetPoint
     */
    public MAtomSetPoint() {
        super(0, 0, 0);
        
        atoms = new MultiFaceAtom[0];
    }    


	/**
	 * Creates an MAtomSetPoint from the provided array of {@link MolAtom}-s.
	 * @param pts hosted atom array
	 */
	public MAtomSetPoint(MolAtom[] pts) {
		super(0, 0, 0);

		setAtoms(pts);
	}

    /**
     *  Creates an MAtomSetPoint clone of a given MAtomSetPoint.
     *
     *  @param mpLine parent MAtomSetPoint, which will be cloned
     *
     */

    public MAtomSetPoint(MAtomSetPoint mpLine) {
        super(mpLine);

        // Deep-copies each entry's faces so replaceAtom on the clone leaves the source unaffected.
        atoms = new MultiFaceAtom[mpLine.atoms.length];
        for (int i=0; i<atoms.length; i++)
        	atoms[i] = new MultiFaceAtom(mpLine.atoms[i].faces);

        setWeights(mpLine.weights);
    }


	/**
	 * Returns true if and only if the specified MAtomSetPoint 
     * is exactly equivalent to this one.
     *
	 * @param	mline	MAtomSetPoint to compare to this one.
	 *
	 */
    public boolean equals(MAtomSetPoint mline) {
        // Entries are compared in order, so the same atoms in a different order are not equal.
        if (atoms.length != mline.atoms.length)
        	return false;
        for (int i = 0; i < atoms.length; i++) {
        	if (!atoms[i].equals(mline.atoms[i]))
            	return false;
        }

        return super.equals(mline);
    }
    
	/**
     * Returns true if and only if the specified MPoint 
     * is exactly equivalent to this one.
	 */
	public boolean equals(MPoint p) {
		return (p instanceof MAtomSetPoint)
				&& equals((MAtomSetPoint) p);
	}

	public boolean equals(Object obj) {
		return (obj instanceof MAtomSetPoint)
				&& equals((MAtomSetPoint) obj);
	}

    /**
     * Clones the point
     */
    public Object clone() {
        return new MAtomSetPoint(this);
    }


    /**
     * Sets the atoms that will be included in the hard point
     *
     * @param pts array of {@link MolAtom} objects
     */
    public void setAtoms(MolAtom[] pts)  {
    	atoms = new MultiFaceAtom[pts.length];
    	for (int i=0; i<pts.length; i++)
    		atoms[i] = new MultiFaceAtom(pts[i]);
    }


    /**
     * Gets the atoms that are included in the hard point
     *
     */
    public MolAtom[] getAtoms() {
    	MolAtom ret[] = new MolAtom[atoms.length];
        for (int i=0; i<ret.length; i++)
        	ret[i] = atoms[i].getVisible();

        return ret;
    }


    /**
     * Checks if a given atom is attached to the current HardPoint object.
     *
     * @param a this atom is checked
     *
     * @return true if the given atom is attached to the current HardPoint object.
     */
    public boolean containsAtom(MolAtom a)  {
        for (int i=0; i<atoms.length; i++) {
        	if (atoms[i].contains(a))
        		return true;
        }

        return false;
    }


	/**
	 * Replaces one hosted atom by the other.
	 * @param pOld old atom
	 * @param pNew new atom
	 */
    public void replaceAtom(MolAtom pOld, MolAtom pNew)  {
        for (int i=0; i<atoms.length; i++)
        	atoms[i].replace(pOld, pNew);
    }


    /**
     * Counts the coordinates of the mean center of the host object.
     *
     * @param res DPoint3D of the calculated coordinates
     * @param t   transforms the object
     *
     */
    public void getLocation(DPoint3 res, CTransform3D t) {
    	// With an empty atom array and no weights, each coordinate ends up as 0/0, which is NaN.
    	double x = 0., y = 0., z = 0.;

	    double[] wei = weights;
	    if (wei != null) {
	        for (int i=0; i<atoms.length; i++) {
	            MolAtom a = atoms[i].getVisible();
	            // Weights are normalized by their sum, so {1, 3} places the point a quarter of the
	            // way from the first atom to the second. Atoms past the end of the array get
	            // weight 0, and a weight sum of 0 yields NaN or infinite coordinates.
	            double w = (i < wei.length) ? (wei[i] / sumWeights) : 0.;
	            x += w * a.getX();
	            y += w * a.getY();
	            z += w * a.getZ();
	        }
	    } else {
		    for (int i=0; i<atoms.length; i++) {
		        MolAtom a = atoms[i].getVisible();
	            x += a.getX();
	            y += a.getY();
	            z += a.getZ();
		    }

		    x /= atoms.length;
		    y /= atoms.length;
		    z /= atoms.length;
        }

        res.x = x;
        res.y = y;
        res.z = z;
        if (t != null)
            t.transform(res);
    }


    /**
     * Sets the location for the point by moving all hosted atoms.
     *
     * @param p target location
     * @param t   transforms the provided coordinates to the moved coordinates in 3D.
     *            Can be null, if no transformation is needed.
     *
     */
    public void setLocation(DPoint3 p, CTransform3D t) {
        // The current location is untransformed, so the target is mapped back through the inverse
        // transform before computing the shift.
        DPoint3 oldLoc = getLocation(null);
    	if (t != null) {
    		CTransform3D rev = new CTransform3D(t);
    		rev.invert();
            // Copies p so the caller's point is not changed by the inverse transform.
            p = new DPoint3(p);
    		rev.transform(p);
    	}
    	double dx = p.x - oldLoc.x;
        double dy = p.y - oldLoc.y;
        double dz = p.z - oldLoc.z;

        // Moves every visible atom by the same offset, which shifts the weighted or unweighted
        // center by that offset as well.
        for (int i = 0; i < atoms.length; i++) {
        	MolAtom a = atoms[i].getVisible();
            double x = a.getX() + dx;
            double y = a.getY() + dy;
            double z = a.getZ() + dz;
            a.setXYZ(x, y, z);
        }
    }



    /**
	 * Returns the clone of the current point.
     * Type of the line is ignored; all return values will be
     * typecasted to MAtomSetPoint type. 
     */
    public MPoint getPoint(int typ) {
		return new MAtomSetPoint(this);
    }


    /**
     * Returns the array of the current weight settings.
     */
    public double[] getWeights() {
    	double[] wei = weights;
    	if (wei != null) {
	        double[] res = new double[wei.length];
			System.arraycopy(wei, 0, res, 0, wei.length);
			wei = res;
    	}

    	return wei;
    }

    /**
     * Sets array of weights (i.e. relative positions) 
     * for all atoms in the point.
     * If array has less elements than atoms,
     * the rest will be assigned to zero.
     * If array is null, all atoms are weighted equally.
     * Weights will be internally normalized when adding up atom locations.
     */
    public void setWeights(double[] wei) {
    	if (wei != null) {
	        weights = new double[wei.length];
			System.arraycopy(wei, 0, weights, 0, wei.length);
			double sum = 0;
			for (int i = 0; i < wei.length; i++)
				sum += wei[i];
			sumWeights = sum;
    	} else {
    		weights = null;
    		sumWeights = 0;
    	}
    }

    /**
     * Always does nothing.
     */
    public void transform(CTransform3D t, int mode, CTransform3D total) {
    }

    /**
     * Always returns false.
     */
    public boolean isTransformable() {
    	return false;
    }


	/**
	 * Checks in the document if all the atoms under this point are present.
	 * @param doc	document
	 * @param vec Optional collection for atoms that are missing. 
	 * 			Can be null. Can be supplied from outside so multiple 
	 * 			check runs can have common result 
	 * @return true if all atoms are found, false if not
	 */
	public boolean checkValidity(MDocument doc, Collection<MolAtom> vec) {
        boolean ret = true;
		for (int i = 0; i < atoms.length; i++) {
        	boolean isThere = false;
        	MolAtom a = atoms[i].getVisible();
		    // An atom counts as present only if some chemical structure object in the document
		    // contains its current visible face.
		    for (int k = 0; k < doc.getObjectCount() && !isThere; k++) {
		        MObject obj = doc.getObject(k);
		        isThere = ((obj instanceof MChemicalStruct) && obj.containsAtom(a));
		    }
			if (!isThere) {
				ret = false;
				// Duplicates are skipped, so one collection can accumulate results over several
				// calls.
				if (vec != null && !vec.contains(a)) {
		    		vec.add(a);
		    	}
			}
        }
		
		return ret;
	}


	/**
	 * Does post-clone operations.
	 * Replaces each hosted atom by the atom at the same position
	 * in the corresponding structure of the new document.
	 * @param from original document
	 * @param to new document
	 */
	@Override
	public void finishCloning(MDocument from, MDocument to) {
    	for (int i = 0; i < atoms.length; i++ ) {
    		for (int k = 0; k < from.getObjectCount(); k++) {
    			MObject obj = from.getObject(k);
    			if ((obj instanceof MChemicalStruct)) {
    				// Relies on the target document having the same object order and atom order as
    				// the source; index k in from is used directly in to.
    				int atomIndex = ((MChemicalStruct)obj).getMoleculeGraph().getGraphUnion().indexOf(atoms[i].getVisible());
    				if (atomIndex >= 0) {
    					MolAtom newAtom = ((MChemicalStruct)to.getObject(k)).getMoleculeGraph().getGraphUnion().getAtom(atomIndex);
    					atoms[i] = new MultiFaceAtom(newAtom);
                        // Stops at the first structure holding the atom; if none holds it, the
                        // entry keeps its old faces.
                        break;
                    }
                }
            }
        }
    }


    /*
     * Stream format:
     *   + Version            : byte
     *   + Flags              : byte -- only from version 2
     *   + atoms.length       : int
     *   + for each atom: a MolAtom (version 0) or a MultiFaceAtom
     *   + if the weight flag is set:
     *       + weights.length     : int
     *       + for each weight:weights[i] : double
     */
    private static final byte OBJ_VERS = 2;
    private static final byte WEIGHT_FEATURE_BIT = 1;
    
	/**
	 * Writes the current version, so older readers that accept only lower versions reject this
	 * stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeByte(OBJ_VERS);

    	// The weight bit is set only when weights is non-null, so a null array and an empty array
    	// stay distinguishable after a round trip.
    	int flags = (weights != null) ? WEIGHT_FEATURE_BIT : 0x00;

    	out.writeByte(flags);
        int nAtoms = atoms.length; 
        out.writeInt(nAtoms);
        for (int i = 0; i < nAtoms; i++)
            out.writeObject(atoms[i]);

    	if ((flags & WEIGHT_FEATURE_BIT) != 0) {
    		int lWei = weights.length;
    		out.writeInt(lWei);
    		for (int i = 0; i < lWei; i++) {
    			out.writeDouble(weights[i]);
    		}
    	}

	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte version = in.readByte();
		if (version > OBJ_VERS) {
			throw new IOException("Cannot deserialize point object"+
							" with future version ("+version+")");
		}
			
    	byte flags = 0x00;
		// Version 0 and 1 streams have no flags byte and therefore never carry weights.
		if (version >= 2) {
	    	flags = in.readByte();
		}

        int nAtoms = in.readInt();
        atoms = new MultiFaceAtom[nAtoms];
        for (int i = 0; i < nAtoms; i++) {
        	// Version 0 streams store plain atoms, which are wrapped here; later versions store
        	// the wrapper objects directly.
        	if (version == 0) {
        		MolAtom a = (MolAtom)in.readObject();
        		atoms[i] = new MultiFaceAtom(a);
        	} else {
	            atoms[i] = (MultiFaceAtom) in.readObject();
        	}
        }
        if ((flags & WEIGHT_FEATURE_BIT) != 0) {
        	int wLen = in.readInt();
        	double[] wei = new double[wLen];
        	double sum = 0;
        	for (int i = 0; i < wLen; i++) {
        		double w = in.readDouble();
        		wei[i] = w;
        		sum += w;
        	}
        	weights = wei;
        	// The sum is recomputed on read because sumWeights is transient.
        	sumWeights = sum;
        } else {
        	weights = null;
        	sumWeights = 0;
        }


	}


	/**
	 * Holds the alternative atoms that can stand for one hosted atom, such as a superatom group
	 * member and the atom shown for it when the group is contracted or expanded.
	 */
	static class MultiFaceAtom implements Externalizable {
    	
    	private transient MolAtom[] faces;

    	public MultiFaceAtom() {
    		faces = new MolAtom[0];
    	}

    	public MultiFaceAtom(MolAtom a) {
    		if (getSgroupOf(a) != null) {
    			initSgroupAtom(a);
    		} else {
	    		faces = new MolAtom[1];
	    		faces[0] = a;
    		}
    	}

    	public MultiFaceAtom(MolAtom[] af) {
    		faces = new MolAtom[af.length];
    		System.arraycopy(af, 0, faces, 0, af.length);
    	}

    	/**
    	 * The first face that still has a parent is treated as the visible one; an atom removed
    	 * from every structure causes an exception.
    	 */
    	public MolAtom getVisible() {
	        for (int i = 0; i < faces.length; i++) {
	        	if (faces[i].getParent() != null)
	        		return faces[i]; 
	        }
	    	throw new RuntimeException("MultiFaceAtom does not have any visible face");
    	}

    	public boolean contains(MolAtom a) {
	        for (int i = 0; i < faces.length; i++) {
	        	if (faces[i] == a)
	        		return true; 
	        }
	        return false;
    	}

    	public void replace(MolAtom op, MolAtom np) {
	        for (int i = 0; i < faces.length; i++) {
	        	if (faces[i] == op)
	        		faces[i] = np; 
	        }
    	}

    	/**
    	 * Compares faces by identity and ignores their order. Duplicate faces can make arrays of
    	 * equal length compare equal even when their contents differ.
    	 */
    	public boolean equals(MultiFaceAtom mfp) {
	    	int len = faces.length;
	    	if (len != mfp.faces.length)
	    		return false;
	        for (int i = 0; i < len; i++) {
	        	boolean found = false;
	        	for (int k = 0; k < len; k++) {
	        		if (mfp.faces[k] == faces[i]) {
	        			found = true;
	        			break;
	        		}
	        	}
	        	if (!found) {
	        		return false;
	        	}
	        }
	        return true;
    	}
    	
		public boolean equals(Object obj) {
			return obj == this || 
					(obj != null && obj instanceof MultiFaceAtom
							&& equals((MultiFaceAtom) obj));
		}

		private void initSgroupAtom(MolAtom a) {
			SuperatomSgroup sg = getSgroupOf(a);
			faces = new MolAtom[2];
			faces[0] = a;
			// The second face is the attachment atom when the group is contracted, and the
			// superatom when it is expanded.
			if (sg.isContracted())
				faces[1] = sg.findAttachAtom();
			else 
				faces[1] = sg.getSuperAtom();
		}

		private static SuperatomSgroup getSgroupOf(MolAtom a) {
	        MoleculeGraph parent = a.getParent();
	        if (parent instanceof Molecule) {
	            Sgroup sg = ((Molecule)parent).findSgroupOf(a);
	            if (sg instanceof SuperatomSgroup) {
	            	return (SuperatomSgroup)sg;
	            }
	        }
	        return null;
		}
    	
		// serialization

		/*
		 * Version0
		 *
	     * + 0x00                : byte
	     * + atom.faces.length   : byte
	     * + for each face of atom: face : Object
		 */
		
		private static final int VERSION = 0;
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(VERSION);
			
			// The face count is written as a single byte, so more than 127 faces would be read
			// back as a negative length and fail.
			out.writeByte((byte) faces.length);
			for (int k = 0; k < faces.length; k++) {
				out.writeObject(faces[k]);
			}
		}


		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			
			byte version = in.readByte();
			if (version > VERSION) {
				throw new IOException("Cannot deserialize MultiFacePoint"+
						" object with future version ("+version+")");
			}

			faces = new MolAtom[in.readByte()];
			for (int k = 0; k < faces.length; k++) {
				faces[k] = (MolAtom)in.readObject();
			}
		}
    }

}
