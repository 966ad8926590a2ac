package beldetia.marvin.modelling.debug;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.linalg.GradientOptimization.FunctionToMinimize;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;

/**
 * TestClass that wraps a FunctionToMinimize and compares the results of
 * getFunctionGradient() to a numeric gradient. In case of mismatch it prints
 * out all data. This class also checks if the variables are the same
 * (only if setVariables are called).<br>
 * It is a method decorator pattern, every method is delegated forward to the
 * base class.
 *  
 *
 */
public class ForceFieldChecker implements FunctionToMinimize {

	/**
	 * Ensures only the first gradient error saves the molecule unless printAll is set.
	 */
	private boolean molSaved=false; // true if a molecule is already saved
	private FunctionToMinimize base=null;
	private ForceField baseff=null;
	private Molecule fragmol=null;
	private double[] lastVarSet=null;
	private boolean printAll=false;	// save the molecule on every gradient error
	private boolean skipNum=false;	// skip num gradient calculation

	private double[] varbf=null; // buffer
	private double[] gradb=null; // buffer for gradient numeric

	/**
	 * Forward-difference step sizes from 1e-3 down to 1e-11, tried in order when reporting an
	 * error.
	 */
	private double[] stepeps=new double[]{
		0.001,  0.0001,  0.00001,
		0.000001,0.0000001, 0.00000001,
		0.000000001,0.0000000001,0.00000000001
	};
	/**
	 * Index of the step used for the routine check, 0.00001; it is starred in the error report.
	 */
	private int stepepsToWatch=2;

	/** 
	 * Constructor.
	 * @param fragmol To_separate: gives an opportunity to save the coords onto disk. 
	 *  	If given mol is null, the molecule is not saved.
	 */
	public ForceFieldChecker(FunctionToMinimize base,
							 Molecule fragmol,
							 boolean printAll,
							 boolean skipNum
							 ) {
		this.base=base;
		this.fragmol=fragmol;
		this.printAll=printAll;
		this.skipNum=skipNum;
		// Energy and force-field gradient are only added to the saved molecule when the base is a
		// ForceField.
		if(base instanceof ForceField) baseff=(ForceField)base;
	}

	public boolean isCancelled() { return base.isCancelled();}
	public double[] getVariables() {
		return base.getVariables();
	}
	public double getFunctionValue() {
		return base.getFunctionValue();
	}

	/**
	 * Throws if the base's variables differ from the last array passed to setVariables, so a base
	 * that alters its own coordinates is caught; does nothing until setVariables has been called.
	 */
	private void checkFFVars(){
		if(lastVarSet==null) return;
		double[] v = base.getVariables();
		if(v.length != lastVarSet.length)
			throw new UnsupportedOperationException("Variable size mismatch");
		for (int i=0;i<v.length;i++){
			if(v[i] != lastVarSet[i])
				throw new UnsupportedOperationException("Variable mismatch");
		}
	}


	/**
	 * Returns the numeric gradient for the given step size.
	 */
	public static double[] getNumericGradient(FunctionToMinimize ff, double eps){
		double[] v;
		double f;
		double[] drv = null;
		v = ff.getVariables();
		f = ff.getFunctionValue();
		drv = new double[v.length];
		fillNumericGradient(ff, eps,f,v,drv);
		return drv;
	}

	/**
	 * Forward difference per variable, drv[i] = (f(v + eps*e_i) - f0) / eps; for example f0=1.0,
	 * f2=1.00002, eps=0.00001 gives 2.0. v is changed in place and each entry is restored
	 * afterwards, and the base ends set to the original v.
	 */
	private static void fillNumericGradient(FunctionToMinimize ff,
			double eps,double f0,double[] v,double[] drv) {
		double f2;
		for (int i=0;i<drv.length;i++){
			double vi_bk = v[i];
			v[i] += eps;
			ff.setVariables(v);
			f2 = ff.getFunctionValue();
			drv[i] = (f2-f0)/eps;

			v[i] = vi_bk;
			ff.setVariables(v);
			f2 = ff.getFunctionValue();
			// After restoring v[i] the function value must equal f0 exactly, otherwise the base
			// keeps state beyond its variables.
			if(f2!=f0) throw new UnsupportedOperationException(
				"Energy mismatch. Before: "+f0+" after: "+f2
			);
		}
	}

	/**
	 * Compares the gradient of the base with a numeric gradient. In case
	 * of invalid values or mismatch prints out the differences for all
	 * step sizes and appends the molecule to a file if one is given.
	 */
	public double[] getFunctionGradient()  {
		////////////////// initialize
		checkFFVars();
		double[] v = base.getVariables();
		checkFFVars();
		double f = base.getFunctionValue();
		checkFFVars();
		// Buffers are sized on the first call, so later calls assume the same variable count.
		if(varbf==null){
			varbf = U.clone(v);
			gradb = new double[v.length];
		} else {
			U.copyTo(varbf,v);
		}
		// The analytic gradient is taken before the numeric pass, because fillNumericGradient
		// moves the base through perturbed points.
		double[] grad = base.getFunctionGradient();
		checkFFVars();
		boolean error=false;
		///////////////////////
		if(!U.isDoubleOK(f)) error=true;
		if(!skipNum){
			fillNumericGradient(base,
				stepeps[stepepsToWatch],
				f,v,gradb);
			checkFFVars();
		}
		if(!U.isDoubleOK(f) ||
			!U.isDoubleOK(grad) ||
			!U.isDoubleOK(gradb)
		) error=true;
		else if(!skipNum) {
			double dif = U.maxDiff(grad,gradb);
			// An error is flagged when the largest single-component difference between the
			// analytic and numeric gradients exceeds 0.01.
			if(dif>0.01) error=true;
		}

		if(error) {
			Molecule molnow=null;
			// Without a molecule nothing is saved; without printAll only the first error is saved.
			if( fragmol!=null &&
				(printAll || !molSaved)
			) {
				molSaved=true;
				molnow=fragmol.cloneMolecule();
			}
			double agabs=V.vectLen(grad);

			long timestamp=System.currentTimeMillis();
			System.err.println("Gradient error."+
				"	agabs="+agabs+
				"	f="+f+
				"	timestamp="+timestamp
			);
			// Each step size overwrites gradb, so after the loop it holds the gradient for the
			// smallest eps.
			for(int i=0;i<stepeps.length;i++){
				fillNumericGradient(base, stepeps[i],f,v,gradb);
				double gradabs=V.vectLen(gradb);
				double dabs=V.vectLen(grad,gradb);
				System.err.println(
					"	"+((i==stepepsToWatch)?"*":" ")+
					"eps="+stepeps[i]+
					"	ngabs="+gradabs+
					"	dabs="+dabs
				);
				if (molnow!=null){
					molnow.setProperty(
						"CLEAN3D.EPS"+i,
						""+stepeps[i]
					);
					molnow.setProperty(
						"CLEAN3D.NGRADABS"+i,
						""+gradabs
					);
					molnow.setProperty(
						"CLEAN3D.ANGRDDIFFABS"+i,
						""+dabs
					);
					molnow.setProperty(
						"CLEAN3D.AGRAD"+i,
						U.sel(grad));
					molnow.setProperty(
						"CLEAN3D.NGRAD"+i,
						U.sel(gradb));
					molnow.setProperty(
						"CLEAN3D.ANGRADDIFF"+i,
						U.sel(V.minus(grad,gradb)));
				}
			}
			if(molnow!=null) {
				molnow.setProperty(
					"CLEAN3D.timestamp",
					""+timestamp
				);
				molnow.setProperty(
					"CLEAN3D.AGRADABS",
					""+agabs
				);
				molnow.setProperty(
					"CLEAN3D.FVALUE",
					""+f
				);
				if(baseff!=null){
					molnow.setProperty(
						"CLEAN3D.ENERGY",
						""+baseff.getEnergy()
					);
					molnow.setProperty(
						"CLEAN3D.FORCEFIELDGRAD",
						U.sel(baseff.getForceFieldGradient())
					);
				}
				// The saved molecule takes the coordinates of v, the point at which the mismatch
				// was found.
				ConformersDescriptor.writeCoords(
					molnow,
					U.splitTo3D(v)
				);
				String suffix=".mrvmultiple";
				String fname="gradientMismatch"+suffix;
				System.err.println("Appending molecule to \""+fname+"\".");
				MolExporter mex;
				FileOutputStream out;
				try  {
					// Opened in append mode, so every saved error is added to the same file in the
					// working directory.
					out = new FileOutputStream(fname,true);
					mex = new MolExporter(out,"mrv");
					mex.write(molnow);
					out.flush();
					out.close();
				} catch(Exception exc){
					exc.printStackTrace();
				}
			}

		}
		return grad;
	}
	/**
	 * @return the base
	 */
	public FunctionToMinimize getBase() {
		return base;
	}


	public boolean setVariables(double[] x) {
		// The first setVariables call fixes the variable count; any later call with another length
		// throws.
		if(lastVarSet==null) lastVarSet=new double[x.length];
		if(x.length!=lastVarSet.length)
			throw new UnsupportedOperationException("Variable size mismatch");
		U.copyTo(lastVarSet,x);
		return base.setVariables(x);
	}

	public void print() {
		base.print();
	}
	public void print(String title) {
		base.print(title);
	}

}
