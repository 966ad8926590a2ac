/*
 * Reads chemical structures with the library's MolImporter, from a SMILES string or record by
 * record from a structure file, and reports each one's SMILES, formula and mass. The file readers
 * apply one fixed sequence of calls to each record: ungroup S-groups, hydrogenize(false), clean(2,
 * null), implicitizeHydrogens(0, null) and setAbsStereo(true). They then write SMILES with the
 * "smiles:0-H" options, so the methods yield comparable strings. Errors are caught and printed
 * inside each method, so the caller gets whatever was built before the failure.
 */
package edu.galbero.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import edu.galbero.datastructures.Compound;

import java.io.FileInputStream;
import java.util.ArrayList;

public class Marvin {
	/**
	 * Runs the PUBCHEM_COMPOUND_CID import on one fixed file path and discards the returned list.
	 */
	public static void main(String[] args) {
		String path = "C:/Users/researcher/Documents/_RESEARCH/_Data/Raw Data/Synthetic Cpds 05052012/ChemSynthesis PC Compounds_20110720.sdf";
		new Marvin().getChemsynthesisCpds(path);
	}
	
	/**
	 * Returns "SMILES,formula,mass" as one comma-separated line. On a parse failure it prints a
	 * message and returns the empty string, so callers must test for "" rather than null.
	 */
	public String getMetaboliteCpds(String SMILES){
		Molecule molecule;
		String line = "";
		try {
			molecule = MolImporter.importMol(SMILES);
			String formula = molecule.getFormula();
			double mw = molecule.getMass();
			line = SMILES + "," + formula + "," + mw;
		} catch (MolFormatException e) {
			System.out.println("Error reading SMILES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return line;
	}
	/**
	 * The loop overwrites smiles for every record, so only the last record's SMILES is returned.
	 * An empty file, or one that fails before any record is read, gives "".
	 */
	public String getSMILES(String inFile){
		String smiles = "";
		Molecule molecule;
		try {
			MolImporter molImporter = new MolImporter(new FileInputStream(inFile));
			while ((molecule = molImporter.read()) != null) {
				molecule.ungroupSgroups();
				molecule.hydrogenize(false);
				molecule.clean(2, null);
				molecule.implicitizeHydrogens(0, null);
				molecule.setAbsStereo(true);
				smiles = molecule.toFormat("smiles:0-H");
			}
			molImporter.close();
			
		} catch (MolFormatException e) {
			System.out.println("Error reading SMILES");
		} catch(ArrayIndexOutOfBoundsException e) {
		}catch (Exception e) {
			e.printStackTrace();
		}
		return smiles;
	}
	
	/**
	 * Returns two SMILES for the last record, separated by a tab: one taken straight after
	 * ungrouping, the other after the same calls that getSMILES makes.
	 */
	public String getBothSMILES(String inFile){
		String canSMILES = "";
		String sterSMILES = "";
		Molecule molecule;
		try {
			MolImporter molImporter = new MolImporter(new FileInputStream(inFile));
			while ((molecule = molImporter.read()) != null) {
				molecule.ungroupSgroups();
				// Written before the later calls so it reflects the structure as read, with the
				// "au-H" options. Moving it below them would make both strings come from the
				// modified molecule.
				sterSMILES = molecule.toFormat("smiles:au-H");
				molecule.hydrogenize(false);
				molecule.clean(2, null);
				molecule.implicitizeHydrogens(0, null);
				molecule.setAbsStereo(true);
				canSMILES = molecule.toFormat("smiles:0-H");
			}
			molImporter.close();
			
		} catch (MolFormatException e) {
			System.out.println("Error reading SMILES");
			e.printStackTrace();
		} catch(ArrayIndexOutOfBoundsException e) {
		}catch (Exception e) {
			e.printStackTrace();
		}
		return sterSMILES + "\t" + canSMILES;
	}

	/**
	 * Builds one Compound per record, with the PUBCHEM_COMPOUND_CID property as id, and echoes
	 * each as a tab-separated line. A read error ends the loop but still returns the compounds
	 * gathered so far, so a damaged file gives a partial list.
	 */
	public ArrayList<Compound> getChemsynthesisCpds(String path){
		String smiles = "";
		String id = "";
		String formula = "";
		double mw = 0 ;
		
		Molecule molecule;
		ArrayList<Compound> allCpds = new ArrayList<Compound>();
		
		try {
			MolImporter molImporter = new MolImporter(new FileInputStream(path));
			while ((molecule = molImporter.read()) != null) {
				molecule.ungroupSgroups();
				molecule.hydrogenize(false);
				molecule.clean(2, null);
				id = molecule.getProperty("PUBCHEM_COMPOUND_CID");
				molecule.implicitizeHydrogens(0, null);
				molecule.setAbsStereo(true);
				smiles = molecule.toFormat("smiles:0-H");
				mw = molecule.getMass();
				formula = molecule.getFormula();
				System.out.println(id + "\t" +smiles +"\t" + formula + "\t" + mw);
				// The constructor takes id, formula, smiles and mass in that order, which differs
				// from the order printed above.
				allCpds.add(new Compound(id, formula, smiles, mw));
			}
			molImporter.close();
			
		} catch (MolFormatException e) {
			System.out.println("Error reading SMILES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allCpds;
	}
	
	/**
	 * Uses the same steps as getChemsynthesisCpds, keyed by KEGG_CID and with a NAME column.
	 * Records are only printed, and the returned string is the last record's line, or "" if none
	 * was read.
	 */
	public String getCpdSFM(String path){
		String smiles = "";
		String id = "";
		String formula = "";
		String name = "";
		String cpd = "";
		double mw = 0 ;
		
		Molecule molecule;
		
		try {
			MolImporter molImporter = new MolImporter(new FileInputStream(path));
			while ((molecule = molImporter.read()) != null) {
				molecule.ungroupSgroups();
				molecule.hydrogenize(false);
				molecule.clean(2, null);
				id = molecule.getProperty("KEGG_CID");
				name = molecule.getProperty("NAME");
				molecule.implicitizeHydrogens(0, null);
				molecule.setAbsStereo(true);
				smiles = molecule.toFormat("smiles:0-H");
				mw = molecule.getMass();
				formula = molecule.getFormula();
				cpd = id + "\t" +smiles +"\t" + formula + "\t" + mw + "\t" + name;
				System.out.println(cpd);
			}
			molImporter.close();
			
		} catch (MolFormatException e) {
			System.out.println("Error reading SMILES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpd;
	}

	/**
	 * Same as getChemsynthesisCpds except that the id comes from the SOURCE property.
	 */
	public ArrayList<Compound> getHMDBCpds(String path){
		String smiles = "";
		String id = "";
		String formula = "";
		double mw = 0 ;
		Molecule molecule;
		ArrayList<Compound> allCpds = new ArrayList<Compound>();
		
		try {
			MolImporter molImporter = new MolImporter(new FileInputStream(path));
			while ((molecule = molImporter.read()) != null) {
				molecule.ungroupSgroups();
				molecule.hydrogenize(false);
				molecule.clean(2, null);
				id = molecule.getProperty("SOURCE");
				molecule.implicitizeHydrogens(0, null);
				molecule.setAbsStereo(true);
				smiles = molecule.toFormat("smiles:0-H");
				mw = molecule.getMass();
				formula = molecule.getFormula();
				System.out.println(id + "\t" +smiles +"\t" + formula + "\t" + mw);
				allCpds.add(new Compound(id, formula, smiles, mw));
			}
			molImporter.close();
			
		} catch (MolFormatException e) {
			System.out.println("Error reading SMILES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allCpds;
	}
	
	/**
	 * Prints each record's "Name" property; the key is matched with this exact case, unlike "NAME"
	 * in getCpdSFM.
	 */
	public String printNames(String path){
		String smiles = "";
		String id = "";
		String formula = "";
		String name = "";
		String cpd = "";
		double mw = 0 ;
		
		Molecule molecule;
		
		try {
			MolImporter molImporter = new MolImporter(new FileInputStream(path));
			while ((molecule = molImporter.read()) != null) {
				molecule.ungroupSgroups();
				molecule.hydrogenize(false);
				molecule.clean(2, null);
				name = molecule.getProperty("Name");
				System.out.println(name);
			}
			molImporter.close();
			
		} catch (MolFormatException e) {
			System.out.println("Error reading SMILES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpd;
	}
}
