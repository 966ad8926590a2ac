package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.SparseArray;

import java.util.Vector;

/** Base class of internal coordinates (distance, angle, torsion etc.) */   
public abstract class InternalCoordinate {

	/** Cartesian coordinates of the atoms specified in indeces */
	private double[] cartesianCoordinates = null;
	
	/** Specifies atom indeces the cartesian coordinates belong to */
	private int[] indeces = null;
	
	/** Type of the internal coordinate, -1 if not set */
	private int type = -1;
	
	/** subclasses can use this member to store the B matrix line */
	protected BMatrixLine bMatLine = null;
	
	protected InternalCoordinate(double[] cartesianCoordinates,int[] ind){
		this.cartesianCoordinates = cartesianCoordinates;
		indeces = ind;
	}
	
	private InternalCoordinate(){}

	/** @return the INT_COO type of the internal coordinates */
	public int getType(){
		return type;
	}
	
	protected void setType(int type){
		this.type = type;
	}
	
	/** @return the atom indeces describing the arrangement */
	public int[] getAtomIndeces(){
		return indeces;
	}
	
	/** Returns current value of the internal coordinates. */
	public abstract double getValue();
	
	/** Method to correct the value change, returns the value unchanged by default */
	public double checkValueChange(double oldValue){
		return oldValue;
	}
	
	/** Returns the line describing the part of the geometrical transformation of this coordinates at the position of x0 (in Cartesian)*/
	public abstract BMatrixLine getBMatrixLine();
	
	public abstract double[] fillBMatrixLine(double[] vec);
	
	/**
	 * @return the current Cartesian coordinates of the local arrangement, containing only the atoms specified in indeces 
	 */
	public double[] getCartesianCoordinates(){
		return cartesianCoordinates;
	}
	
	public void setCartesianCoordinates(double[] cc){
		cartesianCoordinates = cc;
	}
	
	/**
	 * Looks for common indeces of 2 ordered integer arrays, returns pairs of
	 * positions (in indi, in indj) or null if none was found
	 */
	public static int[][] mergeIndeces(int[] indi,int[] indj){

		Vector vres = new Vector();
		int i=0,j=0;

		// Each entry of indj is searched for in indi, both arrays being ordered.
		for(;i<indj.length && j<indi.length;i++){

		// skip the indeces of indi below indj[i]
		while(j<indi.length && indi[j] < indj[i]){
			j++;
		}

		System.err.println("Merge: I:, J: "+i+", "+j);
		// Printed only while j still points into indi.
		if(j<indi.length)
			System.err.println("Merge: Ind(I):, Ind(J): "+indj[i]+", "+indi[j]);

		if(j<indi.length && indj[i] == indi[j]){
			int[] cw = new int[2];
			cw[0] = j;
			cw[1] = i;
			vres.addElement(cw);
			j++;
		}
		}

		// Pairs are returned as {position in indi, position in indj}.
		if(vres.size()==0)
			return null;
		else
			return (int[][])vres.toArray(new int[vres.size()][]);
	}

	protected void setIndeces(int[] ind){
		indeces = ind;
		// Each atom owns three B matrix values, one per Cartesian axis, so lengths must match
		// three per index.
		if(bMatLine != null && ind.length*3 != bMatLine.lineElements.length)
			throw new UnsupportedOperationException("Array mismatch.");
	}

	public class BMatrixLine{

		/** B matrix line specification */
		protected int[] atomIndeces = null;

		/** B matrix line specification */
		protected double[] lineElements = null;

		/** created an instance with the indeces and the double array describing the part of the B matrix */
		public BMatrixLine(int[] ind, double[] vals){
			atomIndeces = ind;
			// Rejects a value array not holding exactly three values per atom index.
			if(vals.length != ind.length*3)
				throw new UnsupportedOperationException("Array mismatch in BMatrixLine.");
			lineElements = vals;
		}
		
		/** @return the B matrix line array of values */
		public double[] getLineArray(){
			return lineElements;
		}
		
		/** @return the atom indeces for the corresponding values to be filled in in a correct way */
		public int[] getAtomIndeces(){
			return atomIndeces;
		}

		/** Adds the new B matrix line to the current B matrix line, returns null if is not compatible (indeces)*/
		public BMatrixLine add(BMatrixLine b){

			BMatrixLine res = null;

			int[][] mergeInd = mergeIndeces(getAtomIndeces(),b.getAtomIndeces());

			if(mergeInd == null){
				// no common indeces
				return null;
			}

			int[] ri = new int[mergeInd.length];
			double[] va = new double[mergeInd.length*3];
			// res wraps ri and va before they are filled, so the loop fills the returned line.
			if(res == null)
				res = new BMatrixLine(ri,va);

			for(int i=0;i<mergeInd.length;i++){
				int[] tmi = mergeInd[i];
				// Atom numbers come from the outer coordinate's indeces, not from this line's
				// atomIndeces.
				ri[i] = indeces[tmi[0]];
				va[i*3] = lineElements[tmi[0]*3]+b.getLineArray()[tmi[1]*3];
				va[i*3+1] = lineElements[tmi[0]*3+1]+b.getLineArray()[tmi[1]*3+1];
				va[i*3+2] = lineElements[tmi[0]*3+2]+b.getLineArray()[tmi[1]*3+2];
			}
			return res;
		}

		/** @return the dot product of the 2 B matrix lines this and newOne (do not change the values this or newOne) */
		public double dot(BMatrixLine newOne){

			int[][] mergeInd = mergeIndeces(getAtomIndeces(),newOne.getAtomIndeces());

			if(mergeInd == null){
				// no common indeces
				return 0;
			}

			double dotRes = 0;
			for(int i=0;i<mergeInd.length;i++){
				int[] tmi = mergeInd[i];
				// Only atoms common to both lines contribute, each with its three axis products.
				dotRes = dotRes + lineElements[tmi[0]*3]*newOne.getLineArray()[tmi[1]*3]+lineElements[tmi[0]*3+1]*newOne.getLineArray()[tmi[1]*3+1]+lineElements[tmi[0]*3+2]*newOne.getLineArray()[tmi[1]*3+2];
			}

			return dotRes;
		}



		/** Do an add operation with the vector already scaled by a scalar, the new B matrix line is created within a new object and returned */
		public BMatrixLine scaleAndAdd(double sc, BMatrixLine b){

			BMatrixLine res = null;

			int[][] mergeInd = mergeIndeces(getAtomIndeces(),b.getAtomIndeces());

			if(mergeInd == null){
				// no common indeces
				return null;
			}

			int[] ri = new int[mergeInd.length];
			double[] va = new double[mergeInd.length*3];
			if(res == null)
				res = new BMatrixLine(ri,va);

			for(int i=0;i<mergeInd.length;i++){
				int[] tmi = mergeInd[i];
				ri[i] = indeces[tmi[0]];
				// Only b's values are scaled by sc; this line's values are added unscaled.
				va[i*3] = lineElements[tmi[0]*3]+sc*b.getLineArray()[tmi[1]*3];
				va[i*3+1] = lineElements[tmi[0]*3+1]+sc*b.getLineArray()[tmi[1]*3+1];
				va[i*3+2] = lineElements[tmi[0]*3+2]+sc*b.getLineArray()[tmi[1]*3+2];
			}
			return res;
		}

	}
	
	/** Dot products of all pairs of B matrix lines, stored as sparse rows */
	SparseArray[] BBtMul(BMatrixLine[] b){

		SparseArray[] res = new SparseArray[b.length];

		for(int i=0;i<b.length;i++){
			IntVector ii = new IntVector();
			DoubleVector dv = new DoubleVector();
			// calc dot
			for(int j=0;j<b.length;j++){
				double df = b[i].dot(b[j]);
				// Zero products are left out, keeping only nonzero entries per row.
				if(df != 0){
					ii.addElement(j);
					dv.addElement(df);
				}
			}

			res[i] = new SparseArray(ii.toArray(),dv.toArray());
		}

		return res;
	}
}
