/*
 * Ranks predicted pathway scores for sorting in descending order: the sub/super score decides
 * first, the similarity score breaks its ties, and the match count breaks the rest, so entries
 * equal on all three compare as 0.
 */
package edu.galbero.pathway.sortPreds;

import edu.galbero.pathway.analysis.PredictedPathwayScores;

import java.util.Comparator;

public class SortPWSubSuperScoreCount implements Comparator{

    public int compare(Object obj1, Object obj2){
        // Arguments that are not PredictedPathwayScores fail this cast with a ClassCastException.
        PredictedPathwayScores pw1 = (PredictedPathwayScores)obj1;
        PredictedPathwayScores pw2 = (PredictedPathwayScores)obj2;

        int result = 0;
        Double ssScore1 = pw1.getSubsuperScore();
        Double ssScore2 = pw2.getSubsuperScore();

        Double matchCount1 = pw1.getMatchCount();
        Double matchCount2 = pw2.getMatchCount();

        Double simScore1 = pw1.getSimilarityScore();
        Double simScore2 = pw2.getSimilarityScore();

        // descending order (higher first)
        int ssScoreComp = ssScore2.compareTo(ssScore1);
        int matchCountComp = matchCount2.compareTo(matchCount1);
        int simScoreComp = simScore2.compareTo(simScore1);

        // sub/super score first, then similarity, then match count
        if (ssScoreComp != 0){
            result = ssScoreComp;
        }else{
            if (simScoreComp != 0){
                result = simScoreComp;
            }else{
                // Example: scores (1, 0.8, 3) and (1, 0.8, 5) tie on the first two values, so the
                // entry with match count 5 sorts first.
                result = matchCountComp;
            }
        }

        return result;
    }// end compare

}
