package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * Stores the 3D geometric information of the bicyclo system around a certain
 * atom (the atom, where the two bridges converge). Objects of this type are not immutable,
 * they may be used for both specifying and retrieving stereoinformation.
 */
public class BicycloStereoDescriptor{
	
	/**
	 * Internal codes name the bridges as stored in bridge1 and bridge2; the public codes below
	 * name them by index.
	 */
	private static final int TOWARDS_BRIDGE_1 = 1;
	private static final int TOWARDS_BRIDGE_2 = 2;
	
	public static final int TOWARDS_HIGHER_BRIDGE = 4;
	public static final int TOWARDS_LOWER_BRIDGE = 5;
    public static final int TOWARDS_EITHER_BRIDGE = 6;
	
	/**
	 * Holds TOWARDS_BRIDGE_1, TOWARDS_BRIDGE_2 or TOWARDS_EITHER_BRIDGE, never a public higher or
	 * lower code.
	 */
	private int innerStereo;
	private MolAtom connectionAtom;
	MolAtom[] bridge1;
	MolAtom[] bridge2;
	
	/**
     * Creates a default descriptor.
	 */
	BicycloStereoDescriptor(){
	}
	
    /**
     * Creates a descriptor based on the supplied configuration.
     * @param connectionAtom the connection atom (the atom, where the two bridges converge)
     * @param stereo one of {@link #TOWARDS_HIGHER_BRIDGE TOWARDS_HIGHER_BRIDGE},
     *               {@link #TOWARDS_LOWER_BRIDGE TOWARDS_LOWER_BRIDGE} or
     *               {@link #TOWARDS_EITHER_BRIDGE TOWARDS_EITHER_BRIDGE} (if no
     *               3D data is available for this bicyclo description).
     * @param firstBridge an array of {@link MolAtom MolAtoms} comprising the first
     *                    bridge; the order of the atoms is described by the order of the array elements.
     * @param secondBridge an array of {@link MolAtom MolAtoms} comprising the second
     *                    bridge; the order of the atoms is described by the order of the array elements.
     */
	public BicycloStereoDescriptor(MolAtom connectionAtom, int stereo, MolAtom[] firstBridge, MolAtom[] secondBridge){
		this.connectionAtom = connectionAtom;
		// The bridge with the larger highest atom index is stored in bridge1; on a tie the second
		// bridge is taken as higher.
		bridge1 = getHigherIndexed(firstBridge, secondBridge);
		bridge2 = getLowerIndexed(firstBridge, secondBridge);
		
        // The public code is turned into a bridge-relative one here; any other value throws.
        switch (stereo) {
            case BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE:
                innerStereo = BicycloStereoDescriptor.TOWARDS_BRIDGE_1;
                break;
            
            case BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE:
                innerStereo = BicycloStereoDescriptor.TOWARDS_BRIDGE_2;
                break;
                
            case BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE:
                innerStereo = BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE;
                break;

            default:
                throw new IllegalArgumentException("Invalid stereo");
        }
	}
	
	/**
	 * The connection atom is the atom, where the two bridges converge.
	 * @return
	 */
	public MolAtom getConnectionAtom(){
		return connectionAtom;
	}
	
	/**
     * Returns the index of the connection atom.
     * @see BicycloStereoDescriptor#getConnectionAtom()
     * @return
	 */
	public int getConnectionAtomIndex(){
		return connectionAtom.getParent().indexOf(connectionAtom);
	}
	
	/**
     * Returns the stereo configuration described by this descriptor.
     * @return one of {@link #TOWARDS_HIGHER_BRIDGE TOWARDS_HIGHER_BRIDGE},
     *               {@link #TOWARDS_LOWER_BRIDGE TOWARDS_LOWER_BRIDGE} or
     *               {@link #TOWARDS_EITHER_BRIDGE TOWARDS_EITHER_BRIDGE} (if no
     *               3D data is available for this bicyclo description).
	 */
	public int getStereoValue(){
	    // No direction is stored, so the index comparison below is skipped.
	    if(innerStereo == BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE){
	        return BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE;
	    }
		// Atom indexes are read again from the parent molecule, so if atoms were renumbered the
		// higher bridge may now be bridge2 and the answer flips.
		if(bridge1 == getHighBridgeAtoms()){
			if(innerStereo == BicycloStereoDescriptor.TOWARDS_BRIDGE_1){
				return BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE;
			}else{
				return BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE;
			}
		}else{
			if(innerStereo == BicycloStereoDescriptor.TOWARDS_BRIDGE_1){
				return BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE;
			}else{
				return BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE;
			}			
		}
	}
	
	/**
	 * Returns the bridge atoms having a higher index value.
	 * @return
	 */
	public MolAtom[] getHighBridgeAtoms(){
		return getHigherIndexed(bridge1, bridge2);
	}
	
    /**
     * Returns the bridge atoms having a lower index value.
     * @return
     */
	public MolAtom[] getLowBridgeAtoms(){
        return getLowerIndexed(bridge1, bridge2);
	}
	
	/**
	 * Returns the index values of the atoms comprising the high bridge.
	 * @return
	 */
	public int[] getHighBridgeAtomIndexes(){
		return getBridgeIndexes(getHighBridgeAtoms());
	}
	
    /**
     * Returns the index values of the atoms comprising the low bridge.
     * @return
     */
	public int[] getLowBridgeAtomIndexes(){
        return getBridgeIndexes(getLowBridgeAtoms());
	}

    
    /**
     * Returns the atoms having a higher index value.
     * @return
     */
    private MolAtom[] getHigherIndexed(MolAtom[] bridge1, MolAtom[] bridge2){
        // Compares the largest index in each bridge; with 3,7 against 5,6 the first bridge is
        // higher because 7 is greater than 6.
        return (getHighestIndexOfBridge(bridge1) > getHighestIndexOfBridge(bridge2)) ? bridge1 : bridge2;
    }
    
    /**
     * Returns the atoms having a fewer index value.
     * @return
     */
    private MolAtom[] getLowerIndexed(MolAtom[] bridge1, MolAtom[] bridge2){
        return (getHighestIndexOfBridge(bridge1) > getHighestIndexOfBridge(bridge2)) ? bridge2 : bridge1;
    }

    /**
     * Needs at least one atom; an empty bridge gives an index out of bounds error.
     */
    private int getHighestIndexOfBridge(MolAtom[] atoms){
        int[] ids = getBridgeIndexes(atoms);
        int i = ids[0];
        for(int j=1; j<ids.length; j++){
            if(ids[j] > i){
                i = ids[j];
            }
        }
        return i;
    }
    
    private int[] getBridgeIndexes(MolAtom[] bridge){
        int[] bridgeIndexes = new int[bridge.length];
        for(int i=0; i<bridgeIndexes.length; i++){
            // Each index is looked up in the atom's own parent, so every atom must be attached to
            // a molecule.
            bridgeIndexes[i] = bridge[i].getParent().indexOf(bridge[i]);
        }
        return bridgeIndexes;
        
    }
    
    /**
     * Reads fields in the order write puts them; the parent p is passed on but not used while
     * reading.
     */
    void read(ObjectInputStream ois, MoleculeGraph p) throws IOException, ClassNotFoundException{
        innerStereo = ois.readInt();
        connectionAtom = (MolAtom)ois.readObject();
        bridge1 = readAtoms(ois, p);
        bridge2 = readAtoms(ois, p);
    }
    
    private MolAtom[] readAtoms(ObjectInputStream ois, MoleculeGraph p) throws IOException, ClassNotFoundException{
        // A null bridge is written with length 0 and so comes back as an empty array, not as null.
        int atomNo = ois.readInt();
        MolAtom[] atoms = new MolAtom[atomNo];
        for(int i=0; i<atoms.length; i++){
            atoms[i] = (MolAtom)ois.readObject();
        }
        return atoms;
    }

    /**
     * The stored inner code is written, not the public value, so read must restore the same
     * bridge1 and bridge2 order.
     */
    void write(ObjectOutputStream ois) throws IOException{
        ois.writeInt(innerStereo);
        ois.writeObject(getConnectionAtom());
        writeAtoms(ois, bridge1);
        writeAtoms(ois, bridge2);
    }
    
    private void writeAtoms(ObjectOutputStream ois, MolAtom[] atoms) throws IOException{
        int atomNo = atoms != null ? atoms.length : 0;
        ois.writeInt(atomNo);
        if(atomNo>0){
            for(int i=0; i<atoms.length; i++){
                ois.writeObject(atoms[i]);
            }
        }
    }

	public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(getConnectionAtomIndex());
        sb.append(", ");
        int stereo = getStereoValue();
        switch(stereo){
            case BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE:
                sb.append("THB, ");
                break;
            case BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE:
                sb.append("TLB, ");
                break;
            // No break is needed since default only breaks.
            case BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE:
                sb.append("TEB, ");
            default:
                break;
        }
        sb.append("[");
        // The indexes are sorted for output only; the bridge order itself is not changed.
        int[] lowIndexes = getLowBridgeAtomIndexes();
        Arrays.sort(lowIndexes);
        for(int index : lowIndexes){
            sb.append(Integer.toString(index));
            sb.append(" ");
        }
        sb.append("], [");
        int[] highIndexes = getHighBridgeAtomIndexes();
        Arrays.sort(highIndexes);
        for(int index : highIndexes){
            sb.append(Integer.toString(index));
            sb.append(" ");
        }
        sb.append("]");
        sb.append("]");
        return sb.toString();
	}
}
