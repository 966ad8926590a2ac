/*
 * Assigns every atom of a molecule, with its implicit hydrogens, to one of up to 200 numbered
 * types by counting its kinds of neighbour. It then fits one logP contribution per type by
 * multiple linear regression over a training set, and predicts logP as the sum of count times
 * contribution. For each training molecule the caller sets the molecule, its experimental logP and
 * its id, then calls calclogPAtomID. That method classifies every atom and appends a tab-separated
 * row of type counts to the regression file, unless a type was unknown or the molecule is a
 * zwitterion. The q array decides which types become regression columns, and logPRegression,
 * getUnknowns and setFittedParameterIdx all read it, so they must see the same q. File names and
 * initRegression must be set before the first molecule; after logPRegression,
 * setReducedDesignMatrix fills cvlogP by refitting without one row, and writeCVFile joins cvlogP
 * to the result file.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Holds one molecule's classification state together with the regression state for a whole
 * training set. The per-atom counters below are overwritten by getAtomID for each atom and read
 * straight after by the element classifiers, so setAtomID must keep that order of calls.
 */
public class logPAtomID {
	Molecule mol;
	PolarGroups pg;
	LinearFitting logPfitting;
	Ionizer ionizer;

	/**
	 * Atom count after implicitizing hydrogens; connection-table entries at or beyond it do not
	 * index atomArray and are skipped everywhere.
	 */
	int MOLATOMS;
	/**
	 * Neighbour rows from createCHtab; the length of a row is used both as hybridState and as the
	 * neighbour count.
	 */
	int[][] cHtab;
	/**
	 * Read as bHtab[a][b] to get the bond index between atoms a and b for mol.getBond.
	 */
	int[][] bHtab;
	MolAtom[] atomArray;
	/**
	 * Count of each type ID for the current molecule, reset by init; heavy-atom types add one per
	 * atom, while hydrogen types add the atom's implicit hydrogen count.
	 */
	int[] idCount;
	/**
	 * For each type ID, the number of written regression rows with a nonzero count. It is
	 * allocated by initRegression and lowered temporarily by setReducedDesignMatrix.
	 */
	int[] q;

	double explogP;
	int molId;
	/**
	 * Fitted contributions, one per kept column in ascending type-ID order; fpIdx[j] holds the
	 * type ID of fp[j].
	 */
	double[] fp;
	int[] fpIdx;
	double[] stdDev;
	/**
	 * Leave-one-out predictions indexed by regression row.
	 */
	double[] cvlogP;

	/**
	 * Neighbour-kind counters filled by setAtomTypeCounter and combined into fragmentId; getAtomID
	 * zeroes them for every atom.
	 */
	int rCounter;
	int xCounter;
	int dbCCounter;
	int arRCounter;
	int arXCounter;
	int arSingleBond;
	int Ar;
	int xTripBond;
	boolean UNKNOWN;
	int hCounter;
	/**
	 * Row length of the current atom, on which the carbon, nitrogen and oxygen rules branch;
	 * getHalogenID replaces it with the row length of the halogen's carbon.
	 */
	int hybridState;
	int fragmentId;
	int actualAtom;
	boolean alphaKeto;

	/**
	 * Shared writer that each file method reopens and closes.
	 */
	PrintWriter info;
	String regressionFileName = null;
	String logPparameterFileName = null;
	String resultFileName = null;
	String cvlogPFileName = null;
	/**
	 * Size of idCount and q; the type IDs assigned below run from 1 to 199.
	 */
	public final int IDCOUNT = 200;

	/**
	 * rowCount counts rows appended since initRegression; columnCount counts type IDs with nonzero
	 * q, as tallied by setUnknownCount. Together they size the design matrix.
	 */
	int rowCount;
	int columnCount;

	public logPAtomID() {
	}

	public void setMolecule(Molecule mol) {
		// Stores the result of cloneMoleculeWithDocument rather than the argument, so hydrogen
		// implicitizing in init and the Ionizer run act on the stored molecule.
		this.mol = mol.cloneMoleculeWithDocument();
	}

	public Molecule getMolecule() {
		return this.mol;
	}


	public boolean getCriticalErrorFlag() {
		// ionizer is assigned only in isZwitterion, so this needs a calclogPAtomID call that got
		// past the UNKNOWN check.
		return this.ionizer.pkalc.criticalError;
	}


	// predicts logP for the molecules of the regression file with the fitted parameters
	private void checkNewParameters() {

		// Each row is re-read from its SMILES column and classified again, so predictions use the
		// same setAtomID rules as the fit. One line per row is appended to the result file in file
		// order, and writeCVFile relies on that order to pair lines with cvlogP.
		File logPfile = new File(this.regressionFileName);

		int lineCount=0;
		String line;
		try {
			BufferedReader br = new BufferedReader(new FileReader(logPfile));
			while ( (line=br.readLine()) != null) {
				double explogP = getExplogP(line);
				double calclogP = calclogP(getSmiles(line));
				writeResultFile(getExplogPidx(line),explogP, calclogP);
				++lineCount;
			}
			br.close();
		} catch (IOException e) {
			System.err.println("Exception reading");
		}

	}


	private double calclogP(String sm) {
		// Sums fp times idCount over the type IDs that have a fitted parameter; types without one
		// add nothing, and UNKNOWN is not checked. For example, with idCount[1]=2, idCount[46]=6
		// and both types fitted, the result is 2·p1 + 6·p46, where pN is fp at the position that
		// fpIdx maps to N.
		double d = Double.NaN;
		double calclogp = 0;
		try {
			MolInputStream min = new MolInputStream(new ByteArrayInputStream(sm.getBytes()));

			setMolecule(new MolImporter(min, "smiles").read());

			init();

			for (int i = 0; i < MOLATOMS; ++i) {
				setAtomID(i);
			}
			for (int i = 0; i < IDCOUNT; ++i) {
				if (idCount[i] != 0) {
					int idx = isFittedParameterAvailable(i);
					if (idx != -1) {
						calclogp += fp[idx] * idCount[i];
					}
				}
			}

		} catch (Exception e) {
		}

		// Any exception, including a failed SMILES parse, leaves the sum at 0. Contributions that
		// cancel exactly also give 0, and both cases come back as NaN.
		if (calclogp == 0) {
			return Double.NaN;
		} else {
			return calclogp;
		}
	}


	private void init() {
		// Must run for each new molecule before setAtomID. It rebuilds the tables the classifiers
		// index and reruns PolarGroups, whose carboxy array the nitrogen rules read. It also
		// clears idCount and UNKNOWN, so nothing carries over between molecules.
		this.mol.implicitizeHydrogens(511);
		this.MOLATOMS = this.mol.getAtomCount();
		this.atomArray = this.mol.getAtomArray();
		this.cHtab = this.mol.createCHtab();
		this.bHtab = this.mol.createBHtab();
		this.pg = new PolarGroups(this.mol);
		this.pg.setGroups();
		this.idCount = new int[IDCOUNT];
		this.UNKNOWN = false;
	}


	protected void setParameterFileName(String fileName) {
		this.logPparameterFileName = fileName;
	}

	protected void setRegressionFileName(String fileName) {
		this.regressionFileName = fileName;
	}

	protected void setResultFileName(String fileName) {
		this.resultFileName = fileName;
	}

	protected void setPredictedlogPFileName(String fileName) {
		this.cvlogPFileName = fileName;
	}


	protected void initRegression() {
		// Call before the first calclogPAtomID of a training set: writeRegressionFile increments
		// q, and setUnknownCount adds to columnCount without resetting it.
		this.rowCount = 0;
		this.columnCount = 0;
		this.q = new int[IDCOUNT];
	}

	protected void createResultFiles(boolean append) {
		// A FileOutputStream opened without append truncates its file. So the parameter and result
		// files are emptied here, and the regression file only when append is false; each stream
		// is closed straight away.
		File regressionFile = new File(this.regressionFileName);
		File logPparameterFile = new File(this.logPparameterFileName);
		File resultFile = new File(this.resultFileName);

		try {
			this.info = new PrintWriter(new FileOutputStream(regressionFile, append));
			this.info.close();
		} catch (IOException e) {
			System.err.println(e);
		}
		try {
			this.info = new PrintWriter(new FileOutputStream(logPparameterFile));
			this.info.close();
		} catch (IOException e) {
			System.err.println(e);
		}
		try {
			this.info = new PrintWriter(new FileOutputStream(resultFile));
			this.info.close();
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	private void writeFittedParameterFile() {
		// Writes one line per type ID from 0 to 199: the fitted value for IDs that have a column
		// and NaN for the rest, so a value's line position gives its type ID.
		File logPparameterFile = new File(this.logPparameterFileName);

		try {
			this.info = new PrintWriter(new FileOutputStream(logPparameterFile));
		} catch (IOException e) {
			System.err.println(e);
		}

		for (int i = 0; i < IDCOUNT; ++i) {
			int idx = isFittedParameterAvailable(i);
			if (idx != -1) {
				info.println(fp[idx]);
			} else {
				info.println(Double.NaN);
			}
		}
		this.info.close();
	}

	private void writeResultFile(int molIndex, double explogP, double calclogP) {
		// Appends one tab-separated line of id, experimental logP and calculated logP, reopening
		// and closing the file for every line.
		File resultFile = new File(this.resultFileName);

		try {
			this.info = new PrintWriter(new FileOutputStream(resultFile, true));
		} catch (IOException e) {
			System.err.println(e);
		}

		this.info.print(molIndex+"\t");
		this.info.print(explogP+"\t");
		this.info.print(calclogP);
		this.info.println();
		this.info.close();
	}


	private int isFittedParameterAvailable(int idx) {
		// Linear search of fpIdx for a type ID; returns its position in fp, or -1 when the type
		// had no column in the last fit. fpIdx and fp must come from the same fit.
		for (int j = 0; j < fp.length; ++j) {
			if (this.fpIdx[j] == idx) {
				return j;
			}
		}
		return -1;
	}



	private void writeRegressionFile() {
		// Row layout that the parsers below read back: molId, SMILES, experimental logP, then all
		// 200 counts, each field followed by a tab. q[k] rises once per row with a nonzero count,
		// so it counts molecules that contain type k, not atoms.
		File dataSource = new File(this.regressionFileName);

		try {
			this.info = new PrintWriter(new FileOutputStream(dataSource, true));
		} catch (IOException e) {
			System.err.println(e);
		}

		this.info.print(this.molId+"\t");

		this.info.print(this.mol.toFormat("smiles")+"\t");
		this.info.print(this.explogP+"\t");

		for(int k=0; k < IDCOUNT; ++k) {
			this.info.print(idCount[k]+"\t");
			if (idCount[k]!=0)
				q[k]++;
		}
		this.info.println();
		this.info.close();
	}


	protected void setlogP(double logP) {
		this.explogP = logP;
	}
	protected void setmolID(int molIdx) {
		this.molId = molIdx;
	}
	protected boolean isUnknownProblem() {
		return UNKNOWN;
	}

	protected void calclogPAtomID() {
		// Classifies every atom first, then leaves without writing when any atom got an unknown
		// type or when isZwitterion holds. Only written molecules add to rowCount and q, and the
		// pKa-based zwitterion test is reached only for fully classified molecules.
		init();
		for (int i = 0; i < this.MOLATOMS; ++i) {
			setAtomID(i);
		}

		if (UNKNOWN) {
			return;
		}
		if (isZwitterion()) {
			return;
		}

		++rowCount;
		writeRegressionFile();
	}


	private boolean isZwitterion() {
		// Runs the Ionizer's pKa calculation on mol and reports a zwitterion only when some atom
		// is ionizable and isTrueZwitterIon agrees. In both branches mol is replaced by the copy
		// taken before the run, so the regression row is written from the molecule as it was
		// before the Ionizer received it.
		this.ionizer = new Ionizer();
		Molecule cMol = mol.cloneMoleculeWithDocument();
		this.ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
		this.ionizer.setMolecule(mol);
		this.ionizer.setMspHCalc(true);
		this.ionizer.calculatepKa(0.0);
		if ((this.ionizer.getIonizableAtomCount() != 0) && (this.ionizer.isTrueZwitterIon())) {
			mol = cMol;
			return true;
		} else {
			mol = cMol;
			return false;
		}
	}


	private void setUnknownCount() {
		// Adds one for every type ID that occurs in some row; callers zero columnCount first,
		// either through initRegression or inside setReducedDesignMatrix.
		for (int i = 0; i < IDCOUNT; ++i) {
			if (this.q[i] != 0) {
				++columnCount;
			}
		}
	}



	protected void logPRegression() {
		// The design matrix is sized from rowCount and columnCount, so the regression file must
		// hold exactly the rows written since initRegression. Each row gives a y value from field
		// 3 and the counts of the q-selected types in ascending ID order. After the fit,
		// setFittedParameterIdx maps parameters back to type IDs in that same order, then the
		// parameter and result files are written.
		LinearFitting logPfitting = new LinearFitting();

		setUnknownCount();
		logPfitting.setMultyXYSize(rowCount, columnCount);

		File logPfile = new File(this.regressionFileName);

		int lineCount=0;
		String line;
		try {
			BufferedReader br = new BufferedReader(new FileReader(logPfile));
			while ( (line=br.readLine()) != null) {
				logPfitting.setYValue(lineCount, getExplogP(line));
				logPfitting.setMultyXValue(lineCount, getUnknowns(line));
				lineCount++;
			}
			br.close();
		} catch (IOException e) {
			System.err.println("Exception reading");
		}

		logPfitting.runMultyRegression();

		fp = logPfitting.getFittedParameters();
		fpIdx = new int[fp.length];
		stdDev = new double[fp.length];
		// Standard errors are the square roots of the covariance diagonal; the loop assumes one
		// fitted value per column.
		for (int i = 0; i < columnCount; ++i) {
			stdDev[i] = Math.sqrt(logPfitting.getCovij(i, i));
		}
		setFittedParameterIdx();
		writeFittedParameterFile();
		checkNewParameters();
	}


	private void printFittedParameters() {
		for (int i = 0; i < fp.length; ++i) {
			System.err.println(fpIdx[i] + "  " + fp[i] + "  " + "+-" + stdDev[i]);
		}
	}


	private void setFittedParameterIdx() {
		// Collects type IDs with nonzero q in ascending order, the same order getUnknowns uses for
		// columns; for example, q nonzero only at 1, 24 and 46 gives fpIdx {1, 24, 46}.
		int z = 0;
		for (int i = 0; i < IDCOUNT; ++i) {
			if (this.q[i] != 0) {
				fpIdx[z] = i;
				++z;
			}
		}
	}


	protected int getFittedParameterCount() {
		return columnCount;
	}


	protected double[] getFittedParameters() {
		return this.fp;
	}


	private double getExplogP(String f) {
		// Fields are tab-separated, and field n is returned when the n-th tab is reached, so the
		// field must be followed by a tab. For the row "12\tCCO\t-0.31\t...", the third tab ends
		// "-0.31", which is returned; a line with fewer than three tabs gives 0.
		int beg = 0;
		int last = 0;
		boolean trigger = false;
		String hlp;
		int cc = 0; //column counter

		for (int i=0; i<f.length(); ++i) {

			if (f.substring(i, i+1).equals("\t")) {
				trigger = true;
				last = i;
				++cc;
			}
			if (trigger) {
				hlp = f.substring(beg, last);
				if (cc == 3) {
					return Double.parseDouble(hlp);
				} else {
					trigger = false;
					beg = last+1;
				}
			}
		}
		return 0;
	}

	private String getSmiles(String f) {
		// Walks the fields the same way as getExplogP and returns the second field, the SMILES, or
		// null when the line has fewer than two tabs.
		int beg = 0;
		int last = 0;
		boolean trigger = false;
		String hlp;
		int cc = 0; //column counter

		for (int i=0; i<f.length(); ++i) {

			if (f.substring(i, i+1).equals("\t")) {
				trigger = true;
				last = i;
				++cc;
			}
			if (trigger) {
				hlp = f.substring(beg, last);
				if (cc == 2) {
					return hlp;
				} else {
					trigger = false;
					beg = last+1;
				}
			}
		}
		return null;
	}

	private int getExplogPidx(String f) {
		// Returns the first field, the molecule id, as an int, or -1 when the line has no tab; a
		// non-numeric field throws NumberFormatException.
		int beg = 0;
		int last = 0;
		boolean trigger = false;
		String hlp;
		int cc = 0; //column counter

		for (int i=0; i<f.length(); ++i) {

			if (f.substring(i, i+1).equals("\t")) {
				trigger = true;
				last = i;
				++cc;
			}
			if (trigger) {
				hlp = f.substring(beg, last);
				if (cc == 1) {
					return Integer.parseInt(hlp);
				} else {
					trigger = false;
					beg = last+1;
				}
			}
		}
		return -1;
	}


	private int[] getUnknowns(String f) {
		// Builds the row's design vector. Field cc, for cc above 3, is the count of type cc-4; it
		// is kept only if q marks that type and is packed into the next free slot, giving
		// columnCount entries in ascending type order. With q nonzero only at 1 and 46, a row with
		// count 2 at type 1 and 6 at type 46 yields {2, 6}.
		int beg = 0;
		int last = 0;
		boolean trigger = false;
		String hlp;
		int cc = 0; //column counter
		int z = 0;
		int[] unknowns = new int[columnCount];


		for (int i=0; i<f.length(); ++i) {

			if (f.substring(i, i+1).equals("\t")) {
				trigger = true;
				last = i;
				++cc;
			}
			// Rows from writeRegressionFile end with a tab, so every count, the last one included,
			// is taken by this branch; the branch below is reached only when a line ends without a
			// tab.
			if (trigger && cc > 3) {

				hlp = f.substring(beg, last);

				if (q[cc-4]!=0) {
					unknowns[z] = Integer.parseInt(hlp);
					++z;
				}
				trigger = false;
				beg = last+1;
			}
			else if (i == f.length()-1) {
				hlp = f.substring(beg, i+1);
				if (q[200]!=0) {
					unknowns[z] = Integer.parseInt(hlp);
					++z;
				}
			}

		}
		return unknowns;
	}


	private boolean isValidUnknown(int unknown, int col) {	
		if (unknown > 3 && q[col]!=0) {
			return true;
		}
		return false;
	}



	public void initCVlogP(int size) {
		this.cvlogP = new double[size];
	}

	public void setReducedDesignMatrix(int redIdx) {
		// Leave-one-out step for row redIdx, counted from 0: it refits without that row and stores
		// the reduced model's prediction for it in cvlogP[redIdx]. logPRegression must have run
		// first, because fpIdx has to describe the full model's columns. q, fpIdx, rowCount and
		// columnCount are saved and restored, but fp keeps the reduced model's values afterwards.
		LinearFitting logPfitting = new LinearFitting();
		File logPfile = new File(this.regressionFileName);
		String line="";

		int[] fpIdx_valid = new int[columnCount];
		double regr_int = 0;

		int[] q_save = new int[IDCOUNT];
		int rowCount_save = rowCount, columnCount_save = columnCount;


		int[] fpIdx_save = new int[columnCount_save];
		for (int i = 0; i < columnCount_save; ++i) {
			fpIdx_save[i] = fpIdx[i];
		}

		for (int i = 0; i < IDCOUNT; ++i) {
			q_save[i] = q[i];
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(logPfile));

			// Reads redIdx+1 lines, so line ends up holding the row that is left out.
			for (int i = 0; i < redIdx+1; ++i) {
				line=br.readLine();
			}

			String redSmiles = getSmiles(line);
			// Parsed with the full q, so no[i] pairs with the full-model type ID fpIdx[i]. Each
			// type present in the row loses one molecule from q, and a type seen only in this row
			// drops to 0 and loses its column.
			int[] no = getUnknowns(line);
			for (int i = 0; i < no.length; ++i) {
				if (no[i]!=0) {
					--q[fpIdx[i]];
				}
			}
			br.close();

			rowCount--;
			// Columns are recounted from the reduced q; for example, if type 30 occurred only in
			// this row, columnCount falls by one.
			columnCount = 0;
			setUnknownCount();

			logPfitting.setMultyXYSize(rowCount, columnCount);

			BufferedReader brr = new BufferedReader(new FileReader(logPfile));

			String redline="";
			int Idx = 0, z = 0;
			while ( (redline=brr.readLine()) != null) {
				// z counts file lines and Idx counts design rows, so every line except redIdx is
				// packed without a gap.
				if (z != redIdx) {
					logPfitting.setYValue(Idx, getExplogP(redline));
					logPfitting.setMultyXValue(Idx, getUnknowns(redline));
					Idx++;
				}
				z++;
			}
			brr.close();

			logPfitting.runMultyRegression();
			fp = logPfitting.getFittedParameters();
			fpIdx = new int[fp.length];
			setFittedParameterIdx();

			// Predicts the left-out row from its own counts, finding each type in the reduced fit
			// through its full-model ID fpIdx_save[k]. If any type present in the row has no
			// reduced parameter, the value is replaced by calDefaultlogP of the SMILES and the
			// loop stops.
			for (int k = 0, flag = 0; k < no.length && flag == 0; ++k) {
				if (no[k]!=0) {
					int idx = isFittedParameterAvailable(fpIdx_save[k]);
					if (idx != -1) {
						regr_int += fp[idx] * no[k];
					} else {
						regr_int = calDefaultlogP(redSmiles);
						flag = 1;
					}

				}
			}

		} catch (IOException e) {
			System.err.println("Exception reading");
		}


		// Restoring here also runs after an IOException, so the next redIdx starts from the full
		// model's columns.
		for (int i = 0; i < IDCOUNT; ++i) {
			q[i] = q_save[i];
		}

		fpIdx = new int[columnCount_save];
		for (int i = 0; i < columnCount_save; ++i) {
			fpIdx[i] = fpIdx_save[i];
		}
		rowCount = rowCount_save;
		columnCount = columnCount_save;
		cvlogP[redIdx] = regr_int;
	}


	private double calDefaultlogP(String sm) {
		// Fallback prediction from the logP class for a SMILES string; any exception gives 0.
		logP lp = new logP();
		try {
			MolInputStream min = new MolInputStream(new ByteArrayInputStream(sm.getBytes()));
			lp.setMolecule(new MolImporter(min, "smiles").read());
			return lp.calclogPTrue();
		} catch (Exception e) {
		}

		return 0;
	}

	public void writeCVFile() {
		// Copies each result-file line and appends cvlogP at the same position, so the result
		// file's line order must match the row numbers given as redIdx. cvlogP needs at least as
		// many entries as the result file has lines.
		File resultFile = new File(this.resultFileName);
		File cvlogPFile = new File(this.cvlogPFileName);

		String line;
		try {
			BufferedReader br = new BufferedReader(new FileReader(resultFile));

			this.info = new PrintWriter(new FileOutputStream(cvlogPFile));

			int i=0;
			this.info.print("[id]"+"\t");
			this.info.print("[exp.logP]"+"\t");
			this.info.print("[model logP]"+"\t");
			this.info.print("[cv. logP]");
			this.info.println();
			while ( (line=br.readLine()) != null) {

				this.info.print(line +"\t");
				this.info.print(cvlogP[i]);
				this.info.println();

				++i;
			}
			br.close();


			this.info.close();
		} catch (IOException e) {
			System.err.println("Exception reading");
		}
	}

//
//
//---------------------------------------------------------------------
//Atom ID sets:
//---------------------------------------------------------------------
//
//

	private int[] setAtomID(int atom) {

		// Returns {heavy-atom type, hydrogen type or 0}; nothing in this class reads the returned
		// array, so only the idCount increments made along the way matter. getAtomID runs first
		// because every element classifier reads the counters and fragmentId it sets.
		int[] logPAtomID = new int[] {0,0};

		getAtomID(atom);
		int atomicNo = atomArray[atom].getAtno();
		int atH = atomArray[atom].getImplicitHcount();

		switch(atomicNo) {

		case 6: //Carbon

			logPAtomID[0] = getCarbonID(atom);

			break;

		case 9: //Fluorine
		case 17: //Chlorine
		case 35: //Bromine
		case 53: //Iodine
			logPAtomID[0] = getHalogenID(atom);

			break;

		case 7: //Nitrogen
			logPAtomID[0] = getNitrogenID(atom);
			break;

		case 8: //Oxygen
			logPAtomID[0] = getOxigenID(atom);

			break;

		case 16: //Sulfur
			logPAtomID[0] = getSulfurID(atom);

			break;

		default: //minor atoms

			logPAtomID[0] = getMinoricAtomID(atom);
		}


		// Hydrogens are typed through their heavy atom and counted atH times in one call.
		if (atH != 0) {
			logPAtomID[1] = getHidrogenID( atom,  atH);
		}

		return logPAtomID;
	}


	private void getAtomID(int atom) {
		this.actualAtom=atom;
		xTripBond = 0;
		Ar = 0;
		arSingleBond = 0;
		arXCounter = 0;
		arRCounter = 0;
		dbCCounter = 0;
		xCounter = 0;
		rCounter = 0;

		hCounter = atomArray[atom].getImplicitHcount();
		hybridState = cHtab[atom].length;

		// The weights 1, 6, 36, 216, 1296, 7776 and 46656 are powers of six, so those counts up to
		// five occupy separate base-6 digits, while Ar and xTripBond use 50 and 150. For example,
		// a CH3 single-bonded to one non-aromatic carbon gives 3 + 6 = 9, and an aromatic CH
		// between two aromatic carbons gives 1 + 2·1296 = 2593.
		for (int i = 0; i < cHtab[atom].length; ++i) {
			int actAtom = cHtab[atom][i];
			if (actAtom < MOLATOMS) {
				setAtomTypeCounter(actAtom);
			}
		}

		// encodes the counts of the neighbour types into a single identifier
		fragmentId = (hCounter * 1) + (rCounter * 6) + (xCounter * 36) + (dbCCounter * 216) + (arRCounter * 1296) +
		  (arXCounter * 7776) + (arSingleBond * 46656) + (Ar * 50) + (xTripBond*150);

	}

	private void setAtomTypeCounter(int neighbour) {
		double charge;
		// Carbon neighbours: an aromatic bond (type 4) goes to arRCounter and a double bond to
		// dbCCounter. Any other bond goes to Ar when the neighbour carries an aromatic bond
		// elsewhere, else to rCounter. Other elements: a triple bond goes to xTripBond and any
		// non-aromatic bond to xCounter. An aromatic bond is split by the neighbour's row length
		// and charge: three entries go to arSingleBond; two entries go to arXCounter for neutral N
		// and to arSingleBond for other neutral atoms or charge -1; other lengths go to
		// arXCounter. A two-entry neighbour with any other charge is not counted.
		int neighbourAtomicNo = atomArray[neighbour].getAtno();
		int bondType;

		switch(neighbourAtomicNo) {
		case 6:
			bondType = mol.getBond(bHtab[this.actualAtom][neighbour]).getType();
			if (bondType == 4) {
				++arRCounter;
			}
			else if (bondType == 2) {
				++dbCCounter;
			}
			else {
				if (atomArray[neighbour].hasAromaticBond()) {
					++Ar;
				}
				else {
					++rCounter;
				}
			}
			break;

		default:
			bondType = mol.getBond(bHtab[this.actualAtom][neighbour]).getType();
			if (bondType == 4) {
				if (cHtab[neighbour].length == 3) {
					++arSingleBond;
				}
				else if (cHtab[neighbour].length == 2) {
					charge=atomArray[neighbour].getCharge();
					if (charge == 0) {
						if (neighbourAtomicNo == 7) {
							++arXCounter;
						}
						else {
							++arSingleBond;
						}
					}
					else if (charge == -1) {
						++arSingleBond;
					}
				}
				else {
					++arXCounter;
				}
			}
			else if (bondType == 3) {
				++xTripBond;
			}
			else {
				++xCounter;
			}
		}
	}


//--------------------
// Carbon--------------
//--------------------
	private int getCarbonID(int atom) {

		// Picks a table by row length. An sp3 fragmentId that is not listed falls through to the
		// sp2 table and then to the sp table, because no break separates them; only a miss in
		// every reachable table sets UNKNOWN. A charged carbon that reaches the sp2 table is
		// always UNKNOWN. Examples: 14 (two hydrogens and two non-aromatic single-bonded carbons)
		// with four entries gives 2, and 2593 (aromatic CH) gives 24.
		switch(this.hybridState) {

		case 4: //sp3 Carbon
			switch(fragmentId) {
			case 4: //CH4
			case 9:
			case 53:
				++idCount[1];
				return 1;

			case 14:
			case 58:
			case 102:
				++idCount[2];
				return 2;

			case 19:
			case 63:
			case 107:
			case 151:
				++idCount[3];
				return 3;

			case 24:
			case 68:
			case 112:
			case 156:
			case 200:
				++idCount[4];
				return 4;

			case 39:
				++idCount[5];
				return 5;

			case 44:
			case 88:
				++idCount[6];
				return 6;

			case 74:
				++idCount[7];
				return 7;

			case 49:
			case 93:
			case 137:
			case 142:
				++idCount[8];
				return 8;

			case 79:
			case 123:
				++idCount[9];
				return 9;

			case 109:
				++idCount[10];
				return 10;

			case 54:
			case 98:
			case 186:
				++idCount[11];
				return 11;

			case 84:
			case 128:
			case 172:
				++idCount[12];
				return 12;

			case 114:
			case 158:
				++idCount[13];
				return 13;

			case 144:
				++idCount[14];
				return 14;

			default:
				break;
			}
			// unmatched fragments are looked up among the sp2 and sp ones

		case 3://sp2 Carbon
			if (isCharged(this.actualAtom)) {

				switch(this.fragmentId) {

				case 18:
					break;

				default:
					break;
				}
				this.UNKNOWN = true;
				return -1;
			}

			switch(fragmentId) {
			case 38:
			case 218:
				++idCount[15];
				return 15;

			case 223:
			case 267:
				++idCount[16];
				return 16;

			case 228:
			case 238:
			case 272:
			case 316:
				++idCount[17];
				return 17;

			case 253:
				++idCount[18];
				return 18;

			case 258:
			case 302:
				++idCount[19];
				return 19;

			case 284:
			case 288:
				++idCount[20];
				return 20;

			case 2593:
				++idCount[24];
				return 24;

			case 2598:
			case 2642:
			case 3888:
				++idCount[25];
				return 25;

			case 2628:
				++idCount[26];
				return 26;

			case 9073:
				++idCount[27];
				return 27;

			case 2592:
			case 9078:
			case 9122:
			case 10368:
				++idCount[28];
				return 28;

			case 9108:
			case 16848:
				++idCount[29];
				return 29;

			case 15553:
			case 93313:
				++idCount[30];
				return 30;

			case 15558:
			case 15602:
				++idCount[31];
				return 31;

			case 15588:
				++idCount[32];
				return 32;

			case 47953:
				++idCount[33];
				return 33;

			case 47958:
			case 48002:
			case 49248:
				++idCount[34];
				return 34;

			case 47988:
				++idCount[35];
				return 35;

			case 43:
				++idCount[36];
				return 36;

			case 87:
				++idCount[37];
				return 37;

			case 48:
				++idCount[38];
				return 38;

			case 92:
			case 122:
			case 136:
				++idCount[39];
				return 39;

			case 73:
			case 78:
				++idCount[40];
				return 40;

			case 108:
				++idCount[41];
				return 41;

			case 54433:
				++idCount[42];
				return 42;

			case 54438:
			case 54482:
			case 55728:
			case 62208:
			case 94608:
				++idCount[43];
				return 43;

			case 54468:
				++idCount[44];
				return 44;

			default:
				break;
			}
			
		case 2://sp Carbon
			switch(fragmentId) {

			case 7:
			case 151:
				++idCount[21];
				return 21;

			case 12:
			case 56:
			case 432:
				++idCount[22];
				return 22;

			case 48:
				++idCount[23];
				return 23;

			case 72:
			case 156:
			case 186:
			case 200:
				++idCount[40];
				return 40;

			default:
				break;
			}

		default: {
			this.UNKNOWN = true;
			return -1;
		}

		}


	}



//--------------------
// Nitrogen---------
//--------------------
	private int getNitrogenID(int atom) {

		// Four-entry nitrogens never fall through: charged ones are typed only for 24 and 68,
		// neutral ones only for 54 when the PolarGroups carboxy value is 1200, and everything else
		// is UNKNOWN. A neutral three-entry nitrogen that passes isAlphaKeto always gets 70 or 72
		// from that test. Unmatched neutral three-entry fragments fall into the table for two or
		// one entries.
		switch(this.hybridState) {

		case 4:
			if (isCharged(this.actualAtom)) {
				switch(this.fragmentId) {

				case 24:
					++idCount[197];
					return 197;

				case 68:
					++idCount[198];
					return 198;

				default: {
					this.UNKNOWN = true;
					return -1;
				}

				}
			}
			else {
				switch(this.fragmentId) {

				case 54:
					{
						if (pg.carboxy[this.actualAtom] == 1200) {
							++idCount[76];
							return 76;
						}
						else {
							this.UNKNOWN = true;
							return -1;
						}
					}

				case 2634:
					this.UNKNOWN = true;
					return -1;

				default: {
					this.UNKNOWN = true;
					return -1;
				}

				}
			}
		case 3:
			if (isCharged(this.actualAtom)) {
				switch(this.fragmentId) {

				case 2593:
				case 9078:
				case 9108:
					this.UNKNOWN = true;
					return -1;

				case 228:
					++idCount[196];
					return 196;

				case 267:
					UNKNOWN = true;
					return -1;

				case 223:
					this.UNKNOWN = true;
					return -1;

				case 2598:
					++idCount[199];
					return 199;

				default: {
					this.UNKNOWN = true;
					return -1;
				}

				}
			}
			else{
				if (isAlphaKeto(this.actualAtom)) {
					switch(this.fragmentId) {

					case 57:
						++idCount[70];
						return 70;
					case 62:
						++idCount[72];
						return 72;

					default:
						++idCount[72];
						return 72;
					}
				}

				// Reached only by neutral three-entry nitrogens for which isAlphaKeto is false.
				switch(this.fragmentId) {

				case 8:
					++idCount[66];
					return 66;
				case 13:
				case 73:
					++idCount[67];
					return 67;

				case 18:
					++idCount[68];
					return 68;

				case 38:
				case 52:
					++idCount[69];
					return 69;

				case 48:
					++idCount[72];
					return 72;

				case 57:
					++idCount[70];
					return 70;

				case 62:
				case 92:
					++idCount[71];
					return 71;

				case 101:
				case 106:
				case 150:
				case 2593:
				case 2598:
				case 9073:
				case 9078:
				case 9122:
				case 10368:
				case 15553:
				case 15558:
				case 16848:
					++idCount[73];
					return 73;
				case 108:
					++idCount[76];
					return 76;
				case 78:
				{
					if (pg.carboxy[this.actualAtom] == 100) {
						++idCount[77];
						return 77;
					}
					++idCount[76];
					return 76;
				}
				case 87:
				case 258:
				case 302:
					++idCount[78];
					return 78;
				case 122:
					if (pg.carboxy[this.actualAtom] == 1300) {
						++idCount[76];
						return 76;
					}
					else {
						++idCount[76];
						return 76;
					}
				case 2628:
				case 9108:
					// A nitrogen double-bonded to oxygen is typed 76 here instead of 75.
					if (ispyridineOxide(this.actualAtom)) {
						++idCount[76];
						return 76;
					}
					++idCount[75];
					return 75;

				case 3888:
				case 54433:
					++idCount[75];
					return 75;

				default:
					break;
				}
			}
			// unmatched fragments are looked up among the ones of lower neighbour count

		case 2:
		case 1:
			if (isCharged(this.actualAtom)) {
				switch(this.fragmentId) {
				case 12:
				case 2592:
				case 200:
					this.UNKNOWN = true;
					return -1;

				default: {
					this.UNKNOWN = true;
					return -1;
				}

				}
			}
			else if (isAlphaKeto(this.actualAtom)) {
				// Any neutral two- or one-entry nitrogen next to a C=X or similar double bond is
				// typed 72, whatever its fragmentId.
				++idCount[72];
				return 72;
			}
			else {
				switch(this.fragmentId) {

				case 6:
				case 12:
				case 37:
				case 42: 
				case 150:
				case 217:
				case 222:
				case 252:
				case 54432:
				case 93312:
					++idCount[74];
					return 74;

				case 72:
				case 86:
					++idCount[78];
					return 78;

				case 266:
					++idCount[73];
					return 73;

				case 2592:
				case 9072:
				case 15552:
				case 47952:
					++idCount[75];
					return 75;

				default:
					this.UNKNOWN = true;
					return -1;

				}
			}
		default: {
			this.UNKNOWN = true;
			return -1;
		}

		}
	}

//--------------------
// Oxigen---------
//--------------------
	private int getOxigenID(int atom) {

		// For two-entry oxygens, fragment 7 (one hydrogen and one non-aromatic single-bonded
		// carbon) gives 57 when isAlphaKeto or isEnol holds, else 56. Unmatched two-entry
		// fragments, other than charged 217 and 252, fall into the one-entry table, where any
		// charged atom is UNKNOWN. In the one-entry table, 216 (a double bond to carbon) gives 58,
		// and 36 gives 61 for a nitro-type oxygen and 58 otherwise.
		switch(this.hybridState) {

		case 2:
			switch(this.fragmentId)  {
			case 7:
				if (isAlphaKeto(this.actualAtom)) {
					++idCount[57];
					return 57;
				}
				else if (isEnol(this.actualAtom)) {
					++idCount[57];
					return 57;
				}
				else {
					++idCount[56];
					return 56;
				}

			case 37:
			case 51:
				++idCount[57];
				return 57;

			case 12:
				if (isAlphaKeto(this.actualAtom)) {
					++idCount[60];
					return 60;
				}
				else {
					++idCount[60];
					return 60;
				}

			case 42:
			case 56:
			case 72:
			case 86:
			case 100:
			case 2592:
			case 9072:
			case 15552:
				++idCount[60];
				return 60;

			default: {
				if (isCharged(this.actualAtom)) {
					switch (this.fragmentId) {

					case 217:
					case 252:
						this.UNKNOWN = true;
						return -1;

					default: {
						break;
					}
					}
				}
			}

			}
			// unmatched fragments are looked up among the ones with a single neighbour

		case 1:
			if (isCharged(this.actualAtom)) {
				switch(fragmentId) {
				case 6:
					this.UNKNOWN = true;
					return -1;
				case 36:
				case 50:
					this.UNKNOWN = true;
					return -1;
				default: {
					this.UNKNOWN = true;
					return -1;
				}
				}
			}

			else {
				switch(this.fragmentId) {

				case 216:
					++idCount[58];
					return 58;

				case 36:
					if (isNitroTypeOxigen(this.actualAtom)) {
						++idCount[61];
						return 61;
					}
					else {
						++idCount[58];
						return 58;
					}

				default: {
					this.UNKNOWN = true;
					return -1;
				}

				}
			}

		case 3:
			this.UNKNOWN = true;
			return -1;

		default: {
			this.UNKNOWN = true;
			return -1;
		}

		}
	}
//
//--------------------
//Sulfur------------
//--------------------
	private int getSulfurID(int atom) {

		// Any charged sulfur is UNKNOWN; otherwise fragmentId alone sets the type, and row length
		// is not consulted.
		if (isCharged(this.actualAtom)) {
			switch(fragmentId) {
			case 6:
			case 50:
				this.UNKNOWN = true;
				return -1;
			default: {
				this.UNKNOWN = true;
				return -1;
			}
			}
		}

		switch(this.fragmentId)  {
		case 6:
		case 36:
		case 216:
		case 228:
		case 258:
		case 288:
			++idCount[108];
			return 108;
		case 7: 
		case 37: 
			++idCount[106];
			return 106;

		case 12:
		case 72:
		case 100:
			++idCount[107];
			return 107;

		case 42:
			++idCount[107];
			return 106;

		case 48:
		case 92:
		case 122:
		case 136:
			++idCount[109];
			return 109;
		case 51:
		case 56:
		case 86:
			++idCount[111]; 
			return 111;
		case 84:
		case 128:
		case 144:
		case 172:
			++idCount[110];
			return 110;
		case 108:
			++idCount[114];
			return 114;
		case 114:
		case 158:
			++idCount[112];
			return 112;
		case 2592:
		case 9072:
		case 15552:
			++idCount[113];
			return 113;

		default: {
			this.UNKNOWN = true;
			return -1;
		}

		}
	}

											

	/**
	 * Elements in the first list share type 130 whatever their neighbours. Phosphorus is typed by
	 * fragmentId and is UNKNOWN when charged; selenium gets 65 for 215 and 64 for any other
	 * fragment; any other element is UNKNOWN.
	 */
	private int getMinoricAtomID(int atom) {

		switch(atomArray[atom].getAtno()) {

		
		case 5:
		case 11:
		case 12:
		case 13:
		case 14:
		case 19:
		case 20:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 33:
		case 38:
		case 47:
		case 48:
		case 50:
		case 51:
		case 56:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
			++idCount[130];
			return 130;

		case 15: //Phosphorus
			if (isCharged(this.actualAtom)) {
				this.UNKNOWN = true;
				return -1;
			}
			else {
				switch(this.fragmentId) {
				case 18:
					++idCount[119];
					return 119;
				case 54:
					++idCount[116];
					return 116;
				case 108:
					++idCount[118];
					return 118;
				case 114:
					++idCount[120];
					return 120;
				case 144:
					++idCount[117];
					return 117;
				default: {
					this.UNKNOWN = true;
					return -1;
				}
				}
			}

		case 34: //Selenium
			switch(fragmentId) {
				case 215:
					++idCount[65];
					return 65;
				case 2592:
				case 9072:
				case 15552:
					++idCount[64];
					return 64;
				default:
					++idCount[64];
					return 64;
				}
		default:
		{
			this.UNKNOWN = true;
			return -1;
		}
		}

	}

	/**
	 * Looks only at the oxygen's first row entry: true when that atom is C or Si and is
	 * double-bonded to C or Si. It is called only for two-entry oxygens, so the row is not empty.
	 */
	private boolean isEnol(int atom) {
		atom = cHtab[atom][0]; //set atom to the neighbour of the oxygen
		if (atomArray[atom].getAtno() == 6 || atomArray[atom].getAtno() == 14) {

			for (int i = 0; i < cHtab[atom].length; ++i) {
				int actAtom2 = cHtab[atom][i];
				if (actAtom2 < MOLATOMS) {
					if (mol.getBond(bHtab[atom][actAtom2]).getType() == 2) {
						if (atomArray[actAtom2].getAtno() == 6 || atomArray[actAtom2].getAtno() == 14) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isCharged(int atom) {
		if (atomArray[atom].getCharge() != 0) {
			return true;
		}
		else {
			return false;
		}
	}

//-------------------
//Halogen--------
//-------------------

	private int getHalogenID(int atom)  {
		// A halogen on a non-carbon atom gets 85, 90, 95 or 100. On carbon, the carbon's formal
		// oxidation number, which includes the halogen itself, and the carbon's row length select
		// the type. When that row length has no entry, the elNeg case falls into the next one. For
		// example, chlorine on a four-entry carbon with no other more electronegative neighbour
		// has oxidation 1 and gets 86; with two chlorines the value is 2 and the type 87; a CCl4
		// carbon reaches 4 and gets 90.
		int atNo = atomArray[atom].getAtno();
		int elNeg = 0;

		// An empty row, or a first entry past the end of atomArray, throws
		// ArrayIndexOutOfBoundsException before hybridState is replaced; elNeg stays 0 and the
		// halogen gets 81, 86, 91 or 96.
		try {
			int neigh = cHtab[atom][0];
			if (atomArray[cHtab[atom][0]].getAtno() != 6) {
				switch(atNo) {

				case 9:
					++idCount[85]; //F
					return 85;

				case 17:
					++idCount[90]; //Cl
					return 90;

				case 35:
					++idCount[95]; //Br
					return 95;

				case 53:
					++idCount[100]; //I
					return 100;

				default:
					this.UNKNOWN = true;
					return -1;
				}
			}
			// From here hybridState is the carbon's row length, not the halogen's.
			this.hybridState = cHtab[neigh].length;
			elNeg = getFormalOxidationNumber(neigh,getEN(neigh));
		}
		catch(ArrayIndexOutOfBoundsException e) {
			// no heavy atom neighbour: the defaults are kept
		}


		switch(elNeg) {

		case 0:
			switch(atNo) {

			case 9:
				++idCount[81]; //F
				return 81;

			case 17:
				++idCount[86]; //Cl
				return 86;

			case 35:
				++idCount[91]; //Br
				return 91;

			case 53:
				++idCount[96]; //I
				return 96;
			}

		case 1:
			switch (this.hybridState) {
			case 4:
				switch(atNo) {

				case 9:
					++idCount[81]; //F
					return 81;

				case 17:
					++idCount[86]; //Cl
					return 86;

				case 35:
					++idCount[91]; //Br
					return 91;

				case 53:
					++idCount[96]; //I
					return 96;
				}

			case 3:
				switch(atNo) {

				case 9:
					++idCount[84]; //F
					return 84;

				case 17:
					++idCount[89]; //Cl
					return 89;

				case 35:
					++idCount[94]; //Br
					return 94;

				case 53:
					++idCount[99]; //I
					return 99;
				}

			case 2:
				switch(atNo) {

				case 9:
					++idCount[85]; //F
					return 85;

				case 17:
					++idCount[90]; //Cl
					return 90;

				case 35:
					++idCount[95]; //Br
					return 95;

				case 53:
					++idCount[100]; //I
					return 100;
				}
			}

		case 2:
			switch (this.hybridState) {
			case 4:
				switch(atNo) {

				case 9:
					++idCount[82]; //F
					return 82;

				case 17:
					++idCount[87]; //Cl
					return 87;

				case 35:
					++idCount[92]; //Br
					return 92;

				case 53:
					++idCount[97]; //I
					return 97;
				}

			case 3:
				switch(atNo) {

				case 9:
					++idCount[85]; //F
					return 85;

				case 17:
					++idCount[90]; //Cl
					return 90;

				case 35:
					++idCount[95]; //Br
					return 95;

				case 53:
					++idCount[100]; //I
					return 100;
				}
			}

		case 3:
			switch (this.hybridState) {
			case 4:
				switch(atNo) {

				case 9:
					++idCount[83]; //F
					return 83;

				case 17:
					++idCount[88]; //Cl
					return 88;

				case 35:
					++idCount[93]; //Br
					return 93;

				case 53:
					++idCount[98]; //I
					return 98;
				}

			case 3:
				switch(atNo) {

				case 9:
					++idCount[85]; //F
					return 85;

				case 17:
					++idCount[90]; //Cl
					return 90;

				case 35:
					++idCount[95]; //Br
					return 95;

				case 53:
					++idCount[100]; //I
					return 100;
				}
			}

		case 4:
			switch (this.hybridState) {
			case 2:
			case 3:
			case 4:
				switch(atNo) {

				case 9:
					++idCount[85]; //F
					return 85;

				case 17:
					++idCount[90]; //Cl
					return 90;

				case 35:
					++idCount[95]; //Br
					return 95;

				case 53:
					++idCount[100]; //I
					return 100;
				}
			}
			break;

		default: {
			this.UNKNOWN = true;
			return -1;
			}
		}

		// Reached when no listed row length matched in the elNeg case taken or in the cases it
		// fell into.
		this.UNKNOWN = true;
		return -1;
	}


//-------------------
//Hidrogen--------
//-------------------

	private int getHidrogenID(int atom, int on) {
		// Adds on to idCount for the implicit hydrogens of one heavy atom. Hydrogens on carbon get
		// 51 when isAlphaCarbon holds; otherwise the carbon's oxidation number and row length
		// neigh decide, and saturated carbons with oxidation 0 are split further by getBetaXAtoms.
		// For example, ethanol's methyl, with four entries, oxidation 0 and one oxygen two bonds
		// away, gets 52 counted three times. Hydrogens on any other element get 50.
		int elNeg;

		int neigh = cHtab[atom].length;


		switch(atomArray[atom].getAtno()) {

		case 6: // Carbon atom

			if (isAlphaCarbon(atom)) {
				idCount[51]+=on;
				return 51;
			}

			else {

				elNeg = getFormalOxidationNumber(atom,getEN(atom));
				switch (elNeg) {
				case 0:
					switch (neigh) {
					case 4:

						switch (getBetaXAtoms(atom)) {

						case 0:
							idCount[46]+=on;
							return 46;
						case 1:
							idCount[52]+=on;
							return 52;
						case 2:
							idCount[53]+=on;
							return 53;
						case 3:
							idCount[54]+=on;
							return 54;
						default:
							idCount[55]+=on;
							return 55;
						}

					case 3:
						idCount[47]+=on;
						return 47;
					case 2:
						idCount[48]+=on;
						return 47;
					default: break;
					}
					break;

				case 1:
					switch (neigh) {
					case 4:
						idCount[47]+=on;
						return 47;

					case 3:
						idCount[48]+=on;
						return 48;

					case 2:
						break;

					default: {
					}
					}
					break;

				case 2:
					switch (neigh) {
					case 4:
						idCount[48]+=on;
						return 48;

					case 3:
						idCount[49]+=on;
						return 49;

					case 2:
						break;
					default: {
					}
					break;
					}

				case 3:
					break;

				default: {
					idCount[50]+=on;
					return 50;
				}
				}

				// Reached for oxidation number 3, and for 0, 1 or 2 when the row length had no
				// entry above.
				switch (neigh) {
				case 4:
					idCount[49]+=on;
					return 49;
				case 3:
					idCount[49]+=on;
					return 49;
				case 2:
					idCount[49]+=on;
					return 49;
				default: {
					idCount[50]+=on;
					return 50;
				}
				}
			}

		case 8: // Oxygen atoms
			idCount[50]+=on;
			return 50;

		case 9: // Fluorine atoms
			idCount[50]+=on;
			return 50;

		case 16: //Sulfur atoms
			idCount[50]+=on;
			return 50;

		default: {
			idCount[50]+=on;
			return 50;
		}
		}
	}

	/**
	 * Counts atoms two bonds away, excluding the start atom, whose atomic number is above 6,
	 * leaving out aromatic sulfur; an atom reached through two different neighbours is counted
	 * twice.
	 */
	private int getBetaXAtoms(int atom) {
		int counter = 0;
		for (int i = 0; i < cHtab[atom].length; ++i) {
			int actAtom = cHtab[atom][i];
			if (actAtom < MOLATOMS) {
				for (int k = 0; k < cHtab[actAtom].length; ++k) {
					int actAtom2 = cHtab[actAtom][k];
					if (actAtom2 != atom) {
						if (actAtom2 < MOLATOMS) {
							int atNo = atomArray[actAtom2].getAtno();
							if (atNo > 6) {
								switch (atNo) {
								case 16:
									if (!isArA(actAtom2)) { // non aromatic Sulfur
										++counter;
									}
									break;

								default:
									++counter;
								}
							}
						}
					}
				}
			}

		}
		return counter;
	}


	/**
	 * True when a single-bonded C or S neighbour has a double, triple or aromatic bond to an atom
	 * heavier than carbon that isPyrroleN rejects, as for the methyl of acetone. Such a bond to
	 * carbon, as for toluene's methyl, only sets alphaKeto, and the search goes on.
	 */
	private boolean isAlphaCarbon(int atom) {
		alphaKeto = false;
		boolean returned = false;
		int bondType;
		int atNo;
		for (int i = 0; i < cHtab[atom].length; ++i) {


			int actAtom = cHtab[atom][i];
			if (actAtom < MOLATOMS) {

				atNo = atomArray[actAtom].getAtno();
				bondType = mol.getBond(bHtab[atom][actAtom]).getType();
				if ((atNo == 6 || atNo == 16) && bondType == 1) { // also S
					for (int k = 0; k < cHtab[actAtom].length; ++k) {
						int actAtom2 = cHtab[actAtom][k];

						if (actAtom2 < MOLATOMS) {
							if (mol.getBond(bHtab[actAtom][actAtom2]).getType() > 1) {
								if (!isPyrroleN(actAtom2)) {
									alphaKeto = true;
									if (atomArray[actAtom2].getAtno() > 6) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return returned;
	}


	private boolean isPyrroleN(int atom) {
		// Only aromatic atoms can qualify. For aromatic nitrogen: two entries and neutral gives
		// false; three entries gives true unless the charge is +1; two entries with charge -1
		// gives true; an N-oxide gives false. Any other aromatic non-carbon atom, such as a ring O
		// or S, gives true.
		int counter = 0;
		if (isArA(atom)) {
			int atomicNo = atomArray[atom].getAtno();
			if (atomicNo == 7) {
				int charge = atomArray[atom].getCharge();
				if (cHtab[atom].length == 2 && charge == 0) {
					return false;
				}
				else if (cHtab[atom].length == 3) {
					if (charge == 1) {
						return false;
					}
					else {
						return true;
					}
				}
				else if (cHtab[atom].length == 2 &&
					  charge == -1) {
					return true;
				}
				else if (ispyridineOxide(atom)) {
					return false;
				}
			}
			else if (atomicNo != 6) {
				return true;
			}
		}
		return false;
	}

	private boolean ispyridineOxide(int atom) {
		// True when any neighbour is an oxygen joined by a double bond.
		for (int i = 0; i < cHtab[atom].length; ++i) {
			int actAtom = cHtab[atom][i];
			if (actAtom < MOLATOMS) {
				if (atomArray[actAtom].getAtno() == 8 &&
					  mol.getBond(bHtab[atom][actAtom]).getType() == 2) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isNitroTypeOxigen(int atom) {
		// Takes the oxygen's first neighbour and, if it is nitrogen, counts its oxygens joined by
		// bonds of type above 1. An aromatic nitrogen needs exactly one such oxygen and a
		// non-aromatic one exactly two, as in N(=O)=O.
		int oxigenCount = 0;

		int nitrogen = cHtab[atom][0];
		if (nitrogen >= MOLATOMS) {
			return false;
		}
		int atomicNo  = atomArray[nitrogen].getAtno();

		if (atomicNo == 7) {
			for (int i = 0; i < cHtab[nitrogen].length; ++i) {
				int actAtom = cHtab[nitrogen][i];
				if (actAtom < MOLATOMS) {
					if (mol.getBond(bHtab[nitrogen][actAtom]).getType() > 1) {
						if (atomArray[actAtom].getAtno() == 8) {
							++oxigenCount;
						}
					}
				}
			}
			if (atomArray[nitrogen].hasAromaticBond()) {
				if (oxigenCount == 1) {
					return true;
				}
			}
			else {
				if (oxigenCount == 2) {
					return true;
				}
			}
		}
		return false;
	}

	private double getEN(int atom) {
		int atNo = atomArray[atom].getAtno();
		MolAtom molAtom = atomArray[atom];
		return MolAtom.electronegOf(atNo);
	}

	private int getFormalOxidationNumber(int atom, double elNeg) {
		// Sums over neighbours more electronegative than elNeg: the bond order for non-aromatic
		// bonds and 1 for aromatic bonds to non-nitrogen. Aromatic nitrogen adds 2 when it has two
		// entries or is an N-oxide, 1 when it has three, and 0 otherwise. The result is capped at
		// 4, so a carboxyl carbon with C=O and C-O scores 2 + 1 = 3.
		int oxState = 0;
		double elNeg_hlp;

		int bondType;
		int actAtom;
		int nosen;

		for (int i = 0; i < cHtab[atom].length; ++i) {

			actAtom = cHtab[atom][i];

			if (actAtom < MOLATOMS) {
				elNeg_hlp = getEN(actAtom);
				nosen = 0;

				if (elNeg_hlp > elNeg) {
					bondType = mol.getBond(bHtab[atom][actAtom]).getType();

					if (bondType == 4) {

						double actAtomicNo = atomArray[actAtom].getAtno();
						if (actAtomicNo == 7) {
							if (ispyridineOxide(actAtom)) {
								nosen = 1;
							}

							if (cHtab[actAtom].length == 2 || nosen == 1) {
								oxState+=2;
							}
							else if (cHtab[actAtom].length == 3) {
								oxState+=1;
							}
						}
						else if (actAtomicNo != 7) {
							oxState+=1;
						}
					}
					else if (bondType != 4) {
						oxState+=bondType;
					}
				}
			}
		}
		if (oxState > 4) {
			oxState = 4;
		}
		return oxState;
	}


	private boolean isAlphaKeto(int atom) {
		// True when some neighbour reached by a single or aromatic bond has a double bond to N, O,
		// S, Se or Te, as for an amide nitrogen whose carbon carries C=O.
		alphaKeto = false;
		int bondType;
		int actAtom;
		boolean returned = false;
		for (int i = 0; i < cHtab[atom].length; ++i) {

			actAtom = cHtab[atom][i];
			if (actAtom < MOLATOMS) {

				bondType = mol.getBond(bHtab[atom][actAtom]).getType();
				if (bondType == 1 || bondType == 4) {
					for (int k = 0; k < cHtab[actAtom].length; ++k) {
						int actAtom2 = cHtab[actAtom][k];
						if (actAtom2 < MOLATOMS) {
							int atNoHlp = atomArray[actAtom2].getAtno();
							if (atNoHlp == 8 || atNoHlp == 16 || atNoHlp == 34 || atNoHlp == 52 || atNoHlp == 7) {
								if (mol.getBond(bHtab[actAtom][actAtom2]).getType() == 2) {
									alphaKeto = true;
									return true;
								}
							}
						}
					}
				}
			}
		}
		return returned;
	}


	private boolean isArA(int atom) {
		if (atomArray[atom].hasAromaticBond()) {
			return true;
		}
		else {
			return false;
		}
	}



}
