/*
 * Collects matcher hits into per-alert profiles, keyed by alert position and then by pattern text,
 * and splits a document into parts for position-based checks. addMatch decodes an info record from
 * the matcher's char array: pattern length, weight count, then (alert position, weight) pairs, the
 * same pair layout that AlertDefParser.addPattern builds. setWordCount fixes the part count and
 * part size. An alert counts as matched as soon as it has a profile.
 */
package it.jrc.alert;

import it.jrc.matcher.MatchResult;

import java.util.HashMap;

public class AlertMatchResult implements MatchResult {

	private HashMap<Integer, HashMap<String,PatternMatch>> matchProfiles; 
	private int nWordCount;
	private int nParts;
	private int nPartSize;

	private static double log2 = Math.log(2);

	public AlertMatchResult() {
		matchProfiles = new HashMap<Integer, HashMap<String,PatternMatch>>();
		nWordCount = 0;
		nParts = 0;
		nPartSize = 1;
	}
	
	/**
	 * The pattern text is the patternLen chars ending at index. Each weight is cast through short
	 * so that negative weights come back signed, e.g. char 0xFFFF gives -1.
	 */
	public void addMatch(char[] data, int index, String word, int wordIndex, int charIndex) {
		int infoIndex = index + 2;
		int patternLen = data[infoIndex];
		int nWeights = data[++infoIndex];
		String pattern = String.valueOf(data, index - patternLen + 1, patternLen);
		
		int nAlertPos;
		HashMap<String,PatternMatch> profile;
		PatternMatch match;
		infoIndex++;
		for( int i=0; i < nWeights; i++ ) {
			nAlertPos = data[infoIndex++];
			int weight = (short)data[infoIndex++];
			profile = matchProfiles.get(nAlertPos);
			// The first hit for an alert creates its profile. Later hits of the same pattern only
			// add the word and position, and the first weight is kept.
			if( profile == null ) {
				profile = new HashMap<String,PatternMatch>();
				matchProfiles.put(nAlertPos, profile );		
				match = new PatternMatch(word, weight, wordIndex);
				profile.put( pattern, match );
			} else { 
				match = profile.get(pattern);
				if( match == null ) {
					match = new PatternMatch(word, weight, wordIndex);
					profile.put( pattern, match );
				} else {
					match.addMatch(word, wordIndex);
				}
			}
			
		}
	}

	public void setWordCount(int n) {
		nWordCount = n;
		// Roughly log2(words/50)+1, clamped to 1..5. For example, 400 words gives round(log2 8)+1
		// = 4 parts of 100 words. With 0 words the log is -infinity, which rounds to
		// Long.MIN_VALUE, so nParts is clamped to 1.
		nParts = (int)Math.round(Math.log( (nWordCount * 2) / 100.0) / log2) + 1;
		if( nParts < 1 ) nParts = 1;
		if( nParts > 5 ) nParts = 5;
		// A count below nParts gives part size 0, and containsCombi would then divide by zero.
		nPartSize = nWordCount / nParts;
	}
	
	public int getWordCount() { return nWordCount; } 

	public int getParts() { return nParts; }
	
	public int getPartSize() { return nPartSize; }
	
	public HashMap<String, PatternMatch> getProfile(int alertPos) { 
		return matchProfiles.get(alertPos); 
	}

	/**
	 * True once any pattern carrying this alert position has been recorded by addMatch.
	 */
	public boolean isMatched(int alertPos) { 
		return ( matchProfiles.get(alertPos) != null ); 
	}

}
