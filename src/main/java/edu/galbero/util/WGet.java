/*
 * Downloads compound structure records over HTTP and saves each one as its own ".sdf" file named
 * after its ID. To each file it appends data fields holding the ID, and sometimes a name, followed
 * by a "$$$$" record terminator so the files read back as SD records. getAllCpds takes IDs from a
 * text file, one per line, while the other methods fetch a single ID and report success through
 * their return value. FileWriter opens without append, so fetching an ID again overwrites its
 * earlier file.
 */
package edu.galbero.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;

public class WGet {


	public static void main(String[] args) throws Exception {
		WGet wget = new WGet();
		String tmpIn = "C:/Users/researcher/Documents/_RESEARCH/_Data/Raw Data/All KEGG Cpds/Curated/tmpCuratedCpdIDs.txt";
		wget.getAllCpds(tmpIn);
	}
	/**
	 * Each line is used untrimmed as the ID in both the request and the output file name. An
	 * IOException for one ID is caught by the inner try, printed, and the loop moves on to the
	 * next line.
	 */
	public void getAllCpds(String inPath) {
		try {
			FileInputStream fis  = new FileInputStream(new File(inPath));
			BufferedReader dis = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line = dis.readLine()) != null) {
				BufferedReader r = null;
				PrintWriter out = null;
				try {
				String url = "http://www.genome.jp/dbget-bin/www_bget?-f+m+compound+" + line;  
				r = new BufferedReader ( new InputStreamReader( new URL(url).openStream() ));
				out = new PrintWriter(new FileWriter("C:/Users/researcher/Documents/_RESEARCH/_Data/Raw Data/All KEGG Cpds/KEGG Cpds/" + line + ".sdf" ));
				String s;
				while ((s = r.readLine()) != null)
					out.println(s);
				// The embedded newlines plus println's own newline leave blank lines before the
				// data header, as SD data fields expect.
				out.println("\n\n> <KEGG ID>");
				out.println(line);
				out.println("\n$$$$\n");
				// Closing here and again in the finally block is harmless, since a second close of
				// a PrintWriter does nothing.
				out.close();
				System.out.println (line + " Done!"); 
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (out != null)
						out.close();
					// An IOException from this close is outside the inner catch, so it reaches the
					// outer catch and ends the loop over the remaining IDs.
					if (r != null)
						r.close();
				}
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns true only when the response has at least one line and no error occurs; the output
	 * file is written either way, so an empty reply still leaves a stub record.
	 */
	public boolean getOneKEGGCpd(String Path, String id, String name){
		boolean found = false;

		try {
			String url = "http://www.genome.jp/dbget-bin/www_bget?-f+m+compound+" + id;  
			BufferedReader r = new BufferedReader ( new InputStreamReader( new URL(url).openStream() ));
			PrintWriter out = new PrintWriter(new FileWriter( Path + id + ".sdf" ));
			String s;
			
			if ((s = r.readLine()) != null) {
				found = true;
				out.println(s);
			}else
				found = false;
			
			while ((s = r.readLine()) != null) {
				out.println(s);
			}
			out.println("\n\n> <ID>");
			// print without a newline is followed by a println that starts with "\n\n", so the ID
			// ends its own line and is followed by one blank line.
			out.print(id);
			out.println("\n\n> <NAME>");
			out.println(name);
			out.println("\n$$$$\n");
			out.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			found = false;
		}
		return found;
	}

	
	/**
	 * Wraps a downloaded ".mol" file the same way getOneKEGGCpd does, storing details under the
	 * NAME field. It returns true only if at least one line arrived and no IOException occurred.
	 */
	public boolean getOneHMDBCpd(String Path, String id, String details){
		boolean found = false;
		try {
			String url = "http://structures.wishartlab.com/molecules/" + id + ".mol";  
			BufferedReader r = new BufferedReader ( new InputStreamReader( new URL(url).openStream() ));
			PrintWriter out = new PrintWriter(new FileWriter( Path + id + ".sdf" ));
			String s;
			
			if ((s = r.readLine()) != null){ 
				found = true;
				out.println(s);
			}else
				found = false;
			
			while ((s = r.readLine()) != null)
				out.println(s);
			out.println("\n\n> <ID>");
			out.print(id);
			out.println("\n\n> <NAME>");
			out.println(details);
			out.println("\n$$$$\n");
			out.close();
			
			System.out.println (id + " Done!"); 
		} catch (IOException e) {
			e.printStackTrace();
			found = false;
		}
		return found;
	}
	
	/**
	 * Unlike getOneKEGGCpd, this adds only a KEGG ID field and reports success as 1 rather than as
	 * a boolean.
	 */
	public int getMolTable(String cpdID, String outPath) {
		try {
			String url = "http://www.genome.jp/dbget-bin/www_bget?-f+m+compound+" + cpdID;  
			BufferedReader r = new BufferedReader ( new InputStreamReader( new URL(url).openStream() ));
			PrintWriter out = new PrintWriter(new FileWriter( outPath + cpdID + ".sdf" ));
			String s;
			int count = 0;
			while ((s = r.readLine()) != null) {
				out.println(s);
				count++;
			}
			// Fewer than three lines is taken to mean no structure was returned; this returns
			// early without closing the output file, and -1 is also returned after an IOException.
			if(count < 3)
				return -1;
			
			out.println("\n\n> <KEGG ID>");
			out.println(cpdID);
			out.println("\n$$$$\n");
			out.close();
			
			System.out.println (cpdID + " Done!"); 
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 1;
	}
}
