package it.jrc.matcher;

/**
 * Receives the matches that <code>MatchWords.match</code> finds in a text.
 */
public interface MatchResult {

	/**
	 * Called once per text, before any match, with the number of words in it.
	 */
	public void setWordCount(int n);

	/**
	 * Called for each place where a pattern occurs.
	 * @param data the matcher's pattern data
	 * @param index index in data of the pattern's last char; after it come one separator char, the
	 * pattern's length and the pattern's info
	 * @param word the matched text as it stands in the text
	 * @param wordIndex 0-based position of its first word
	 * @param charIndex its char offset in the text
	 */
	public void addMatch(char[] data, int index, String word, int wordIndex, int charIndex);
}
