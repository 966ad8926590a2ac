/*
 * Command-line tool that reads a comma-separated file line by line, converts a chemical name from
 * each row to SMILES, and writes each row back with a success flag and the SMILES inserted. Each
 * line is split into fields, changed in place, joined back with commas and appended to the output.
 * The output is closed after the last input line. Column numbers are 1-based. A row with no usable
 * name aborts the run with a RuntimeException.
 */
package beldetia.naming;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
* Class to read in a csv file, check if the molecule names are valid and add the SMILES representation as a new
* column.
*/
public class CsvAnnotator{
	
	// input file column number for the IUPAC name
	private int inputNameColumn = 8;
	// input file column number for the alternative to IUPAC name
	private int inputNameAlternativeColumn = 7;
	// input file column number for the flag indicating the success of the conversion
	private int flagConversionSuccessWith01 = 7;
	// output file column number for the SMILES string that corresponds IUPAC name
	private int destinationColumn = 8;
	
	private BufferedWriter out;
	
	public static void main(String[] args){
		
		new CsvAnnotator(args);

	}
	
	/**
	 * Expects the input path and then the output path; if either is missing, the tool exits with
	 * status 1. The whole conversion runs inside the constructor.
	 */
	public CsvAnnotator(String[] args){
		
		if (args.length == 0){
			System.err.println("Missing input file name");
			System.exit(1);
		}
		
		String inputFile = args[0];
		
		if (args.length == 1){
			System.err.println("Missing ouput file name");
			System.exit(1);
		}
		
		String outputFile = args[1];
		
		try {
			out = new BufferedWriter(new FileWriter(outputFile));
		} catch (IOException ex) {
			System.err.println("Error opening output file " + outputFile + ": " + ex);
		}

		
		try {
			processFile(inputFile);
		} catch (IOException e) {
			System.err.println("I/O Error while processing " + inputFile + ": " + e);
		}
		
	}
	
	private void processFile(String s) throws IOException{
		
		BufferedReader br = new BufferedReader(new FileReader(s));
		
		String line;
		while ((line = br.readLine()) != null){
			processLine(line);
		}
		
		out.close();
		
	}
	
	private void processLine(String line) throws IOException{
		
		ArrayList<String> all = readCSV(line);
				
		process(all);
		
		out.append(print(all)).append('\n');

	}
	
	/**
	 * Column 8 is tried first, and column 7 is used when column 8 is absent or empty. Surrounding
	 * double quotes are stripped before the name is imported.
	 */
	private void process(ArrayList<String> all){
		
		String name = get(all, inputNameColumn);
		
		if (name == null || name.equals("")){
			name = get(all, inputNameAlternativeColumn);
		}
		
		if (name == null){
			throw new RuntimeException("No name on line: " + all);
		}
		
		if (name.startsWith("\"") && name.endsWith("\"")){
			name = name.substring(1, name.length() - 1);
		}
		
		try{
			
			Molecule mol = MolImporter.importMol(name, "name");
			
			String smi = mol.exportToFormat("smiles");
			
			// Both values are inserted rather than overwritten, so later columns shift right. For
			// a row [c1..c8], the flag goes in at index 6 and the SMILES at index 7, giving
			// [c1..c6, 1, smiles, c7, c8].
			add(all, flagConversionSuccessWith01, "1");
			add(all, destinationColumn, smi);
			
		} catch (MolFormatException ex){
			
			// An unparsable name or a failed export puts flag 0 and an empty SMILES column in the
			// same places.
			add(all, flagConversionSuccessWith01, "0");
			add(all, destinationColumn, "");
			
		} catch (MolExportException ex){
			
			add(all, flagConversionSuccessWith01, "0");
			add(all, destinationColumn, "");
			
		}
		
	}
	
	/**
	 * Columns beyond the end of the row read as null.
	 */
	private String get(ArrayList<String> all, int nr){
		
		if (nr > all.size()){
			return null;
		}
		
		return all.get(nr-1);
		
	}
	
	/**
	 * Inserts before the 1-based column nr; a row with fewer than nr-1 fields makes ArrayList.add
	 * throw IndexOutOfBoundsException.
	 */
	private void add(ArrayList<String> all, int nr, String smi){
		
		all.add(nr-1, smi);
		
	}
	
	private String print(ArrayList<String> all){
		
		StringBuilder sb = new StringBuilder();

		for (String s : all){
			if (sb.length() > 0){
				sb.append(',');
			}
			sb.append(s);
		}
		
		return sb.toString();
		
	}
	
	/** Splits the (csv) string into column in an array*/
	private static ArrayList<String> readCSV(String line){
		
		ArrayList<String> all = new ArrayList<String>();
		
		// An empty line yields no fields, and process() then rejects it as having no name.
		if (line.length() == 0){
			return all;
		}
		
		while (true){

			// Reached after a trailing comma, so a,  gives the fields a and an empty string.
			if (line.length() == 0){
				all.add("");
				break;
			}
			
			// A quoted field runs to the next double quote and keeps both quotes; anything between
			// the closing quote and the following comma is dropped.
			if (line.charAt(0) == '"'){

				int pos = line.indexOf('"', 1);
				
				if (pos == -1){
					throw new RuntimeException("Badly formatted CSV line: " + line);
				}
				
				all.add(line.substring(0, pos+1));
				
				pos = line.indexOf(',', pos+1);
				
				if (pos == -1){
					break;
				}
				
				line = line.substring(pos+1);

			} else {
				
				int pos = line.indexOf(',');
				
				if (pos == -1){
					
					all.add(line);
					
					break;
				} else {
					
					all.add(line.substring(0, pos));
					
					line = line.substring(pos+1);					
				}
				
			}
			
		}
		
		return all;
		
	}

}
