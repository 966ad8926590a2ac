/*
 * Reads text listings in which lines starting with "ko" are pathway headers (ID, name and a
 * parenthesised compound count) and lines starting with "cpd:" list the compounds under the header
 * above them. The two readData methods fill three maps held by the instance: pathway ID to name,
 * compound ID to name, and compound ID to the pathways it was listed under. The getters expose
 * those maps after reading. The other methods read ID lists and print comparisons to standard
 * output without touching the maps. main chains two of them, so the header IDs of one file become
 * the list that each line of a second file is checked against.
 */
package edu.galbero.pathway.get;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

public class ReadPathways {
	/**
	 * Pathway ID to name; a later header with the same ID replaces the stored name.
	 */
	private TreeMap<String, String> pathways = new TreeMap<String, String>();
	/**
	 * Compound ID to name; only the first name read for an ID is kept.
	 */
	private TreeMap<String, String> compounds = new TreeMap<String, String>();
	/**
	 * Compound ID to the pathway IDs it was listed under, in reading order.
	 */
	private TreeMap<String, ArrayList<String>> cpdPathwayConnection = new TreeMap<String, ArrayList<String>>();
	
	public static void main(String[] args) {
		ReadPathways rdP = new ReadPathways();
		
		String allPathways = "C:/Users/user/Documents/_RESEARCH/_Data/cpd-pathway relations.txt";
		String pathwaysIDs = "C:/Users/user/Documents/_RESEARCH/_Data/pathwayIDs91.txt";
		
		// Prints every line of the second file that is not among the header IDs collected from the
		// first.
		rdP.findPathwaysIDNotin201(pathwaysIDs, rdP.readAllPathways(allPathways));
	}
	
	public void readData(String inPath) {		 
	    try{			 
	    	  FileInputStream fis = new FileInputStream(new File(inPath));
	    	  BufferedInputStream bis = new BufferedInputStream(fis);
	          
	    	  //DataInputStream
	    	  DataInputStream dis = new DataInputStream(bis);
	          
	    	  int i = 0;
	    	  int count = 0;
	    	String line;
	   		// Holds the ID of the latest header, so each cpd: line is filed under the pathway
	   		// above it.
	   		String pID = "";
	   		
	    	  while (dis.available() != 0)
	    	{
	    		line = dis.readLine();
	    		line = line.trim();
	    		if (line.startsWith("ko")) {
	    			// A header must hold a space and a parenthesised part after it, or substring
	    			// throws, and that exception is not an IOException, so it leaves the method;
	    			// for example "ko00010 Glycolysis (31)" gives ID "ko00010", name "Glycolysis "
	    			// with its trailing space, and count "31".
	    			int spaceIdx = line.indexOf(" ");
	    			int parenOpen = line.indexOf("(");
	    			int parenClose = line.indexOf(")");
	    			pID = line.substring(0, spaceIdx);		
	    			String pName = line.substring(spaceIdx+1, parenOpen);
	    			String cpdCount = line.substring(parenOpen+1, parenClose);
	    			pathways.put(pID, pName);
	    			System.out.println(pID + "\t" + pName + "\t" + cpdCount);
	    			count++;
	    		} else if (line.startsWith("cpd:")) {
	    			// Splitting "cpd:C00022 Pyruvate cpd:C00031 D-Glucose" gives an empty first
	    			// piece, then "C00022 Pyruvate " and "C00031 D-Glucose"; after trimming, the
	    			// empty piece has no space and is skipped by the check below.
	    			String[] cpds = line.split("cpd:");
	    			for (int j = 0; j < cpds.length; j++) {
	    				cpds[j] = cpds[j].trim();
	    				// A piece with no space, such as a bare ID, reaches neither map.
	    				int cpdSpace = cpds[j].indexOf(" ");
	    				if (cpdSpace > -1) {
	    					String cID = cpds[j].substring(0, cpdSpace);
	    					String cName = cpds[j].substring(cpdSpace+1);
	    					if (!compounds.containsKey(cID)) {
	    						compounds.put(cID, cName);
	    					} 
	    					// The list is changed in place, so putting it back only rebinds the
	    					// same key to the same list.
	    					if (cpdPathwayConnection.containsKey(cID)) {
	    						ArrayList<String> cpw = cpdPathwayConnection.get(cID);
	    						cpw.add(pID);
	    						cpdPathwayConnection.put(cID, cpw);
	    					} else {
	    						ArrayList<String> cpw = new ArrayList<String>();
	    						cpw.add(pID);
	    						cpdPathwayConnection.put(cID, cpw);

	    					}
	    				}
	    			}
	    		}
	    		i++;
	    	}
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	}
	public void readAllPathways(String inPath, ArrayList<String> pathways91) {		 
	    try{			 
	    	  FileInputStream fis = new FileInputStream(new File(inPath));
	    	  BufferedInputStream bis = new BufferedInputStream(fis);
	          
	    	  //DataInputStream
	    	  DataInputStream dis = new DataInputStream(bis);
	          
	    	  int i = 0;
	    	  int count = 0;
	    	String line;
	   		String pID = "";
	   		String found91;
	    	  while (dis.available() != 0)
	    	{
	    		line = dis.readLine();
	    		line = line.trim();
	    		if (line.startsWith("ko")) {
	    			found91 = "No";
	    			int spaceIdx = line.indexOf(" ");
	    			int parenOpen = line.indexOf("(");
	    			int parenClose = line.indexOf(")");
	    			pID = line.substring(0, spaceIdx);		
	    			String pName = line.substring(spaceIdx+1, parenOpen);
	    			String cpdCount = line.substring(parenOpen+1, parenClose);
	    			// List.contains compares whole strings, so the ID must match an entry exactly,
	    			// case included.
	    			if (pathways91.contains(pID)) {
	    				found91 = "Yes";
	    			}
	    			System.out.println(pID + "\t" + pName + "\t" + cpdCount + "\t" + found91);
	    			count++;
	    		} 
	    	}
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	}
	public void readData(String inPath, ArrayList<String> KO) {		 
	    try{			 
	    	  FileInputStream fis = new FileInputStream(new File(inPath));
	    	  BufferedInputStream bis = new BufferedInputStream(fis);
	          
	    	  //DataInputStream
	    	  DataInputStream dis = new DataInputStream(bis);
	          
	    	  int i = 0;
	    	  int count = 0;
	    	String line;
	   		String pID = "";
	   		// Set only when the latest header is in KO and cleared at each new header, so compound
	   		// lines under unlisted pathways are ignored.
	   		boolean gotPathID = false;
	    	  while (dis.available() != 0)
	    	{
	    		line = dis.readLine();
	    		line = line.trim();
	    		if (line.startsWith("ko")) {
	    			gotPathID = false;
	    			int spaceIdx = line.indexOf(" ");
	    			int parenOpen = line.indexOf("(");
	    			int parenClose = line.indexOf(")");
	    			pID = line.substring(0, spaceIdx);
	    			if (KO.contains(pID)) {
	    				gotPathID = true;
	    				String pName = line.substring(spaceIdx+1, parenOpen);
	    				String cpdCount = line.substring(parenOpen+1, parenClose);
	    				pathways.put(pID, pName);
	    				System.out.println(pID + "\t" + pName + "\t" + cpdCount);
	    				count++;
		    		} 
	    		} else if (line.startsWith("cpd:") && gotPathID) {
	    			String[] cpds = line.split("cpd:");
	    			for (int j = 0; j < cpds.length; j++) {
	    				cpds[j] = cpds[j].trim();
	    				int cpdSpace = cpds[j].indexOf(" ");
	    				if (cpdSpace > -1) {
	    					String cID = cpds[j].substring(0, cpdSpace);
	    					String cName = cpds[j].substring(cpdSpace+1);
	    					if (!compounds.containsKey(cID)) {
	    						compounds.put(cID, cName);
	    					} 
	    					if (cpdPathwayConnection.containsKey(cID)) {
	    						ArrayList<String> cpw = cpdPathwayConnection.get(cID);
	    						cpw.add(pID);
	    						cpdPathwayConnection.put(cID, cpw);
	    						// Printed only when the compound already had a list, that is from
	    						// its second pathway on.
	    						System.out.println(cID + "\t" + cpw);

	    					} else {
	    						ArrayList<String> cpw = new ArrayList<String>();
	    						cpw.add(pID);
	    						cpdPathwayConnection.put(cID, cpw);

	    					}
	    				}
	    			}
	    		}
	    		i++;
	    	}
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	}

	public ArrayList<String> read91PathwayIDs(String inPath) {		 
		ArrayList<String> pathways = new ArrayList<String>();
	    try{			 
	    	  FileInputStream fis = new FileInputStream(new File(inPath));
	    	  BufferedInputStream bis = new BufferedInputStream(fis);
	          
	    	  //DataInputStream
	    	  DataInputStream dis = new DataInputStream(bis);
	          
	    	String line;
	    	  while (dis.available() != 0)
	    	{
	    		line = dis.readLine();
	    		// Lines are stored as read, untrimmed and with blank lines included.
	    		pathways.add(line);
	    	}
	    	  return pathways;
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	    return pathways;
	}
	public ArrayList<String> readAllPathways(String inPath) {
		ArrayList<String> pathwayIDs = new ArrayList<String>();
	    try{			 
	    	  FileInputStream fis = new FileInputStream(new File(inPath));
	    	  BufferedInputStream bis = new BufferedInputStream(fis);
	          
	    	  //DataInputStream
	    	  DataInputStream dis = new DataInputStream(bis);
	          
	    	String line;
	   		String pID = "";
	    	  while (dis.available() != 0)
	    	{
	    		line = dis.readLine();
	    		line = line.trim();
	    		if (line.startsWith("ko")) {
	    			int spaceIdx = line.indexOf(" ");
	    			// Only the text up to the first space is kept; a header with no space makes
	    			// substring throw here.
	    			pID = line.substring(0, spaceIdx);
	    			pathwayIDs.add(pID);
		    	}
	    	}
	    	  return pathwayIDs;
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	    return pathwayIDs;
	}
	public void findPathwaysIDNotin201(String inPath, ArrayList<String> pathwayIDs) {
	    try{			 
	    	  FileInputStream fis = new FileInputStream(new File(inPath));
	    	  BufferedInputStream bis = new BufferedInputStream(fis);
	          
	    	  //DataInputStream
	    	  DataInputStream dis = new DataInputStream(bis);
	          
	    	String line;
	   
	    	  while (dis.available() != 0)
	    	{
	    		line = dis.readLine();
	    		// Each line is compared as read, without trimming, against the list.
	    		if (!pathwayIDs.contains(line)) {
	    			System.out.println(line);
	    		}
	    	}
	    	  
	    } catch (IOException e) {
	     e.printStackTrace();
	    }
	}
	/**
	 * Each getter returns the field itself rather than a copy, so changes made by a caller show up
	 * in this reader's state.
	 */
	public TreeMap<String, String> getPathways() {
		return pathways;
	}
	public TreeMap<String, String> getCompounds() {
		return compounds;
	}
	public TreeMap<String, ArrayList<String>> getCpdPwyRelation () {
		return cpdPathwayConnection;
	}
}
