/*
 * Presents a molecule's Dreiding force-field energy to a gradient optimiser. The variables are the
 * atom coordinates, flattened so that atom i, axis j sits at index 3*i+j. The value and gradient
 * are the energy and its derivatives multiplied by scale. setVariables writes straight into the
 * myMolecule coordinates that the Dreiding object was built on and clears both caches, so value
 * and gradient are recomputed lazily on the next request.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;

public class FunctionAdapter implements GradientOptimization.FunctionToMinimize {

    public boolean isCancelled() {

        // A corrupted Dreiding state counts as cancellation, whether or not a canceller is set.
        if (dr.getCorrupted()) return true;

        if (canceller == null) return false;
        else return canceller.isCancelled();
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    public Molecule updateMolecule() {
        // After the Molecule constructor, mol is the caller's molecule, so its coordinates are
        // overwritten in place; otherwise a copy of the original is made once and reused.
        if (mol==null) mol = myMol.getOriginalMolCopy();
        mol.setDim(3);
        for (int i=0; i<myMol.a; i++) {
            mol.getAtom(i).setXYZ(myMol.coord[i][0], myMol.coord[i][1], myMol.coord[i][2]);
        }
        return mol;
    }

public myMolecule getMyMol() {
    return myMol;
}

public void invalidate() {
  energyValid = false;
  gradientValid = false;
}

public FunctionAdapter(myMolecule myMol) {
    this.myMol = myMol;
    varsize = this.myMol.a*3;
    dr = new Opt3D.Dreiding(this.myMol, null);
    gradient = new double[varsize]; 
    variables = new double[varsize];
}

public FunctionAdapter(Molecule mol) {
    this.mol = mol;
    SelectionMolecule tmpMol = new SelectionMolecule();
    // The optimiser works on a clone, so mol changes only when updateMolecule copies coordinates
    // back.
    mol.clonecopy(tmpMol);
    myMol = new myMolecule(tmpMol, null, null);

    varsize = myMol.a*3;
    dr = new Opt3D.Dreiding(myMol, null);
    gradient = new double[varsize]; 
    variables = new double[varsize];
}

public double[] getVariables() {
	int vIndex=0;
    for (int i=0; i<myMol.a; i++) {
	for (int j=0; j<3; j++) {
	    variables[vIndex++] = myMol.coord[i][j];
	}
    }
    // The same array is returned on every call and is overwritten by the next call.
    return variables;
}

public double getFunctionValue() {
  if (!energyValid) {
      energy = dr.getEnergy(true);
      energyValid = true; 
  }
  return energy*scale;
}

public double[] getFunctionGradient() {

    // getFunctionValue runs first, so the derivatives are read after an energy evaluation at the
    // current coordinates.
    if (!gradientValid) {
	// derive energy, we need energy and gradient too
	getFunctionValue();

	for (int i=0; i<myMol.a; i++) {
	    for (int j=0; j<3; j++) {
		int vIndex = i*3+j;
		double[][] gr = dr.getDeriv();
		gradient[vIndex] = gr[i][j]*scale;
	    }
	}
	gradientValid = true; 
    }
    return gradient;
}

public void clearDreidingCorrupted() {
    dr.clearCorrupted();
}

public boolean setVariables(double[] variables) {
	if (variables.length != varsize)
	    throw new IndexOutOfBoundsException("Variable size mismatch");
  // Caches are cleared before the coordinates change, so no stale energy or gradient survives a
  // variable update.
  invalidate();
    int vIndex=0;

  for (int i=0; i<myMol.a; i++) {
      for (int j=0; j<3; j++) {
    	  myMol.coord[i][j] = variables[vIndex++];
      }
  }

  return true;
}

public void print() {
    print(null);
}

private static FileOutputStream molOut = null;
private static MolExporter mExporter = null;

public void print(String msg) {

    // Each call reopens this file in append mode in the working directory, writes one SD record
    // and closes it again; failures are printed, not thrown.
    String fileName = "optimizationDebug.sdf";

    System.err.println("Appending molecule to \""+fileName+"\".");

    try { 

        if (molOut == null) {
            molOut = new FileOutputStream(fileName, true);
            mExporter = new MolExporter(molOut, "sdf");
        }

        Molecule mol = myMolecule.constructMolecule(myMol);
        mol.setProperty("CLEAN3D.TIMESTAMP", CleanArgs.getFormattedElapsedTime());
        if (msg != null) mol.setProperty("CLEAN3D.OPTMSG", msg);

        mExporter.write(mol);
        molOut.close();
        molOut = null;

    } catch (Exception e) {
      e.printStackTrace();
    }

}

myMolecule myMol = null;
Molecule mol = null;
Opt3D.Dreiding dr = null;
boolean energyValid = false;
boolean gradientValid = false;

// Scale applied to energy and gradient
double scale = 1.5936001019904065e-3; 

double[] variables = null;
double[] gradient = null;

double energy = 0; // careful: this must match with gradient!!!

/**
 * Three per atom, fixed at construction; setVariables rejects any other length.
 */
int varsize;

SimpleCanceller canceller = null;
}
