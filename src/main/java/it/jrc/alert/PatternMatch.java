/*
 * Records, for one pattern hit, each matched word's positions in a map, with a weight fixed at
 * construction.
 */
package it.jrc.alert;

import java.util.ArrayList;
import java.util.HashMap;

/** Class which hold a list of words matched in a pattern
 */

public class PatternMatch {
	
	HashMap<String, ArrayList<Integer>> words;
	int weight;

	public PatternMatch(String s, int w, int i) {
		super();
		words = new HashMap<String, ArrayList<Integer>>();
		ArrayList<Integer> wIndex = new ArrayList<Integer>();
		wIndex.add(Integer.valueOf(i));
		words.put(s, wIndex);
		weight = w;
	}

	/**
	 * Creates a word's position list on its first match and appends positions in call order.
	 */
	public void addMatch(String s, int i) {
		ArrayList<Integer> wIndex = words.get(s);
		if (wIndex == null) {
			wIndex = new ArrayList<Integer>();
			words.put(s, wIndex);
		}
		wIndex.add(i);
	}

	public int getWeight() {
		return weight;
	}

	public HashMap<String, ArrayList<Integer>> getWords() {
		return this.words;
	}

}
