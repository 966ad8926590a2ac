/*
 * Accumulates separate sub and sup tallies for one named pathway: an integer hit count, a summed
 * weight and a best score, each routed by a match-type string. The three update methods are
 * independent, so a caller must invoke each one it needs for every match.
 */
package edu.galbero.pathway.datastructures;

public class Pathway {
	private String name = "";	
	private int regSub;
	private int regSup;
	private double wtSub;
	private double wtSup;
	private double subScore;
	private double supScore;

	public Pathway(String pathwayName) {
		name = pathwayName;
		regSub = 0;
		regSup = 0;
		wtSub = 0.0;
		wtSup = 0.0;	
		subScore = 0.0;
		supScore = 0.0;
	}

	/**
	 * Any matchType other than "Sub" (case-insensitive) goes to the sup side, so a typo silently
	 * counts as sup.
	 */
	public void updatedWeightedCount(double count, String matchType) {
		if(matchType.equalsIgnoreCase("Sub"))
			wtSub += count;
		else
			wtSup += count;

	}

	public void updatedRegularCount(String matchType) {
		if(matchType.equalsIgnoreCase("Sub"))
			regSub ++;
		else
			regSup ++;

	}

	/**
	 * Keeps the maximum seen per side, and both sides start at 0.0, so negative scores never
	 * register; scores 0.4 then 0.2 leave 0.4.
	 */
	public void updatedScore(double score, String matchType) {
		if(matchType.equalsIgnoreCase("Sub")){
			if(subScore < score)
				subScore = score;
		}
		else{
			if(supScore < score)
				supScore = score;
		}		
	}

	public String getName(){
		return name;
	}

	public int getRegularSub(){
		return regSub;
	}

	public int getRegularSup(){
		return regSup;
	}

	public double getWeightedSub(){
		return wtSub;
	}

	public double getWeightedSup(){
		return wtSup;
	}

	public double getSubScore(){
		return subScore;
	}

	public double getSupScore(){
		return supScore;
	}

}
