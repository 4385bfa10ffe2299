/*
 * Decides whether a text's found patterns satisfy a rule made of AND-ed groups of alternative
 * patterns, an optional exclusion list and an optional proximity limit. Callers build the rule
 * with addCombination, addNot and the distance constructor, then call matches with a map from
 * pattern to positions. matches pools each group's positions, rejects on any excluded pattern, and
 * when a distance is set passes the per-group arrays to inRange.
 */
package it.jrc.alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PatternCombination {

	/**
	 * Each inner list is one group whose patterns are alternatives; every group must be hit for a
	 * match.
	 */
	private ArrayList<ArrayList<String>> combinations;
    /**
     * Patterns whose presence vetoes a match; null means no exclusion check, and addNot replaces
     * the whole list.
     */
    private ArrayList<String> not;
    /**
     * Only a value above zero turns on the proximity check, so the default -1 and 0 both skip it.
     */
    private int maxDistance=-1;
    private static boolean DEBUG=false;

	public PatternCombination() {
		super();
        this.combinations = new ArrayList<ArrayList<String>>();
        this.not=null;
	}
	
    public PatternCombination(int max) {
        this();
        this.maxDistance=max;
    }

    public void addCombination(ArrayList<String> v) {
        this.combinations.add(v);
    }
    
    public void addNot(ArrayList<String> v) {
        this.not=v;
    }

    public ArrayList<ArrayList<String>> getCombinations() {
        return this.combinations;
    }
    
    /**
     * Unboxes positions into an int array; sorting is skipped when the caller knows the list is
     * already ascending, which inRange's early exits rely on.
     */
    private int[] orderedArray(ArrayList<Integer> indices,boolean sort) {
        int[] pIndices = new int[indices.size()];
        for (int i=0;i<indices.size();i++) {
            pIndices[i]=indices.get(i).intValue();
        }
        if (sort)
            Arrays.sort(pIndices);
        return pIndices;
    }
    
    /**
     * Needs at least two ascending arrays, one per group, and returns the upper end of a window no
     * wider than maxDist holding one index from each array, or -1.
     */
    private int inRange(ArrayList<int[]> indices,int maxDist) {
        int minIndex=-1;
        int[] ind0 = indices.get(0);
        int[] ind1 = indices.get(1);
        if (indices.size()==2) {
            // examine the first 2 lists
            int i=0;
            boolean found = false;
            int index0 = -1;
            int index1 = -1;
            // Once an index of the first list exceeds the second list's last index plus maxDist,
            // no later one can pair; e.g. ind1=[10,14] and maxDist 5 give limit 19.
            int limit = ind1[ind1.length-1]+maxDist;
            while (i<ind0.length && ind0[i]<=limit && !found) {
                index0 = ind0[i++];
                int j=0;
                while(j<ind1.length && !found) {
                    index1 = ind1[j++];
                    found = Math.abs(index1-index0)<=maxDist;
                }
            }
            // Returns the later of the two paired positions; with ind0=[2], ind1=[10] and maxDist
            // 8 the pair (2,10) is found and 10 is returned.
            if (found)
                minIndex = Math.max(index0,index1);
            return minIndex;
        }
        else {
            // examine all possible combinations!
            // default storage for candidate combinations
            int max = ind0.length*ind1.length;
            int[] lower = new int[max];
            int[] upper = new int[max];
            int nCombo = 0;
            boolean bLimit = false;
            int limit = ind1[ind1.length-1]+maxDist;
            for(int i=0;i<ind0.length && ind0[i]<=limit;i++) {
                int index0 = ind0[i];
                int j=0;
                boolean bNextI = false;
                while(j<ind1.length && !bNextI) {
                    if (DEBUG) System.out.println("checking "+i+","+j);
                    int index1 = ind1[j];
                    if (index0<index1) {
                        int dist = index1-index0;
                        if (dist>maxDist) {
                            // no need to continue, these are sorted in ASCENDING order
                            bNextI=true;
                        }
                        else {
                            lower[nCombo]=index0;
                            upper[nCombo++]=index1;
                            if (DEBUG) System.out.println("we have a valid pair! "+index0+","+index1);
                        }
                    }
                    else {
                        int dist = index0-index1;
                        if (dist<=maxDist) {
                            lower[nCombo]=index1;
                            upper[nCombo++]=index0;
                            if (DEBUG) System.out.println("we have a valid pair! "+index0+","+index1);
                        }
                    }
                    j++;
                    if (DEBUG && bNextI) System.out.println("skip to next i! "+(i+1));
                }
            }
            // now we have all the valid candidates
            // out of the sum of elements of indices which are identified by (lower, upper)
            int nPattern=2;
            while(nPattern<indices.size() && nCombo>0) {
                if (DEBUG) System.out.println("checking next list of indices: valid combinations so far "+nCombo);
                int[] ind = indices.get(nPattern++);
                int[] newLower = new int[nCombo*ind.length];
                int[] newUpper = new int[nCombo*ind.length];
                int nTempCombi=0;
                for(int k=0;k<ind.length;k++) {
                    int index = ind[k];
                    for (int j=0;j<nCombo;j++) {
                        // A new index is accepted only within maxDist of both ends, which keeps
                        // every window no wider than maxDist; e.g. window (1,4) with maxDist 5
                        // accepts 3 unchanged and rejects 8.
                        int l = upper[j]-maxDist;
                        int u = lower[j]+maxDist;
                        if (index>=l && index<=u) {
                            newLower[nTempCombi]=lower[j];
                            newUpper[nTempCombi]=upper[j];
                            if (index<lower[j]) {
                                newLower[nTempCombi]=index;
                            }
                            else
                                if (index>upper[j]) {
                                    newUpper[nTempCombi]=index;
                                }
                            nTempCombi++;
                            if (DEBUG) System.out.println("combined next pattern @"+index+" min,max "+lower[j]+","+upper[j]);
                        }
                    }
                }
                // Windows no index of this list could join are dropped here; when none survive the
                // loop stops and -1 results.
                nCombo=nTempCombi;
                upper=newUpper;
                lower=newLower;
            }
            // The upper end of the first surviving window in generation order, not necessarily the
            // smallest one.
            if (nCombo>0) 
                minIndex = upper[0];
        }
        return minIndex;
    }

    /** Check if the PatternCombination is verified
     * 
     * the input map cannot have values with empty list of indices
     * 
     * @param patternsFound
     * @return the minimum offset index of the matches, 0 offset based, -1 if no match
     */
	public int matches (HashMap<String,ArrayList<Integer>> patternsFound) {
		int nCombi=0;
		boolean bMatch=true;
        int minIndex=-1;
        ArrayList<int[]> indices = new ArrayList<int[]>();
		// Groups are checked in order, and the loop stops at the first group with no found
		// pattern.
		while (bMatch && nCombi<this.combinations.size()) {
			ArrayList<String> or = combinations.get(nCombi++);
            // search this list in the pattern found
            boolean bOr = false; 
            int nPatterns=0;
            ArrayList<Integer> orListIndices = new ArrayList<Integer>();
            for(String pattern : or) {
                ArrayList<Integer> patternIndices = patternsFound.get(pattern);
                if (null!=patternIndices) {
                    orListIndices.addAll(patternIndices);
                    nPatterns++;
                }
            }
            bOr = orListIndices.size()>0;
            if (bOr) {
                // Indices from several patterns are merged, so they need sorting; a single
                // pattern's list comes ascending from AlertResult.
                int[] pIndices = orderedArray(orListIndices,(nPatterns>1));
                indices.add(pIndices);
                // Without a distance limit the result is the largest of the groups' first
                // positions, e.g. A at [5,9] and B at [3] give 5; with no groups it stays -1.
                int index = pIndices[0];
                if (index>minIndex)
                    minIndex=index;
            }
            bMatch = bMatch && bOr;
		}
        // check the not if present
        if(bMatch && null!=this.not) {
            boolean bNot=false;
            int nNot=0;
            while (!bNot && nNot<not.size()) {
                String s = not.get(nNot++);
                // Any one excluded pattern present in the map rejects the match, whatever its
                // positions.
                bNot = patternsFound.containsKey(s);
            }
            bMatch = !bNot;
        }
        // check min index if asked to
        if (bMatch && this.maxDistance>0 && nCombi>1) {
            minIndex = inRange(indices,this.maxDistance);
		}
        if (bMatch)
            return minIndex;
        else
            return -1;
	}
}
