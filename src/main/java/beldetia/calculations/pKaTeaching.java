/*
 * Turns a set of molecules carrying experimental pKa properties into packed training parameter
 * data. calculatepKaIncrements drives the run. For each record, getExperimentalpKaCouples pairs
 * pKa values with atom indices. Constructing pKaTeaching then rewrites the molecule in place: it
 * dearomatizes, neutralizes charge-separated N–O and S–O groups and re-aromatizes. A
 * createpKaCenterDataFile object takes both and writes files under a per-ID working directory.
 * When a model file name is given, further passes predict each molecule and then repeat once per
 * left-out record. Finally, files and empty directories are pruned, the directory is zipped beside
 * itself with the suffix .pkadata, and then deleted.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Outer class for the pKa training functions.
 */
public class pKaTeaching 
{
	/**
	 * Used only for its side effects on createmol: callers discard the new instance and the
	 * molecule is rewritten in place, so data needed from the raw record must be read before
	 * constructing it, as calculatepKaIncrements does with getExperimentalpKaCouples.
	 */
	private pKaTeaching(Molecule createmol)
	{
		//the training works always with the dearomatised form
		createmol.implicitizeHydrogens(511);
		createmol.dearomatize();
		
		standardizeIonicGroups(createmol);
		// and after the training the plugin aromatize the molecule
		createmol.aromatize(1);
	}
	
	/**
	 * This method standardize the ionic groups.
	 * @param createmol
	 */
	private void standardizeIonicGroups(Molecule createmol)
	{
		 //loop over atoms backwards
        for(int n=createmol.getAtomCount()-1;n>=0;n--)
        {
            MolAtom atom = createmol.getAtom(n);
            // Only nitrogen with charge +1 and, in the branch below, sulfur with charge +1 are
            // candidates; every other atom is left unchanged.
            if( atom.getAtno()==7 && atom.getCharge()==1)
            {
                int radical = atom.getRadical();
                // Nitrogens whose radical value is one of the three listed are skipped entirely.
                if( (radical != 2) && 
                    (radical != 6) && 
                    (radical != 10) ) 
                {
	                // Scans bonds from last to first, converts only the first single-bonded O- it
	                // meets, then stops, so a nitrogen with two such oxygens keeps the other one
	                // charged.
	                mloop:for(int i=atom.getBondCount()-1;i>=0;i--)
	                {
	                    MolAtom atom2=atom.getLigand(i);
	                    if(atom2.getAtno()==8) 
	                    {
	                    	MolBond bond = atom.getBond(i);
	                        if( bond.getType()==MolBond.SINGLE && atom2.getCharge()==-1)
	                        {
	                            transformIonic(createmol,atom,atom2,bond);
	                            break mloop;
	                        }//if
	                    }//if(atom2.getAtno()==8)
	                }//for(int i=atom.getBondCount()-1;i>=0;i--)
                }//if(radical ...)
            }//if( atom.getAtno()==7 && atom.getCharge()==1)
            else if(atom.getAtno()==16 && atom.getCharge()==1) // charge separated S-O groups with at least two carbons
            {
                int nC=0;
                MolBond bond0=null;
                MolAtom atom0=null;
                // Unlike the nitrogen case this scan does not stop: bond0 and atom0 are
                // overwritten at each single-bonded O-, so the one with the lowest bond index is
                // used, while nC counts neutral single-bonded carbons.
                for(int i=atom.getBondCount()-1;i>=0;i--)
                {
                    MolAtom atom2=atom.getLigand(i);
                    if(atom2.getAtno()==8)
                    {
                    	MolBond bond = atom.getBond(i);
                        if(bond.getType()==MolBond.SINGLE && atom2.getCharge()==-1)
                        {
                            bond0=bond;
                            atom0=atom2;
                        }//if
                    }//if(atom2.getAtno()==8)
                    else if(atom2.getAtno()==6 && atom.getBond(i).getType()==MolBond.SINGLE && atom2.getCharge()==0)
                    {
                        nC++;
                    }//else if(atom2.getAtno()==6 && atom.getBond(i).getType()==MolBond.SINGLE && atom2.getCharge()==0)
                }//for(int i=atom.getBondCount()-1;i>=0;i--)
                // Example: S+ with two neutral single-bonded carbons and one O- gives nC=2 and is
                // converted, as in a charge-separated sulfoxide; with only one such carbon nothing
                // changes.
                if(bond0!=null && nC>=2)
                {
                	transformIonic(createmol,atom,atom0,bond0);
                }//if(bond0!=null && nC>=2)
            }//else if(atom.getAtno()==16 && atom.getCharge()==1)
        }//for(int n=createmol.getAtomCount()-1;n>=0;n--)
	}//void standardizeIonicGroups(Molecule createmol)
	
	/**
	 * Neutralizes both atoms and picks the new bond order from hydrogens on the positive atom: if
	 * it has implicit hydrogens, or an explicit hydrogen ligand that can be implicitized is found
	 * and removed, the bond stays single; otherwise it becomes double. Example: an N+ with no
	 * hydrogens bonded to O- becomes N=O.
	 */
	private void transformIonic(Molecule createmol, MolAtom atom, MolAtom atom2, MolBond bond) 
	{
		int bType=MolBond.DOUBLE;
        // standardizeIonicGroups always passes the +1 nitrogen or sulfur as atom, so from there
        // atom0 is that atom.
        MolAtom atom0=(atom.getCharge()>0) ? atom : atom2;
        if(atom0.getImplicitHcount()<=0)
        {
            for(int i=atom0.getBondCount()-1;i>=0;i--)
            {
                MolAtom atom1=atom0.getLigand(i);
                if(atom1.isImplicitizableH(0)) 
                {
                    // The loop breaks right after the removal, so the shifted ligand indices of
                    // atom0 are never read again.
                    createmol.removeAtom(atom1);
                    bType=MolBond.SINGLE;
                    break;
                }//if
            }//for
        }//if(atom0.getImplicitHcount()<=0)
        else
        {
            bType=MolBond.SINGLE;
        }//else
        bond.setType(bType);
        atom.setCharge(0); 
        atom2.setCharge(0);
        atom.valenceCheck();
        atom2.valenceCheck();
	}//transformIonic
	
	/**
	 * Returns a 2 x n array: row 0 holds pKa values and row 1 the 0-based atom index each belongs
	 * to, with n the smaller of the counts of pKa keys and ID keys. Keys pair by numeric suffix,
	 * e.g. pKa1=4.8 and ID1=3 give the column (4.8, 2) when no hydrogen precedes atom 3. Any
	 * unparsable number or out-of-range index returns null, which the caller treats as an unusable
	 * record.
	 */
	private static double[][] getExperimentalpKaCouples(Molecule molecule){
		int hindex = 1;
		int exphcount = molecule.getExplicitHcount();
		int atomcount = molecule.getAtomCount();
		// Highest valid 0-based index once explicit hydrogens are dropped; e.g. 10 atoms with 4
		// hydrogens give 5.
		int total = atomcount - exphcount -1;
		
		int[] hids = new int[exphcount];
		int cnt = 0;
		if (exphcount != 0){
			for (int i = 0 ;i < atomcount ; i++){
				if (molecule.getAtom(i).getAtno()==1){
					hids[cnt]=i;
					cnt++;
				}
			}
		}
		int propcount = molecule.getPropertyCount();
		int temp_id2 = 0;
		int temp_id = 0;
		double[] pkaval = new double[propcount];
		int[] pkaid = new int[propcount];
		int[] finalid = new int[propcount];
		int[] finalpkaid = new int[propcount];
		
		for(int i=0; i < propcount; i++){
			String st = molecule.getPropertyKey(i);
			// Keys longer than three characters are tested on their first three, three-character
			// keys on their first two, shorter keys match nothing. So "pKa12" matches as pKa,
			// while "ID12" is caught only by the regular expression, since its three-character
			// prefix is "ID1".
			String sst="";
			if (st.length() > 3)
				sst = st.substring(0,3);
			else
				if (st.length() > 2)
					sst = st.substring(0,2);
			
			if (sst.equals("pKa") || sst.equals("pka")){
				try{
				// The number after the three-letter prefix is the pairing key; a non-numeric
				// suffix, as in "pKaA", throws NumberFormatException and rejects the whole
				// molecule.
				pkaid[temp_id2]= Integer.parseInt(st.substring(3,st.length()));
				pkaval[temp_id2]=Double.parseDouble(molecule.getProperty(st));
				temp_id2++;
				}
				catch(NumberFormatException nfex){
					return null;
				}
			}
			else
				if (sst.equals("ID") || sst.equals("id") || st.matches("(ID|id)\\d+")){
					try{
					finalpkaid[temp_id]=Integer.parseInt(st.substring(2,st.length()));
					finalid[temp_id]=Integer.parseInt(molecule.getProperty(st));
					
					// The stored 1-based atom number is lowered by the number of hydrogen atoms
					// before it, then, taken as 0-based, must lie in 0..total or the molecule is
					// rejected.
					int fix = getBaseIndexShift(finalid[temp_id], hids) ;
					finalid[temp_id] = finalid[temp_id] - fix;
					if (isCorrect(finalid[temp_id]-hindex,total) )
						temp_id++;
					else
						return null;
					
					}
					catch(NumberFormatException nfex){
						return null;
					}
			}
		}//for(int i=0; i < propcount; i++)
		int lim = 0;
		
			if (temp_id2 < temp_id)
				lim = temp_id2;
			else
				lim = temp_id;
		
		// Columns left without a match keep NaN.
		double[][] result = new double[2][lim];
		for(int i = 0; i < lim ; i++){
			result[0][i]=Double.NaN;
			result[1][i]=Double.NaN;
		}
		cnt = 0;
		for(int i=0; i < temp_id; i++){
			boolean find = false;
			int j = 0;
			while (j < temp_id2 && !find){
				if (pkaid[j]==finalpkaid[i])
					find = true;
				j++;
			}
			if (find){
				// j was incremented past the match, so j-1 is the matching pKa entry; when several
				// pKa keys share a number, the first one wins.
				result[0][cnt]=pkaval[j-1];
				result[1][cnt]=finalid[i]-hindex;
				cnt++;
			}

		}
		return result;
	}
	
	private static boolean isCorrect(int hindex,int total){
		if (hindex < 0) return false;
		if (hindex > total) return false;
		return true;
	}
	
	/**
	 * Counts hydrogen indices strictly below pkaId-1, the 0-based form of the id. Example:
	 * hydrogens at 0 and 3 with pkaId 5 give 2, so atom 5 becomes 3.
	 */
	private static int getBaseIndexShift(int pkaId, int[] hids){
		int index = 0;
		pkaId--;
		
		for (int i =0;i< hids.length;i++){
			if (pkaId > hids[i]){
				index++;
			}
		}	
		return index;
	}
	
	/**
	 * Recursive delete that returns false at the first entry that cannot be deleted, leaving the
	 * remaining entries in place.
	 */
	private static boolean deleteDir(File dir) {
		    if (dir.isDirectory()) {
		        String[] children = dir.list();
		        for (int i=0; i<children.length; i++) {
		            boolean success = deleteDir(new File(dir, children[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }

		    // 	The directory is now empty so delete it	    
		    return dir.delete();
	}
	
	private static void deleteAllUnUsedFiles(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            deleteAllUnUsedFiles(new File(dir, children[i]));
	        }
	    }
	    else{
	    	String nev = dir.getName();
	    	int len = nev.length();
	    	// A file is kept only when its fifth-to-last character is "V" or a digit, e.g.
	    	// "c12.txt" is kept and "cX.txt" is deleted; directories are only walked.
	    	String part = nev.substring(len-5,len-4);
	    	
	    	try{
	    		if(!part.equals("V"))
	    			Integer.parseInt(part);
	    	}
	    	catch(NumberFormatException nfe){
	    		dir.delete();
	    	}
	    }
	}
	
	/**
	 * A directory is removed only if it is empty when listed; because this check runs before the
	 * recursion, a parent emptied by this pass remains.
	 */
	private static void deleteAllUnUsedDirs(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        if (children.length == 0)
	        	dir.delete();
	        for (int i=0; i<children.length; i++) {
	            deleteAllUnUsedDirs(new File(dir, children[i]));
	        }
	    }
	}
	

	private static void addDirectory(ZipOutputStream zipout, File dir) throws IOException {
	    File[] files = dir.listFiles();
	    for (int i=0; i<files.length; i++) {
	       if (files[i].isDirectory()) 
	    	   addDirectory(zipout, files[i]);
	       else{
		    	   try {
		    		   byte[] tmpBuf = new byte[1024];

		    		   FileInputStream in = new FileInputStream(files[i]);
		    		   
		    		   String tmp = files[i].getPath(); 
		    		   // Entry names are the file path with the training root and its separator
		    		   // stripped, so entries start with the ID directory, e.g. root/abc/x.dat
		    		   // becomes abc/x.dat where "/" is the separator.
		    		   String newtmp = tmp.replace(DotfileUtil.getDotFile("calculations/training/").getPath()+File.separator, "");
		               
		    		   zipout.putNextEntry(new ZipEntry(newtmp));
		               int len;
		               while ((len = in.read(tmpBuf)) > 0)
		            	   zipout.write(tmpBuf, 0, len);
	
		               zipout.closeEntry();
		               in.close();
		           } 
		    	   catch (IOException e) 
		           {
		    		   throw e;
		           }
		       
	       }
	       
	        
	    }
	}
		
	private static void zipAllParamterFiles(File dir) throws IOException {
		
		String sourceDir = dir.getAbsolutePath();
		// The archive is written next to the directory, named by its absolute path plus
		// ".pkadata".
		String zipFileName = dir.getAbsolutePath()+"."+ "pkadata";

		try {
			FileOutputStream fos = new FileOutputStream(zipFileName);
			ZipOutputStream zipout = new ZipOutputStream(fos);
			addDirectory(zipout, new File(sourceDir));	
			zipout.close();
		} 
		catch (IOException e) 
		{
			throw e;
		}
	
	}

	/**Use this method for a calculating pKa increment values
	 * @param importer : molecule importer where the using database is located at
	 * @param ID For training id
	 * @param modelFile pKa model file name; leave-one-out cross validation runs only if it is given
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws NumberFormatException 
	 */

	public static void calculatepKaIncrements(MolImporter importer, String ID,String modelFile) throws NumberFormatException, IOException, IllegalArgumentException{
		if (ID == null) throw new IllegalArgumentException("pKa training ID cannot be null.");
		// Each ID gets its own working directory under the training root, named in lower case; any
		// existing directory with that name is removed first.
		String wdPath = DotfileUtil.getDotFile("calculations/training/").getAbsolutePath()+File.separator+ ID.toLowerCase();
		File wd = new File(wdPath);
		if (wd.exists())
			deleteDir(wd);
		
		// Leave-one-out cross validation runs only when a non-empty model file name is given.
		boolean LOOCV = true;
		if (modelFile == null || modelFile.length() == 0)
			LOOCV = false;
		
		createpKaCenterDataFile crdFileObj = new createpKaCenterDataFile();
		crdFileObj.setWorkdirectoryPath(wdPath);
		crdFileObj.setpKaModelFileName(modelFile);
		crdFileObj.initCenterDirectories();
		
		int workedmol = 0;
		Molecule actmol = new Molecule();
		double[][] couples= null;
		//first of all read the importer and create the center data files
		while(importer.read(actmol)){
			couples= getExperimentalpKaCouples(actmol);//first check whether the experimental data can be used
			if (couples!=null){
				new pKaTeaching(actmol);
				crdFileObj.setpKaExpAtomIdCouples(couples);
				crdFileObj.setActMolIndex(workedmol);
				crdFileObj.createpKaCenterDataFile(actmol);
			}//if
			workedmol++;
		}//while
		
		//Computing the generated files
		crdFileObj.setUnknownpKaParameters();
		if (LOOCV){
			int counter = 0;
			try {	
				// Rewinding is attempted only when the importer reports it is rewindable, and an
				// IOException while seeking is ignored.
				if ( importer.isRewindable() ) 
					importer.seekRecord(0, null);
				
			} 
			catch (IOException ex) 
			{
			}
	    	workedmol = 0;
	    	while(importer.read(actmol)){
	    		couples= getExperimentalpKaCouples(actmol);//first check whether the experimental data can be used
				if (couples!=null){
					new pKaTeaching(actmol);
					crdFileObj.setpKaExpAtomIdCouples(couples);
					// The last argument of calcPredictedpKa is false only for the first accepted
					// molecule of the pass and true after it.
					if (counter == 0){
						crdFileObj.calcPredictedpKa(actmol,workedmol,false);	
						counter++;
					}else{
						crdFileObj.calcPredictedpKa(actmol,workedmol,true);
					}
				}//if
				workedmol++;
			}
			
			counter = 0;
			crdFileObj.setLOOCVFlag(true);
			//loocv
			for (int i = 0 ;i < workedmol ; i++){
				importer.seekRecord(0, null);
				int cnt = 0;
				while (importer.read(actmol) && cnt != i){
					cnt++;
				}//reading the i-th molecule
				couples= getExperimentalpKaCouples(actmol);//first check whether the experimental data can be used
				if (couples!=null){
					crdFileObj.setReducedUnknownpKaParameters(i);
					new pKaTeaching(actmol);
					crdFileObj.setpKaExpAtomIdCouples(couples);
					if (counter == 0){
						crdFileObj.calcPredictedpKa(actmol,i,false);
						counter++;
					}else{
						crdFileObj.calcPredictedpKa(actmol,i,true);
					}
				}//if
			}//for (int i = 0 ;i < workedmol ; i++)	
			crdFileObj.setLOOCVFlag(false);
		}//if (LOOCV)	
		
		// Files are pruned before empty directories are removed, the remainder is zipped, and only
		// then is the working directory deleted.
		deleteAllUnUsedFiles(new File(wdPath));
		
		deleteAllUnUsedDirs(new File(wdPath));
		
		zipAllParamterFiles(new File(wdPath));
		
		deleteDir(new File(wdPath)); 
	}//calculatepKaIncrements

}//CLASS
