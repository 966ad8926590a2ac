/*
 * Renames every file in a fixed directory by subtracting 12672 from the number between its last
 * space and last dot, and always gives the new name a ".xls" extension. For example, "Run
 * 12900.csv" becomes "Run 228.xls".
 */
package edu.galbero.util;

import java.io.File;

public class RenameFile {
	public static void main(String[] args) {
		String inDir = "Output/CP_0.6_1280/";
		File dir = new File(inDir);
		String[] children = dir.list();
		if(children!= null){
			for(int c=0; c < children.length; c++){
					int sloc = children[c].lastIndexOf(" ");
					int eloc = children[c].lastIndexOf(".");
					String prefix = children[c].substring(0, sloc+1);
					// A name with no dot, or with non-digits between its last space and last dot,
					// throws here and stops the whole run.
					int num = Integer.valueOf(children[c].substring(sloc+1, eloc));
					// shift the trailing file number down by 12800 - 128
					num = num - 12800 + 128;
					String inPath = inDir + "/" + children[c];
					File file = new File(inPath);
					System.out.println(inDir + prefix + num + ".xls");
					File newFile = new File(inDir + "/" + prefix + num + ".xls");
					file.renameTo(newFile);
			}
		}
		else
			return;
	}
}
