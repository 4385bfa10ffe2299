package it.jrc.matcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds patterns of one or more words in a text. A pattern written with no capital letter
 * matches whatever the case in the text; one with a capital matches that exact case only.
 * Words are runs of letters or digits.
 */
public class MatchWords {

	private static Logger logger = LogManager.getLogger(MatchWords.class.getName());
	/**
	 * There is one matcher per name, kept for as long as the class is loaded.
	 */
	private static HashMap<String, MatchWords> instances = new HashMap<String, MatchWords>();

	private static class Pattern {
		String [] words;
		boolean exactCase;
		int index;      // of the pattern's last char in data
	}

	/** Built whole by init and swapped in at once, so a match sees one set of tables. */
	private static class Tables {
		char [] data;
		HashMap<String, ArrayList<Pattern>> byFirstWord = new HashMap<String, ArrayList<Pattern>>();
	}

	/**
	 * Being volatile, a match on another thread sees either the old tables or the new ones fully
	 * built by init.
	 */
	private volatile Tables tables;

	private MatchWords() {}

	/**
	 * @return the matcher of that name, made on first use
	 */
	public static synchronized MatchWords getInstance(String name) {
		MatchWords matchWords = instances.get(name);
		if ( matchWords == null ) {
			matchWords = new MatchWords();
			instances.put(name, matchWords);
		}
		return matchWords;
	}

	/**
	 * Builds the pattern data: for each pattern its text as written, a separator char, its
	 * length, then its info chars unchanged.
	 * @param patterns pattern text mapped to its info
	 */
	public void init(Hashtable<String, StringBuilder> patterns) {
		Tables newTables = new Tables();
		StringBuilder sData = new StringBuilder(patterns.size() * 32);
		for ( String sPattern : patterns.keySet() ) {
			ArrayList<String> words = split(sPattern, null);
			if ( words.isEmpty() ) {
				logger.warn("pattern '" + sPattern + "' has no words, ignored");
				continue;
			}
			Pattern pattern = new Pattern();
			// A pattern is exact when lowercasing changes it: "H5N1" is exact, "bird flu" is not.
			pattern.exactCase = ! sPattern.equals(sPattern.toLowerCase());
			pattern.words = words.toArray(new String[words.size()]);
			sData.append(sPattern);
			// Example: pattern "bird flu" added at offset 0 takes chars 0 to 7, so index is 7.
			// Then come char 0, char 8 (its length) and the info. The length is a single char, so
			// it wraps above 65535.
			pattern.index = sData.length() - 1;
			sData.append((char)0).append((char)sPattern.length()).append(patterns.get(sPattern));

			// Lists are keyed by the first word as written; for a pattern that is not exact, that
			// word is already lowercase.
			ArrayList<Pattern> list = newTables.byFirstWord.get(pattern.words[0]);
			if ( list == null ) {
				list = new ArrayList<Pattern>();
				newTables.byFirstWord.put(pattern.words[0], list);
			}
			list.add(pattern);
		}
		newTables.data = sData.toString().toCharArray();
		tables = newTables;
	}

	/**
	 * Reports the word count of the text, then each place where a pattern occurs.
	 */
	public void match(String text, MatchResult result) {
		// The tables are read once, so a concurrent init cannot mix old and new tables within one
		// match. init must have run before the first match, since t is null until then.
		Tables t = tables;
		ArrayList<Integer> offsets = new ArrayList<Integer>();
		ArrayList<String> words = split(text, offsets);
		int nWords = words.size();
		result.setWordCount(nWords);

		String [] lower = new String[nWords];
		for ( int i=0; i<nWords; i++ ) lower[i] = words.get(i).toLowerCase();

		for ( int i=0; i<nWords; i++ ) {
			ArrayList<Pattern> candidates = new ArrayList<Pattern>();
			// The word is looked up both as written and lowercased. When it is already lowercase,
			// the second lookup is skipped, so no pattern becomes a candidate twice.
			if ( t.byFirstWord.containsKey(words.get(i)) ) candidates.addAll(t.byFirstWord.get(words.get(i)));
			if ( ! lower[i].equals(words.get(i)) && t.byFirstWord.containsKey(lower[i]) ) candidates.addAll(t.byFirstWord.get(lower[i]));

			for ( Pattern pattern : candidates ) {
				int n = pattern.words.length;
				// A pattern with more words than remain in the text cannot match.
				boolean bMatch = i + n <= nWords;
				for ( int k=0; k<n && bMatch; k++ ) {
					bMatch = pattern.words[k].equals(pattern.exactCase ? words.get(i+k) : lower[i+k]);
				}
				if ( bMatch ) {
					int start = offsets.get(i);
					// The match runs from its first word's start to its last word's end and keeps
					// the text between them, so pattern "bird flu" reports "bird, flu".
					int end = offsets.get(i+n-1) + words.get(i+n-1).length();
					result.addMatch(t.data, pattern.index, text.substring(start, end), i, start);
				}
			}
		}
	}

	/**
	 * Splits a text into its runs of letters or digits.
	 * @param offsets when not null, receives the char offset of each word
	 */
	private static ArrayList<String> split(String text, ArrayList<Integer> offsets) {
		ArrayList<String> words = new ArrayList<String>();
		int start = -1;
		// The loop runs one step past the end so that a word ending the text is still closed.
		for ( int i=0; i<=text.length(); i++ ) {
			// Any other char ends a word, so "H5N1" stays one word and "città's" gives "città" and
			// "s".
			boolean bWordChar = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
			if ( bWordChar && start < 0 ) {
				start = i;
			} else if ( ! bWordChar && start >= 0 ) {
				words.add(text.substring(start, i));
				if ( offsets != null ) offsets.add(start);
				start = -1;
			}
		}
		return words;
	}
}
