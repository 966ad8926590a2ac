/*
 * Builds a compound-to-pathway table through ReadPathways and writes each compound key with its
 * pathway IDs as one tab-separated line. The list-based variant passes IDs read from a second file
 * to readData, while the other reads every relation. While writing, it tallies how many compounds
 * have 1, 2, 3, 4 or more pathways and prints those five counts.
 */
package edu.galbero.pathway.get;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.TreeMap;

public class CompoundPathway {

	public static void main(String[] args) {

		String AllPath = "C:/Users/researcher/Documents/_RESEARCH/_Data/cpd-pathway relations.txt";
		String pathwayPath = "C:/Users/researcher/Documents/_RESEARCH/_Data/pathwayIDs67.txt";
		String outPath = "C:/Users/researcher/Documents/_RESEARCH/_Data/Final_cpdpathwayIDs67_.txt";

		new CompoundPathway().readPathwaysCpdsfromList(AllPath, pathwayPath, outPath);

	}

	public void readPathwaysCpdsfromList(String AllPath, String pathwayPath, String outPath){

		ReadPathways rdP = new ReadPathways();
		rdP.readData(AllPath, rdP.read91PathwayIDs(pathwayPath));
		writeCpdPathwayData(rdP.getCpdPwyRelation(), outPath);
	}

	public void readAllPathwaysCpdsfromKEGG(String AllPath, String outPath){

		ReadPathways rdP = new ReadPathways();
		rdP.readData(AllPath);
		writeCpdPathwayData(rdP.getCpdPwyRelation(), outPath);
	}



	public void writeData(TreeMap<String, String> tree){

		for(String key: tree.keySet()){
			System.out.println(key + "\t" + tree.get(key));
		}

	}

	public void writeCpdPathwayData(TreeMap<String, ArrayList<String>> tree, String outPath){		
		try{
			FileWriter outFile = new FileWriter(outPath);
			PrintWriter out = new PrintWriter(outFile);

			int[] count = new int[5]; // [0]:1; [1]:2; [2]:3; [3]:4; [4] >4

			for(String key:tree.keySet()){

				out.print(key);

				ArrayList<String> pathwayIds = tree.get(key);

				// An empty list also falls through to count[4] and counts as more than four; list
				// sizes 1, 3 and 7 give counts 1, 0, 1, 0, 1.
				if(pathwayIds.size() == 1)
					count[0]++;
				else if(pathwayIds.size() == 2)
					count[1]++;
				else if(pathwayIds.size() == 3)
					count[2]++;
				else if(pathwayIds.size() == 4)
					count[3]++;
				else
					count[4]++;

				for(int i = 0; i < pathwayIds.size(); i++){					
					out.print("\t" + pathwayIds.get(i));
				}

				out.println();
			}

			// Closing flushes the buffered output to the file; if an IOException occurs earlier,
			// the counts are never printed.
			out.close();

			for(int i = 0; i < 5; i++)
				System.out.println(count[i]);


		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
