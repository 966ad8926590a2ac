/*
 * Converts a KEGG pathway hierarchy listing into a flat tab-separated file. Lines starting with
 * "<java" carry top-level ('A) and second-level ('B) class headers, and lines starting with "0"
 * carry individual pathways. Header lines get a hierarchical code such as 3 or 3.2. Each pathway
 * line gets a running number, its current class and subclass code, a "ko"-prefixed ID, the ID
 * after "?" and the name.
 */
package edu.galbero.pathway.get;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ReadAllKEGGPathways {

	public static void main(String[] args) {

		String inPath = "C:/Users/researcher/Documents/_RESEARCH/_Data/allKEGGpathways.txt";
		String outPath = "C:/Users/researcher/Documents/_RESEARCH/_Data/all Kegg Pathways_reformated.txt";

		new ReadAllKEGGPathways().reformatPathwayInfo(inPath, outPath);
	}

	/**
	 * Writes the reformatted lines to the file at outPath.
	 */
	public void reformatPathwayInfo(String inPath, String outPath) {

		// read data from a file and convert to 1 line per description:

		// output file
		try {
			FileWriter outFile = new FileWriter(outPath);
			PrintWriter out = new PrintWriter(outFile);

			FileInputStream fis = new FileInputStream(new File(inPath));
			BufferedInputStream bis = new BufferedInputStream(fis);
			DataInputStream dis = new DataInputStream(bis);

			// Both indexes are incremented after their header prints, so the current codes are
			// always one less. After the second A header and its first B header, classIndex and
			// subIndex are both 2, which gives the header code 1.1 and the pathway code 1.1.
			int classIndex = 0;
			int subIndex = 0;
			int count = 0;

			while ((dis.available() != 0)) {
				String line = dis.readLine();
				line = line.trim();			

				if(line.startsWith("<java")){				

					if(line.contains("('A")){
						int nameStart = line.indexOf(">*");
						int nameEnd = line.lastIndexOf("*");				

						String pName = line.substring(nameStart + 2, nameEnd);
						out.println("\t\t\t\t\t" + classIndex + "\t" + pName);

						classIndex ++;
						subIndex = 1;	
						
					}else if(line.contains("('B")){
						int nameStart = line.indexOf(">");
						String pName = line.substring(nameStart + 1);
						out.println("\t\t\t\t\t" + (classIndex-1) + "." + subIndex + "\t" + pName);		
						subIndex ++;											
					}

				}else if(line.startsWith("0")){
					// this line contains the individual pathway:
					String pID = "";
					String kID = "";	

					int spaceIndex = line.indexOf(" ");
					int questionIndex = line.indexOf("?");
					int closeIndex = line.indexOf(">");				
					kID = "ko" + line.substring(0, spaceIndex);
					pID = line.substring(questionIndex + 1, closeIndex);
					String pName = line.substring(closeIndex + 3);

					out.println(++count + "\t" + (classIndex-1) +"."+ (subIndex-1) + "\t" + kID+ "\t" + pID + "\t" + pName);

				}

			}
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}



	}

}
