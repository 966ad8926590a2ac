package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.DesEncrypter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creating logP fragments for MarvinCalc using both built-in and vendor supplied dataset in a file.
 */
public class logPFragmentCreator {
	
	/**
	 * The order matters: ionic groups are matched on the dearomatized form, then the molecule is
	 * aromatized again.
	 */
	static void setStandardForm(Molecule m) {
        m.dearomatize();
        standardizeIonicGroups(m);
        m.aromatize(1);
	}
	
	private static void standardizeIonicGroups(Molecule m) {
		int aindex;
		MolAtom atom;

		// Atoms are walked from the highest index down, so removing a hydrogen in transformIonic
		// does not shift atoms still to be visited.
		for (aindex = m.getAtomCount() - 1; aindex >= 0; --aindex) {
			atom = m.getAtom(aindex);
			// is cationic nitrogen neighbour of charged O
			if(atom.getAtno() == 7 && atom.getCharge() == 1) {
				int rad = atom.getRadical();
				// Positive nitrogen atoms with these radical values are left unchanged.
				if(rad == 2 || rad == 6 || rad == 10) {
					continue;
				}
				for (int nIndex = atom.getBondCount() - 1; nIndex >= 0; --nIndex) {
					MolAtom nb = atom.getLigand(nIndex);
					if(nb.getAtno() == 8){ // Nitogen neigbour is an oxygen
						MolBond oBond = atom.getBond(nIndex);
						if (oBond.getType() == MolBond.SINGLE && nb.getCharge() == -1) {
							//neighbour O is charged
							transformIonic(m, atom, nb, oBond);
							// Only the first matching O(-) on a given nitrogen is converted.
							break;
						}
					}
				}
			} else if(atom.getAtno() == 16 && atom.getCharge() == 1) {
				//find S(+)-O(-) with at least two single bonded carbon neighbours
				int carbneighbour = 0;
				MolBond chargedBond = null;
				MolAtom chargedO = null;
				for (int nIndex = atom.getBondCount() - 1; nIndex >= 0; --nIndex) {
					MolAtom nb = atom.getLigand(nIndex);
					if(nb.getAtno() == 8){ // Sulfur neigbour is an oxygen
						MolBond oBond = atom.getBond(nIndex);
						if (oBond.getType() == MolBond.SINGLE && nb.getCharge() == -1) {
							//neighbour O is charged
							chargedBond = oBond;
							chargedO = nb;
						}
					} else if(nb.getAtno() == 6 && atom.getBond(nIndex).getType() == MolBond.SINGLE && nb.getCharge() == 0) {
						carbneighbour++; //single bonded uncharged neighbour carbon
					}
				}
				// A sulfur is converted only with at least two single-bonded neutral carbon
				// neighbours. If several O(-) atoms match, only the last one found is used.
				if(chargedBond != null && carbneighbour >= 2) {
					transformIonic(m, atom, chargedO, chargedBond);
				}
			}
		}
	}

	/**
	 * Turns the charged pair X(+)-O(-) into a neutral form. The bond stays single if a hydrogen is
	 * available on X, and becomes double otherwise.
	 */
	private static void transformIonic(Molecule m, MolAtom atom, MolAtom neighbour, MolBond Bond){
		MolAtom source = (atom.getCharge() > 0) ? atom : neighbour;

		int newType = MolBond.DOUBLE;

		int hCount = source.getImplicitHcount();
		if(hCount <= 0){ // X(+) -> X, no H atom: find H neightbour and remove it
			int nnBCount = source.getBondCount();
			for (int nIndex = nnBCount - 1; nIndex >= 0; --nIndex) {
				MolAtom nb = source.getLigand(nIndex);

				// One explicit hydrogen on the charged atom is removed, and the bond then stays
				// single.
				if(nb.isImplicitizableH(0)){
					m.removeAtom(nb);
					newType = MolBond.SINGLE;
					break;
				}
			}
		} else 	{ // X(+) -> X(H), there is a H: neutralize
			newType = MolBond.SINGLE;
		}

		Bond.setType(newType);
		atom.setCharge(0);
		neighbour.setCharge(0);

		// fixing N/S, S/O etc
		atom.valenceCheck();
		neighbour.valenceCheck();
	}

	/**
	 * Reads the fitted logP parameters from the parameter file.
	 *
	 * @param atomIdslength length of atom Id
	 * @param parameterFileName the name of the parameter file
	 * @return parameter sting
	 */
	private static String setFittedlogPparameters(int atomIdslength, String parameterFileName) {
		File file = new File(parameterFileName);
		String lineSep = System.getProperty("line.separator");
		String line;
		String str = "";
		double[] dArrtmp =new double[atomIdslength];
		try {
			BufferedReader f = new BufferedReader(new FileReader(file));
			int i = 0;
			while((line = f.readLine()) != null){
				str += line + lineSep;
				try{
					dArrtmp[i] = Double.parseDouble(line);
				} catch(NumberFormatException nfe){
					dArrtmp[i] = Double.NaN;
				}
				i++;
			}
			f.close();
		} catch(IOException e) {
			// A read failure returns whatever text was read before it, possibly an empty string.
			System.err.println("Exception reading");
		}
		return str;
	}

	/**
	 * Calculates the fragment set and the field from the <code>molimp</code> and/or
	 * default data set.
	 *
	 * @param trainingMolimp the <code>MolImporter</code> supplying the training set
	 * @param logpPropName the name of the logP data field
	 * @param useDefaultSet if true it uses the build-in training set to define the fragments
	 * @param predictedList the name of the predicted logP file; if not empty, cross-validation is also performed
	 * @return the String representation of the regression parameters
	 * @throws java.io.IOException if any error occurred during reading input
	 * @throws java.lang.NumberFormatException if any error occurred during processing input
	 */
	public static String calculatelogPFragments(MolImporter trainingMolimp, String logpPropName, boolean useDefaultSet, String predictedList) throws NumberFormatException, IOException {
		if(trainingMolimp == null) return null;

		boolean calculatePredicted = true;
		if(predictedList == null || predictedList.length() == 0){
			calculatePredicted = false;
		}

		String mdefault = "naugye.txt";
		String parameterFileName = "____logPparametersTemp____0000____.txt";
		String analyzePath = "result.txt";
		String molidPropname = "";
		double logp;

		Molecule m;
		logPAtomID lpi;

		m = new Molecule();
		lpi = new logPAtomID();

		lpi.setRegressionFileName(mdefault);
		lpi.setParameterFileName(parameterFileName);
		lpi.setResultFileName(analyzePath);
		lpi.setPredictedlogPFileName(predictedList);

		lpi.createResultFiles(false);

		lpi.initRegression();

		int molEnum = 0;

		while (trainingMolimp.read(m)){
			String logPTmp;
			// The name "field_0" means the logP value comes from the molecule name instead of a
			// property.
			if(!logpPropName.equalsIgnoreCase("field_0")){
				logPTmp = m.getProperty(logpPropName);
			} else {
				logPTmp = m.getName();
			}
			if(logPTmp == null){
				System.err.println("Cannot find tag: " + logpPropName);
			}
			// A missing tag gives NaN. A value that is not numeric throws NumberFormatException
			// out of this method.
			logp = logPTmp == null ? Double.NaN : Double.parseDouble(logPTmp);

			//find largest
			if(m.getFragCount() > 1){
				int molid;
				if(!molidPropname.equals("")){
					molid = Integer.parseInt(m.getProperty(molidPropname));
				} else {
					molid = molEnum;
				}
				MoleculeGraph[] mgs = m.findFrags(m.getClass());
				MoleculeGraph largest = mgs[0];
				int largestAtomCount = largest.getAtomCount();
				for(int i = 1; i < mgs.length; i++){
					if(mgs[i].getAtomCount() > largestAtomCount){
						largest = mgs[i];
						largestAtomCount = largest.getAtomCount();
					}
				}

				m = (Molecule)largest;
				m.setProperty(molidPropname, String.valueOf(molid));
				m.setProperty(logpPropName, String.valueOf(logp));
			}

			setStandardForm(m);
			lpi.setMolecule(m);
			lpi.setlogP(logp);

			if (!molidPropname.equals("")) {
				lpi.setmolID(Integer.parseInt(m.getProperty(molidPropname)));
			} else {
				lpi.setmolID(molEnum);
			}
			lpi.calclogPAtomID();
			// molEnum counts only molecules without a problem. It serves as the ID when no ID
			// property is set, and as the cross-validation count.
			if(!lpi.isUnknownProblem()){
				molEnum++;
			}
		}
		
		if (useDefaultSet) {
			MolImporter molimpDefault = null;
			try {
                InputStream is = logPFragmentCreator.class.getResourceAsStream("builtInLogPTrainingSet");
                // The built-in training set is a resource decrypted with DesEncrypter. Its records
                // must carry a numeric "logP" property.
                molimpDefault = new MolImporter(DesEncrypter.decrypt(is, "moc.noxamehc"));
				String logPTag = "logP";
				while(molimpDefault.read(m)){
					setStandardForm(m);
					lpi.setMolecule(m);
					lpi.setlogP(Double.parseDouble(m.getProperty(logPTag)));

					if (!molidPropname.equals("")) {
						lpi.setmolID(Integer.parseInt(m.getProperty(molidPropname)));
					} else {
						lpi.setmolID(molEnum);
					}
					lpi.calclogPAtomID();
					if (!lpi.isUnknownProblem()) {
						molEnum++;
					}
				}
			} finally {
				if (molimpDefault != null) {
					molimpDefault.close();
				}
			}
		}

		lpi.logPRegression();

		// The regression above must write the parameter file before it is read here, and before it
		// is deleted below.
		String paramReturn = setFittedlogPparameters(200, parameterFileName);

		if (calculatePredicted) {
			lpi.initCVlogP(molEnum);
			for (int i = 0; i < molEnum; i++) {
				lpi.setReducedDesignMatrix(i);
			}
			lpi.writeCVFile();
		}

		// removing temporary files
		File f;
		// The temporary files are deleted even though the parameter text has already been read
		// into memory. An exception thrown earlier leaves them on disk.
		f = new File(mdefault);
		if(f.exists()) f.delete();

		f = new File(analyzePath);
		if(f.exists()) f.delete();

		f = new File(parameterFileName);
		if(f.exists()) f.delete();

		return paramReturn;
	}
}
