package edu.galbero.pathway.get;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import edu.galbero.util.Marvin;
import edu.galbero.util.WGet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds per-compound pathway and pathway-class tables plus counts from a KEGG compound flat file.
 */
public class ReadKEGGCpdClsPw {

	public static void main(String[] args) {
		new ReadKEGGCpdClsPw();
	}

	/**
	 * Runs the whole extraction with fixed input and output paths.
	 */
	public ReadKEGGCpdClsPw(){

		// input 
		String inAll = "D:/___Research/Pathway Predictions/PathPred_Basic/Input/Basic/All(17218)KEGGCpds_20110423.txt"; // all KEGG compounds
		String inDir = "D:/___Research/Pathway Predictions/PathPred_Basic/Input/Basic/"; // input directory
		String sdfIn = inDir + "cpdSDF/";
		String outDir = "D:/___Research/Pathway Predictions/PathPred_Basic/OutPut/";
		ArrayList<String> allcpdIDs = getCpds(inDir + "input_KEGGcpds_01182013.txt"); // inputs cpds for study: 

		readData(inAll, sdfIn, outDir, allcpdIDs, getPwCls(inDir + "AllKEGGPwyCls.txt"));

	}

	// download the mol file of each compound from KEGG: 
	private void getSDF(ArrayList<String> allcpdIDs, String outSDF) {

		for(String s:allcpdIDs) {

			new WGet().getMolTable(s, outSDF);

		}


	}

	/**
	 * Records are separated by lines starting with "/". A record is written only if it has
	 * pathways and its ID is in allcpdIDs.
	 */
	public void readData(String inPath, String sdfDir, String outDir, ArrayList<String> allcpdIDs, TreeMap<String, String> PwClass){

		try {

			// output files
			PrintWriter outCpdPW = new PrintWriter(new FileWriter(outDir + "PW_KEGGCpdInfo.txt"));  // compound w/ their pathways
			PrintWriter outCpdCls = new PrintWriter(new FileWriter(outDir + "CLS_KEGGCpdInfo.txt"));  // compound w/ their pathway classes
			PrintWriter outStats = new PrintWriter(new FileWriter(outDir + "Stats_KEGGCpdInfo.txt"));  // statistics of this compound dataset
			// input

			FileInputStream fis = new FileInputStream(new File(inPath));
			BufferedReader dis = new BufferedReader(new InputStreamReader(fis));

			String line;
			String[] all;
			TreeMap<String, Integer> allPathwayCount = new TreeMap<String, Integer>();
			TreeMap<String, Integer> allClassCount = new TreeMap<String, Integer>();

			ArrayList<String> pathways = new ArrayList<String>();
			ArrayList<String> classes = new ArrayList<String>();
			String cID = "*";
			String name = "*";
			String f = "*";
			String mw = "*";
			String pID = "*";
			String chID = "*";

			// read each line:
			int cpdCount = 0;

			while((line = dis.readLine()) != null){

				line = line.trim();
				// the first link stands on the DBLINKS line itself
				if(line.startsWith("DBLINKS")) line = line.substring(7).trim();

				if(line.startsWith("ENTRY")){
					all = line.split(" ");
					// Splitting on single spaces makes the field index depend on the exact column
					// padding, e.g. the ID is token 7.
					cID = all[7];
				}
				else if (line.startsWith("NAME")){
					name = line.substring(4).trim();
					// sometimes have many lines for the name: (we get all!):
					while(line.endsWith(";")){
						line = dis.readLine();
						line = line.trim();
						name = name + " " + line;
					}
				}
				else if (line.startsWith("FORMULA")){
					all = line.split(" ");
					f = all[5];
				}
				else if (line.startsWith("MASS")){
					all = line.split(" ");
					mw = all[8];
				}
				else if (line.startsWith("PATHWAY")){
					// only collect pathways for compounds:
					all = line.split(" ");
					// On the first PATHWAY line, ko01120 and ko04122 are skipped. Its pathway is
					// kept only if PwClass knows the ID, and its class is added without a
					// duplicate check.
					String pathwayId = all[5];	
					// avoid to collect ko01120 and ko04122
					if(pathwayId.startsWith("ko")){
						if(!pathwayId.equals("ko01120") && !pathwayId.equals("ko04122") && PwClass.containsKey(pathwayId)){
							pathways.add(pathwayId); 
							classes.add(PwClass.get(pathwayId));
						}
					}
					dis.mark(65536);
					line = dis.readLine();
					// Continuation lines are recognised by their leading space, before trimming.
					while (line.startsWith(" ")){
						line = line.trim();
						if(line.startsWith("ko")){
							int index = line.indexOf(" ");
							pathwayId = line.substring(0, index);
							// Later lines keep only pathways with a known class, and each class is
							// listed once per compound.
							if(PwClass.containsKey(pathwayId)){
								// only keep pathways with a known class;
								pathways.add(pathwayId);
								// also select class	
								String thisC = PwClass.get(pathwayId);
								if(!classes.contains(thisC)){
									classes.add(thisC);
								}
							}
						}
						dis.mark(65536);
						line = dis.readLine();
					}
					// the line that ends the list is read again by the outer loop
					dis.reset();

				}
				else if(line.startsWith("PubChem:")){ // not always available
					int spaceIndex = line.indexOf(" ");
					pID = line.substring(spaceIndex+1);
				}
				else if(line.startsWith("ChEBI:")){ // not always available
					int spaceIndex = line.indexOf(" ");
					chID = line.substring(spaceIndex+1);
				}else if (line.startsWith("/")){
					// print out and reset for the next compound:	
					if(pathways.size() > 0){
						if(allcpdIDs.contains(cID)){
							cpdCount++;

							String SMILES = new Marvin().getSMILES(sdfDir + cID + ".sdf");
							Molecule mol = MolImporter.importMol(SMILES);
							// The MASS field is replaced by the mass computed from the SMILES read
							// from the compound's SDF file.
							mw = String.valueOf(mol.getMass());
							String outputPCpd = cID+"\t"+ name + "\t" + f + "\t" + SMILES + "\t" + mw + "\t" + pID + "\t" + chID;
							// Both lines share the same leading fields; pathways are appended to
							// one and classes to the other.
							String outputCCpd =  cID+"\t"+ name + "\t" + f + "\t" + SMILES + "\t" + mw + "\t" + pID + "\t" + chID;
							System.out.println(outputPCpd);

							for(int i = 0; i < pathways.size(); i++){
								String pw = pathways.get(i);
								outputPCpd = outputPCpd + "\t" + pw;

								// count how often each pathway occurs
								if(allPathwayCount.containsKey(pw)){
									Integer pc = allPathwayCount.get(pw);
									allPathwayCount.put(pw, pc + 1);
								}
								else
									allPathwayCount.put(pw, 1);

							}
							// save to file								
							outCpdPW.println(outputPCpd);						

							// classes:
							for(int i = 0; i < classes.size(); i++){
								String cl = classes.get(i);
								outputCCpd = outputCCpd +  "\t" + cl;

							}
							// save to file
							outCpdCls.println(outputCCpd);		
						}						
						pathways.clear();
						classes.clear();

					}				

					// "*" marks a field the next record does not supply, e.g. no PubChem or ChEBI
					// line.
					cID = "*";
					name = "*";
					f = "*";
					mw = "*";
					pID = "*";
					chID = "*";
				}			

			}
			// close files						
			outCpdPW.close();
			outCpdCls.close();

			outStats.println("Individual Pathway ID\tCount");
			// prints out the key and value
			for (Map.Entry<String, Integer> entry : allPathwayCount.entrySet()) {
				String key = entry.getKey();
				Integer pValue = entry.getValue();
				System.out.println(key + "\t" + pValue);

				outStats.println(key + "\t" + pValue);

				// classes:								
				String thisC = PwClass.get(key);
				System.out.println(thisC);
				if(allClassCount.containsKey(thisC)){
					Integer cValue = allClassCount.get(thisC);
					allClassCount.put(thisC, cValue + pValue);
				}
				else
					allClassCount.put(thisC, pValue);
			}

			outStats.println();
			outStats.println("Pathway Class ID\tCount");
			// prints out the key and value
			for (Map.Entry<String, Integer> entry : allClassCount.entrySet()) {
				String key = entry.getKey();
				Integer value = entry.getValue();
				System.out.println(key + "\t" + value);

				outStats.println(key + "\t" + value);				
			}

			outStats.println();
			outStats.println("Total number of componds collected:" + "\t" + cpdCount);

			// close files		
			outStats.close();


		} catch (IOException e) {
			e.printStackTrace();
		}		

	}

	/**
	 * Reads one compound ID per line, untrimmed; the IDs must match the ENTRY tokens exactly.
	 */
	public ArrayList<String> getCpds(String inPath){

		ArrayList<String> cpdsIDs = new ArrayList<String>();
		try {
			FileInputStream fis = new FileInputStream(new File(inPath));
			BufferedReader dis = new BufferedReader(new InputStreamReader(fis));

			String line;

			while((line = dis.readLine()) != null){
				cpdsIDs.add(line);
			}            

		} catch (IOException e) {
			e.printStackTrace();
		}

		return cpdsIDs;

	}

	/**
	 * Reads tab-separated "pathway ID, class" pairs; if an ID repeats, its last line wins.
	 */
	public TreeMap<String, String> getPwCls(String inPath){

		TreeMap<String, String> PwClass = new TreeMap<String, String>();
		try {
			FileInputStream fis = new FileInputStream(new File(inPath));
			BufferedReader dis = new BufferedReader(new InputStreamReader(fis));

			String line;

			while((line = dis.readLine()) != null){
				String[] details = line.split("\t");
				PwClass.put(details[0], details[1]);
			}            

		} catch (IOException e) {
			e.printStackTrace();
		}

		return PwClass;

	}



}
