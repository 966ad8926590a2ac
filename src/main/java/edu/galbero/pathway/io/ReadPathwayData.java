/*
 * Reads tab-separated text files, one record per line, into Scaffold and Candidate objects or into
 * a map from record ID to pathway list. In the record lines, column 0 is the ID, columns 2, 3, 4
 * and, for scaffolds, 6 feed the constructors, with column 4 parsed as a double. Every column from
 * 7 on is a pathway ID, kept once per line in first-seen order. readScaffoldsClass also fills
 * classAssociations, which callers fetch through getClassAssociations. readCandidatesSMILES
 * instead reads one molecule string per line and computes formula and mass from it.
 */
package edu.galbero.pathway.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import edu.galbero.datastructures.Candidate;
import edu.galbero.datastructures.Scaffold;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;

public class ReadPathwayData {

	/**
	 * Pathway ID to the IDs of the scaffolds listing it, each scaffold ID once; it is never
	 * cleared, so successive readScaffoldsClass calls add to it.
	 */
	TreeMap<String, ArrayList<String>> classAssociations = new TreeMap<String, ArrayList<String>>();
	
	public ArrayList<Scaffold> readScaffoldsClass(String inPath) {
		 
		ArrayList<Scaffold> theScaffolds = new ArrayList<Scaffold>();
	    try{			 
	    	FileInputStream fis = new FileInputStream(new File(inPath));
      
	    	BufferedReader dis=new BufferedReader(new InputStreamReader(fis));
	    	String line;
	    	  while ((line=dis.readLine())!=null){
	    		line = line.trim();
	    	    String[] details = line.split("\t");
	    	    ArrayList<String> pathways = new ArrayList<String>();
	    	    // For the tab-separated line S1, x, A, B, 12.5, y, Z, P1, P2, P1, pathways becomes
	    	    // [P1, P2] and both P1 and P2 map to a list holding S1; the repeated P1 is stopped
	    	    // by both contains checks.
	    	    for (int j = 7; j < details.length; j++) {
	    	    	if (!pathways.contains(details[j]))
	    	    		pathways.add(details[j]);
	    	    	if (classAssociations.get(details[j]) != null) {
	    	    		ArrayList<String> list = classAssociations.get(details[j]);
	    	    		if (!list.contains(details[0]))
	    	    			list.add(details[0]);
	    	    		classAssociations.put(details[j], list);
	    	    	} else {
	    	    		ArrayList<String> list = new ArrayList<String>();
	    	    		list.add(details[0]);
	    	    		classAssociations.put(details[j], list);
	    	    	}	
	    	    }
	    	    // A line needs at least seven columns and a numeric column 4; otherwise an
	    	    // unchecked exception stops the read and leaves the method.
	    	    theScaffolds.add(new Scaffold(details[0], details[6], details[2], details[3], Double.parseDouble(details[4]), pathways));
	    	  }

	    	  dis.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }

	    return theScaffolds;
	}
	
	public ArrayList<Candidate> readCandidates(String inPath, boolean hasPathwayInfo, 
			boolean forPathwayPrediction) {		 
		ArrayList<Candidate> theCandidates = new ArrayList<Candidate>();
	    try{			 
	    	FileInputStream fis = new FileInputStream(new File(inPath));
      
	    	BufferedReader dis=new BufferedReader(new InputStreamReader(fis));
	    	String line;
	    	  while ((line=dis.readLine())!=null){
	    		line = line.trim();
	    	    String[] details = line.split("\t");
	    	    // A line needs at least five columns with column 4 numeric; column 6 is not read
	    	    // here.
	    	    Candidate c = new Candidate(details[0], details[2], details[3], Double.parseDouble(details[4]));
	    	    if (hasPathwayInfo) {
	    	    	ArrayList<String> pathways = new ArrayList<String>();
		    	    for (int j = 7; j < details.length; j++) {
		    	    	if (!pathways.contains(details[j]))
		    	    		pathways.add(details[j]);
		    	    }
		    	    c.setPathways(pathways);
	    	    }
	    	    theCandidates.add(c);
	    	  }
	    	  dis.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	    return theCandidates;
	}
	
	public ArrayList<Candidate> readCandidatesSMILES(String inPath) {		 
		ArrayList<Candidate> theCandidates = new ArrayList<Candidate>();
	    try{			 
	    	FileInputStream fis = new FileInputStream(new File(inPath));
	    	BufferedReader dis=new BufferedReader(new InputStreamReader(fis));
	    	String line;
	    	int id = 0;
	    	  while ((line=dis.readLine())!=null){
	    		line = line.trim();
	    		// Each line is treated as one molecule string; formula and mass come from
	    		// BeldeTia.
	    		Molecule molecule;
	    		try {
	    			molecule = MolImporter.importMol(line);
	    		} catch (MolFormatException e) {
	    			// an unreadable line is left out; the lines after it are still read
	    			e.printStackTrace();
	    			// The counter moves on even for skipped lines, so IDs are 1-based line
	    			// numbers: with lines ok, bad, ok the IDs are 1 and 3.
	    			id++;
	    			continue;
	    		}
	    		String formula = molecule.getFormula();
	    		double mw = molecule.getMass();
	    		id++;
	    	    theCandidates.add(new Candidate(id+"", formula, line, mw));
	    	  }
	    	  dis.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	    return theCandidates;
	}
	
	public TreeMap<String, ArrayList<String>> getClassAssociations () {
		return classAssociations;
	}
	
	public ArrayList<Scaffold> readScaffoldsPwy(String inPath, ArrayList<String> ScafIDs) {
		 
		ArrayList<Scaffold> theScaffolds = new ArrayList<Scaffold>();
	    try{			 
	    	FileInputStream fis = new FileInputStream(new File(inPath));
      
	    	BufferedReader dis=new BufferedReader(new InputStreamReader(fis));
	    	String line;
	    	  while ((line=dis.readLine())!=null){
	    		line = line.trim();
	    	    String[] details = line.split("\t");
	    	    // A linear search of ScafIDs for each line, matching column 0 exactly as written.
	    	    if (ScafIDs.contains(details[0])) {
		    	    ArrayList<String> pathways = new ArrayList<String>();
		    	    for (int j = 7; j < details.length; j++) {
		    	    	if (!pathways.contains(details[j]))
		    	    		pathways.add(details[j]);
		    	    }
		    	    theScaffolds.add(new Scaffold(details[0], details[6], details[2], details[3], Double.parseDouble(details[4]), pathways));
	    	    }
	    	  }

	    	  dis.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }

	    return theScaffolds;
	}
	
	public TreeMap<String, ArrayList<String>> readScaffoldsPwy(String inPath) {
		 
		TreeMap<String, ArrayList<String>> theScaffolds = new TreeMap<String, ArrayList<String>>();
	    try{			 
	    	FileInputStream fis = new FileInputStream(new File(inPath));
      
	    	BufferedReader dis=new BufferedReader(new InputStreamReader(fis));
	    	String line;
	    	  while ((line=dis.readLine())!=null){
	    		line = line.trim();
	    	    String[] details = line.split("\t");
	    	    ArrayList<String> pathways = new ArrayList<String>();
	    	    for (int j = 7; j < details.length; j++) {
	    	    	if (!pathways.contains(details[j]))
	    	    		pathways.add(details[j]);
	    	    }
	    	    // A later line with the same ID replaces the earlier list, and the map keeps its
	    	    // keys in sorted order.
	    	    theScaffolds.put(details[0], pathways);
	    	  }

	    	  dis.close();
	    } catch (IOException e) {
	     e.printStackTrace();
	    }

	    return theScaffolds;
	}
}
