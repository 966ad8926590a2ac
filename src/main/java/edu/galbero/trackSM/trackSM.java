package edu.galbero.trackSM;

import edu.galbero.datastructures.Candidate;
import edu.galbero.datastructures.CpdScafMatch;
import edu.galbero.datastructures.Scaffold;
import edu.galbero.pathway.analysis.PredictedPathwayScores;
import edu.galbero.pathway.datastructures.Pathway;
import edu.galbero.pathway.io.ReadPathwayData;
import edu.galbero.pathway.sortPreds.SortPWSubSuperScoreCount;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.aromaticity.CDKHueckelAromaticityDetector;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.smsd.Isomorphism;
import org.openscience.cdk.smsd.interfaces.Algorithm;

/**
 * Matches each candidate SMILES against every scaffold and tallies the pathways of the matched
 * scaffolds. It then ranks pathway classes and individual pathways and writes tab-separated
 * results for each batch.
 */
public class trackSM{
    private ArrayList<Candidate> Results;
    private TreeMap<String, CpdScafMatch> theSubList;
    private TreeMap<String, CpdScafMatch> theSuperList;
    TreeMap<String,Pathway> allPathways;
    TreeMap<String,Pathway> indPathways;

    boolean ringMatcher = true;
    boolean stereoMatch = true;
    boolean fragmentMinimization = true;
    boolean energyMinimization = true;
    boolean bondSens = true;

    static double minAtomMatchRatio = 0.9; // minimum ratio of matched atoms for a non-subgraph match

    static String dir = "";

    static String date = "08132014"; // initaiize
    TreeMap<String, ArrayList<String>> classAssociation; // class -> scaffolds
    TreeMap<String, ArrayList<String>> allScafsPwys;


/**
 * @param args the command line arguments
 */
    public static void main(String[] args){
        minAtomMatchRatio = 0.9;

        /* set date and directory of the program */
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date adate = new Date();
        // The timestamp names both the output folder and the files, so runs started in different
        // seconds never share a folder.
        date = dateFormat.format(adate);

        // get the number of predicted classes, pathways from the arguments
            int classPredsCount = Integer.valueOf(args[1]);
            int pwPredsCount = Integer.valueOf(args[2]);

        new trackSM(dir+"input/"+args[0], 
                dir+"config/Scaffolds_CLS.txt",
                dir+"config/Scaffolds_PW.txt",
                1,
                classPredsCount, pwPredsCount);
    }// end main

    public trackSM(String listFile, String scafFile, String pathwayFile, int sc, int classPredsCount, int pwPredsCount){
        int b;
        int bn;

        boolean hasPathwayInfo = true;

        ReadPathwayData rd = new ReadPathwayData();
        ArrayList<Scaffold> allScafs = rd.readScaffoldsClass(scafFile); // read all scaffolds for the given library
        allScafsPwys = rd.readScaffoldsPwy(pathwayFile);
        classAssociation = rd.getClassAssociations(); // class -> scaf mapping

        ArrayList<Candidate> candidates = rd.readCandidatesSMILES(listFile); // smiles

        // Each pass hands execute a start index that is a multiple of 1500, and execute reads the
        // 1500 candidates from that index.
        for (b = 0, bn = 1; b < candidates.size(); b += 1500){
            // A fresh list per pass, so each file holds only the candidates added during that
            // pass.
            Results = new ArrayList<>(); // set all satcaffold results lists
            execute(allScafs, candidates, b);

            // write results to file
            String outDir = System.getProperty("user.dir")+"/output/"+date+"/";
            new java.io.File(outDir).mkdirs();
            writeAllResultsTXT(Results, hasPathwayInfo, outDir+"TrackSM_Prediction_Results_"+date+"_Batch "+bn+"_"+sc+".xls", classPredsCount, pwPredsCount);
            // sc runs from 1 to 10 and then rolls bn over. With sc starting at 1, passes 1 to 10
            // write "Batch 1_1" to "Batch 1_10", and pass 11 writes "Batch 2_1".
            if (sc == 10){
                ++bn;
                sc = 1;
            }else{
                ++sc;
            }
        }

    }// end trackSM

    // starts the perception process
    public void execute(ArrayList<Scaffold> thisScafsList, ArrayList<Candidate> candidates, int start){
        boolean isSub;

        // An exception in one candidate skips only that candidate and prints a stack trace; the
        // remaining candidates of this call are still processed.
        try{
            // One Isomorphism is reused and re-initialised for every scaffold-candidate pair.
            Isomorphism comparison = new Isomorphism(Algorithm.DEFAULT, true);

            Candidate thisCand;
            Scaffold thisScaf;

            CpdScafMatch csm;

            boolean superStruct = false;

            IAtomContainer candContainer, scafContainer;
            SmilesParser sp = new SmilesParser(DefaultChemObjectBuilder.getInstance());

            // go through each candidate structure, one at a time till finished
            System.out.println("TrackSM running: ");

            for (int un = start; un < Math.min(start + 1500, candidates.size()); ++un){
                thisCand = candidates.get(un);
                try{

                // the counters and the pathway, sub and super scaffold lists of this candidate
                int subScafCount = 0;
                int supScafCount = 0;
                allPathways = new TreeMap<>();
                theSubList = new TreeMap<>(); // candidate is a member of all the subscaffold of the iteration
                theSuperList = new TreeMap<>(); // candidate is the superstructure of  the parent scaffolds of the iteration

                candContainer = sp.parseSmiles(thisCand.getSMILES());
                CDKHueckelAromaticityDetector.detectAromaticity(candContainer);
                candContainer = new AtomContainer(candContainer); // convert to atom container to allow for aromatic rings matching
                System.out.print("  Candidate Structure "+(un+1)+" ...");

                int mapSize;
                int atomMatchCount;
                double atomMatchRatio;

                for (int i = 0; i < thisScafsList.size(); ++i){
                    thisScaf = thisScafsList.get(i);
                    scafContainer = sp.parseSmiles(thisScaf.getSMILES());
                    CDKHueckelAromaticityDetector.detectAromaticity(scafContainer);
                    scafContainer = new AtomContainer(scafContainer); // convert to atom container to allow for aromatic rings matching

                    // set candidate and scaffold for comparison
                    comparison.init(scafContainer, candContainer, bondSens, ringMatcher);
                    comparison.setChemFilters(stereoMatch, fragmentMinimization, energyMinimization);

                    csm = null; 
                    // retreive the tanimoto coefficient, mol weights of the scaffold and candidate to determine sub (<) or super (>) structure
                    double score = 0;

                    // A NumberFormatException leaves score at 0, which the score > 0 test treats
                    // as no match.
                    try{
                        score = comparison.getTanimotoAtomSimilarity(); // atom similarity between the scaffold and candidate
                    }catch (NumberFormatException e){}

                    // Reset for each scaffold; superStruct stays true unless the pair falls into
                    // the sub branch.
                    isSub = false;
                    superStruct = true;
                    String matchType = "No";

                    DecimalFormat twoDForm;
                    twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ROOT));

                    // Falls back to 1 when the atom mapping is null.
                    try{
                        mapSize = comparison.getAllAtomMapping().size();
                    }
                    catch (NullPointerException e){
                        mapSize = 1;
                    }

                    // determine isomorphism of Scaffold to Candidate compound (COMs Smilarity score)
                    isSub = comparison.isSubgraph();

                    if (score > 0){ // scaffold and candidate share atoms
                        // "Super" needs the scaffold to have at least as many atoms as the
                        // candidate and at least its MIMW. Failing either puts the pair in the sub
                        // branch.
                        if (scafContainer.getAtomCount() >= candContainer.getAtomCount() && thisScaf.getMIMW() >= thisCand.getMIMW()){
                            if (isSub){
                                // "#.##" keeps at most two decimals, e.g. 0.8567 becomes 0.86.
                                score = Double.valueOf(twoDForm.format(score)); // two decimals places
                                csm = new CpdScafMatch(thisCand, thisScaf, superStruct, mapSize, null, score);
                                csm.setSubgraph(isSub);
                                // Keyed by scaffold id, so a later candidate's match to the same
                                // scaffold replaces the earlier entry.
                                theSuperList.put(thisScaf.getId(), csm);
                                matchType = "Super";
                                ++supScafCount;
                            }else{
                                // This is the share of candidate atoms covered by the first
                                // mapping. At minAtomMatchRatio 0.9, a 20-atom candidate needs at
                                // least 18 mapped atoms.
                                atomMatchCount = comparison.getFirstAtomMapping().size();
                                atomMatchRatio = (double)atomMatchCount/(double)candContainer.getAtomCount();
                                // if the matched share of the candidate atoms reaches minAtomMatchRatio, we still consider
                                // this a good match
                                if (atomMatchRatio >= minAtomMatchRatio){
                                    score = Double.valueOf(twoDForm.format(score)); // two decimals places
                                    csm = new CpdScafMatch(thisCand, thisScaf, superStruct, mapSize, null, score);
                                    csm.setSubgraph(isSub);
                                    theSuperList.put(thisScaf.getId(), csm);
                                    matchType = "Super";
                                    ++supScafCount;
                                }
                            }
                        }else{
                            superStruct = false;
                            if (isSub){
                                // Unlike the other three match paths, this one keeps the score
                                // unrounded.
                                csm = new CpdScafMatch(thisCand, thisScaf, superStruct, mapSize, null, score);
                                csm.setSubgraph(isSub);
                                theSubList.put(thisScaf.getId(), csm);
                                matchType = "Sub";
                                ++subScafCount;
                            }else{
                                atomMatchCount = comparison.getFirstAtomMapping().size();
                                // Here the share is of scaffold atoms: at 0.9, a 10-atom scaffold
                                // needs at least 9 mapped atoms.
                                atomMatchRatio = (double)atomMatchCount/(double)scafContainer.getAtomCount();
                                // if the matched share of the scaffold atoms reaches minAtomMatchRatio, we still consider
                                // this a good match
                                if (atomMatchRatio >= minAtomMatchRatio){
                                    score = Double.valueOf(twoDForm.format(score)); // two decimals places
                                    csm = new CpdScafMatch(thisCand, thisScaf, superStruct, mapSize, null, score);
                                    csm.setSubgraph(isSub);
                                    theSubList.put(thisScaf.getId(), csm);
                                    matchType = "Sub";
                                    ++subScafCount;
                                }
                            }
                        }
                        //2. Track pathway info
                        if (!matchType.equals("No")){
                            // csm is never null here, since matchType changes from "No" only where
                            // csm is set.
                            for (String p: csm.getPathways()){
                                if (allPathways.containsKey(p)){
                                    Pathway thisP = allPathways.get(p);
                                    thisP.updatedScore(score, matchType);
                                    thisP.updatedRegularCount(matchType);
                                    thisP.updatedWeightedCount(csm.getPathwayWeight(), matchType);
                                }else{
                                    Pathway thisP = new Pathway(p);
                                    thisP.updatedScore(score, matchType);
                                    thisP.updatedRegularCount(matchType);
                                    thisP.updatedWeightedCount(csm.getPathwayWeight(), matchType);
                                    allPathways.put(p, thisP);
                                }
                            }
                        }
                    }

                }

                // get individual class counts for both satisfied scafffolds and regualr scafffolds
                TreeMap<String,Integer> allScafsClasses = new TreeMap<>();
                TreeMap<String,Double> subSuperScafsClasses = new TreeMap<>();

                double wtSub,wtSup;
                String pName;

                // best match score per predicted pathway class
                TreeMap<String,Double> bestMatchscore = new TreeMap<>();

                // go through each predicted pathway class
                for(Map.Entry<String,Pathway> predictedP : allPathways.entrySet()) {

                    Pathway thisP = predictedP.getValue();

                    pName = predictedP.getKey();
                    wtSub = thisP.getWeightedSub();
                    wtSup = thisP.getWeightedSup();

                    // Every pathway found gets an entry here, so later lookups on these names
                    // never see null.
                    allScafsClasses.put(pName, thisP.getRegularSub() + thisP.getRegularSup());

                    // Only pathways with positive weighted counts on both the sub and the super
                    // side are recorded.
                    if (wtSub > 0 && wtSup > 0){
                        subSuperScafsClasses.put(pName, thisP.getWeightedSub() + thisP.getWeightedSup());
                    }

                    // store highest match score
                    double bestScore = 0;
                    // Ties go to the super score.
                    if (thisP.getSubScore() > thisP.getSupScore()){
                        bestScore = thisP.getSubScore();
                    }else{
                        bestScore = thisP.getSupScore();
                    }

                    bestMatchscore.put(pName, bestScore);

                    }

                    // create sorted / ranked list of predicted pathway classes
                    ArrayList<PredictedPathwayScores> predClassesList = new ArrayList<>();

                    for (Map.Entry<String,Double> p : bestMatchscore.entrySet()){

                        PredictedPathwayScores pp = new PredictedPathwayScores(p.getKey(), p.getValue());
                        predClassesList.add(pp);
                    }

                    // check if they have sub and super, if so, incr subsuper
                    double score = 1;
                    
                    for (PredictedPathwayScores pp:predClassesList){

                        if (subSuperScafsClasses.get(pp.getName()) != null){
                            pp.setSubsuperScore(score);
                        }

                    }

                    // check the number of scafs that matched to the pathway
                    for (PredictedPathwayScores pp:predClassesList){

                        if (allScafsClasses.get(pp.getName()) != null){
                            pp.setMatchCount(allScafsClasses.get(pp.getName()));
                        }

                    }

                    Collections.sort(predClassesList, new SortPWSubSuperScoreCount());  // sort above using similarity and matching (sub and union)

                    TreeMap<String,PredictedPathwayScores> predPathways;
                    predPathways = new TreeMap<>();

                    //select top 2 preds (fewer where fewer classes matched)
                    for (int i=0 ; i<Math.min(2, predClassesList.size()) ; ++i){

                        String pC = predClassesList.get(i).getName(); // get predicted class
                        ArrayList<String> classScaf = classAssociation.get(pC);

                        for (String scaf : classScaf){
                            // A scaffold present in both maps counts as a sub match only.
                            if (theSubList.get(scaf) != null){
                                score = theSubList.get(scaf).getIndScore();
                                ArrayList<String> pwList = allScafsPwys.get(scaf); // list the pathways associated to the Satisfied scaffold
                                // implicitely increases match count for a candidate structure if it's subscaffold matched the scaffold in the loop

                                for (String p: pwList){

                                    if (predPathways.get(p) != null){
                                        PredictedPathwayScores pps = predPathways.get(p);
                                        double sss = pps.getSubsuperScore();
                                        double oldScore = pps.getSimilarityScore();
                                        
                                        pps.setMatchCount(pps.getMatchCount() + 1);
                                          // Sub/super code: 1 is sub only, 2 is super only, 3 is
                                          // both. A sub hit on a super-only pathway (2) raises it
                                          // to 3, and a repeated sub hit leaves 1 unchanged.
                                          if (sss == 0){
                                              pps.setSubsuperScore(1);
                                          }else if (sss == 2){
                                              pps.setSubsuperScore(3);
                                          }
                                        
                                        if (score > oldScore){
                                            pps.setSimilarityScore(score);
                                        }
                                        predPathways.put(p, pps);
                                    }else{
                                        PredictedPathwayScores pps = new PredictedPathwayScores(p,1,1,score);
                                        predPathways.put(p, pps);
                                    }
                                }

                            }else if (theSuperList.get(scaf) != null){
                                score = theSuperList.get(scaf).getIndScore();

                                ArrayList<String> pwList = allScafsPwys.get(scaf);

                                for (String p: pwList){

                                    if (predPathways.get(p) != null){
                                        PredictedPathwayScores pps = predPathways.get(p);
                                        double sss = pps.getSubsuperScore();
                                        double oldScore = pps.getSimilarityScore();
                                        
                                        pps.setMatchCount(pps.getMatchCount() + 1);
                                          // Mirror of the sub case: a super hit moves 0 to 2 and 1
                                          // to 3, and leaves 2 and 3 unchanged.
                                          if (sss == 0){
                                              pps.setSubsuperScore(2);
                                          }else if (sss == 1){
                                              pps.setSubsuperScore(3);
                                          }
                                          
                                          if (score > oldScore){
                                            pps.setSimilarityScore(score);
                                        }
                                        predPathways.put(p, pps);
                                    }else{
                                        PredictedPathwayScores pps = new PredictedPathwayScores(p,1,2,score);
                                        predPathways.put(p, pps);
                                    }

                                }
                            }
                        }
                    }

                    ArrayList<PredictedPathwayScores> predPathwaysList;
                    predPathwaysList = new ArrayList<>();

                    for (Map.Entry<String,PredictedPathwayScores> p : predPathways.entrySet()){
                        predPathwaysList.add(p.getValue());
                    }

                    Collections.sort(predPathwaysList, new SortPWSubSuperScoreCount());  // sort above using similarity and matching (sub and union)

                    // Only candidates that finish every step reach Results.
                    thisCand.setHasResults(true);
                    thisCand.setSubCount(subScafCount);
                    thisCand.setSuperCount(supScafCount);
                    thisCand.setAllPredictedPathways(allPathways); // set hash of all pathways predicted by weights
                    thisCand.setPredClassesList(predClassesList); // get list of predicted class counts from above
                    thisCand.setIndPathwaysList(predPathwaysList); // predicted pathway counts in ranked order
                    Results.add(thisCand);

                    System.out.println(" done!");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }// end for loop- candidates

        }catch(NullPointerException e){
            e.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }

    }// end execute

    /**
     * The file name ends in .xls but the content is tab-separated text. An empty result list gives
     * a file with no header, and an IOException ends the method with no message.
     */
    public void writeAllResultsTXT(ArrayList<Candidate> res, boolean hasPathwayInfo, String pathwayPathAnalysis, int classPredsCount, int pwPredsCount){
        String line;
        PrintWriter out;

        try{
            out = new PrintWriter(new FileWriter(pathwayPathAnalysis));

            if(!res.isEmpty()){
                line = "Candidate Structure ID"+"\t"
                        + "MIMW"+"\t"
                        + "Formula"+"\t"
                        + "Canonical SMILES"+"\t"
                        + "Ranked Predicted Pathway Classes" + "\t"
                        + "Ranked individual Pathways";
                out.println(line);

                Candidate thisC;
                int row, id;

                for (id=0, row=0; row<res.size(); ++row){
                    thisC = res.get(row);
                    // id is the 1-based row number in this file, not a candidate identifier.
                    line = (++id)+"\t"+thisC.getMIMW()+"\t"+thisC.getFormula()+"\t"+thisC.getSMILES()+"\t";
                    line += getSortedPredictions(thisC.getPredClassesList(), classPredsCount) +"\t";
                    line += getSortedPredictions(thisC.getIndPathwaysList(), pwPredsCount);

                    out.println (line);
                }

            }// end if results not empty
            out.close();
            System.out.println("Output file: "+pathwayPathAnalysis);
        }catch(IOException e){}

    }//writeAll results

    /**
     * Lists the first count ranks, then keeps adding entries at the last rank while they tie the
     * entry before them on all three scores. An empty list gives an empty string.
     */
    private String getSortedPredictions(ArrayList<PredictedPathwayScores> ppScores, int count){
        int row;
        int predCount = 0;
        String predictions = "";
        PredictedPathwayScores p;

        if (ppScores.isEmpty()){
            return predictions;
        }
        p = ppScores.get(0);
        double ssScore, simScore, matchScore;
        double ssScore_old = p.getSubsuperScore();
        double simScore_old = p.getSimilarityScore();
        double matchScore_old = p.getMatchCount();
        
        predCount++;
        predictions += " ("+predCount+") "+p.getName();

        // With count 2 and entries A, B, C, D: A is (1) and B is (2) whatever its scores. C is
        // added as (2) only if it equals B on all three values, and the first difference ends the
        // list. With count 0 only A is printed.
        for (row=1; row<ppScores.size() && predCount<=count; ++row){
            p = ppScores.get(row);

            ssScore = p.getSubsuperScore();
            matchScore = p.getMatchCount();
            simScore = p.getSimilarityScore();
            
            // The comparison is against the entry listed just before.
            if ((ssScore != ssScore_old && predCount == count) || (matchScore != matchScore_old && predCount == count) || (simScore != simScore_old && predCount == count)){
                break;
            }else{
                if (predCount < count){
                    predCount++;
                }
                predictions += " ("+predCount+") "+p.getName();
                ssScore_old = ssScore; matchScore_old = matchScore; simScore_old = simScore;
            }
        }

        return predictions;
    }

}// end trackSM class
