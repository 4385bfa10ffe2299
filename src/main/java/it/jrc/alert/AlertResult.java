/*
 * Turns one alert's pattern matches into a score per text segment. Each pattern's earliest hits
 * are weighted, binned by segment and summed into a cumulative array whose last entry is the
 * total.
 */
package it.jrc.alert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertResult {

	private int score = 0;
	private double [] accum;
	private int nPartSize;
	private HashMap<String, Integer> matchWords;
	private HashMap<String, ArrayList<Integer>> matchPatterns;
	private HashMap<String, PatternMatch> profile;

	private static double [] multiplier = { 1., 1., 0.6, 0.4, 0.4, 0.2, 0.2, 0.2 };
	private static double log2=Math.log(2.);

	private Logger logger=LogManager.getLogger(AlertResult.class.getName());

	/**
	 * Precondition: getParts is at least 1 and getPartSize is non-zero, or the accum indexing or
	 * the division fails.
	 */
	public AlertResult(AlertMatchResult matchResult, int nPos) {

		profile = matchResult.getProfile(nPos);			

		int nSteps = matchResult.getParts();

		nPartSize = matchResult.getPartSize();

		accum = new double[nSteps];
		for ( int i=0; i<accum.length; i++) accum[i] = 0.;

		matchWords = new HashMap<String, Integer>();

		matchPatterns = new HashMap<String, ArrayList<Integer>>();
		
		for ( String pattern : profile.keySet() ) {
		 			
			PatternMatch match = profile.get(pattern);
			int weight=match.getWeight();
			ArrayList<Integer> pIndexVector = new ArrayList<Integer>();

			HashMap<String, ArrayList<Integer>> words=match.getWords();
			for (String theWord : words.keySet() ) {

				ArrayList<Integer> indices = words.get(theWord);
				pIndexVector.addAll(indices);
				matchWords.put(theWord, new Integer(indices.size()));
			}
			Collections.sort(pIndexVector);
			matchPatterns.put(pattern, pIndexVector);
			// Only a pattern's first eight hits in text order count, scaled 1, 1, 0.6, 0.4, 0.4,
			// 0.2, 0.2, 0.2, so one pattern adds at most 4.0 times its weight. Each hit goes to
			// segment index/nPartSize, with later ones clamped to the last segment. For example,
			// with part size 100 and 3 parts, index 250 goes to 2 and index 350 is clamped to 2.
			for ( int i=0; i<pIndexVector.size() && i<multiplier.length; i++) { // flattening the score
				int ind = pIndexVector.get(i);
				// compute the accum index. Its important to differentiate indices only when in different segments
				int accumIndex = ind/nPartSize;
				if ( accumIndex > accum.length-1 ) accumIndex = accum.length-1;
				accum[accumIndex] = accum[accumIndex] + weight*multiplier[i];
			}
		}
		for ( int i=1; i<accum.length; i++) accum[i]=accum[i]+accum[i-1]; // make cumulative score array [1,2,3] -> [1,3,6]

		// The cast truncates, so a total of 7.6 becomes 7.
		score = (int) accum[accum.length-1]; // total score to date
	}

	public double [] getScore() { return accum; }
	public int getSimpleScore() { return score; }
	public int getPartSize() { return nPartSize; }
	public HashMap<String, Integer> getWords() {return matchWords;}
	public HashMap<String, ArrayList<Integer>> getPatterns() {return matchPatterns;}
	public HashMap<String, PatternMatch> getProfile() {return profile;}
}
