/*
 * Holds one predicted pathway's name together with its match count, sub/super score and similarity
 * score as plain mutable values; every field starts at empty or zero and can be replaced through
 * its setter.
 */
package edu.galbero.pathway.analysis;

public class PredictedPathwayScores {
	private String name = "";
	private double subsuperScore = 0.0;
	private double similarityScore = 0.0;
	private double matchCount = 0.0;

	/**
	 * Sets only name and similarity, so match count and sub/super score stay at 0.0 until set.
	 */
	public PredictedPathwayScores(String pathwayName, double simScore) {
		name = pathwayName;
		similarityScore = simScore;
	}
	public PredictedPathwayScores(String pathwayName, double matchCount, double subsuperScore, double simScore) {
		name = pathwayName;
		this.matchCount = matchCount;
		this.subsuperScore = subsuperScore;
		similarityScore = simScore;
	}

	public double getMatchCount() {
		return matchCount;
	}

	public void setMatchCount(double matchCount) {
		this.matchCount = matchCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getSubsuperScore() {
		return subsuperScore;
	}

	public void setSubsuperScore(double subsuperScore) {
		this.subsuperScore = subsuperScore;
	}

	public double getSimilarityScore() {
		return similarityScore;
	}

	public void setSimilarityScore(double similarityScore) {
		this.similarityScore = similarityScore;
	}

}
