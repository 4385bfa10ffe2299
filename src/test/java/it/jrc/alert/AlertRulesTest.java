/*
 * Loads the example alert definitions from the webapp folder once, runs AlertManager.filter on
 * made-up texts and checks the BirdFlu and Flood alerts. It checks the rank at which a threshold
 * or combination is reached, the reduced score of repeated words, and the positions recorded per
 * pattern and matched form. A rank of -1 means not reached; otherwise the texts show that the rank
 * is the 100-word part where it is reached.
 */
package it.jrc.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The matching and scoring rules, on the example definitions.
 */
public class AlertRulesTest {

	private static AlertManager alertManager;

	@BeforeClass
	public static void load() {
		alertManager = new AlertManager();
		alertManager.alertInit("src/main/webapp/alerts");
	}

	/**
	 * Returns null when filter gives no entry for the alert, as for a text with none of its
	 * patterns.
	 */
	private static Map.Entry<Alert, AlertResult> result(String text, String alertID) {
		for ( Map.Entry<Alert, AlertResult> entry : alertManager.filter(text).entrySet() ) {
			if ( entry.getKey().getID().equals(alertID) ) return entry;
		}
		return null;
	}

	/**
	 * Each word is followed by a space, so n adds exactly n words to the count.
	 */
	private static String words(int n) {
		StringBuilder sb = new StringBuilder();
		for ( int i=0; i<n; i++ ) sb.append("word ");
		return sb.toString();
	}

	private static int scoreRank(String text) {
		Map.Entry<Alert, AlertResult> entry = result(text, "BirdFlu");
		return entry.getKey().exceedsThreshold(entry.getValue().getScore());
	}

	private static int comboRank(String text) {
		Map.Entry<Alert, AlertResult> entry = result(text, "Flood");
		return entry.getKey().containsCombi(entry.getValue().getPatterns(), entry.getValue().getPartSize());
	}

	@Test
	public void thresholdAndRankOverParts() {
		// 400 words make 4 parts of 100 words
		assertEquals(0, scoreRank("bird flu H5N1 " + words(397)));
		assertEquals(3, scoreRank(words(350) + "bird flu H5N1 " + words(47)));
		// With bird flu at words 0 and 1 and H5N1 at word 250, the threshold is reached in part 2,
		// where H5N1 falls.
		assertEquals(2, scoreRank("bird flu " + words(248) + "H5N1 " + words(149)));
		assertEquals(-1, scoreRank("bird flu poultry " + words(397)));
		// repeated words count less: 5 x (1 + 1 + 0.6 + 0.4 + 0.4 + 0.2 + 0.2 + 0.2) = 20
		assertEquals(20, result("poultry poultry poultry poultry poultry poultry poultry poultry poultry", "BirdFlu").getValue().getSimpleScore());
	}

	@Test
	public void combinations() {
		assertEquals(0, comboRank("Flood: everyone evacuated"));
		assertEquals(0, comboRank("evacuation after the floods"));
		assertEquals(-1, comboRank("flood warning for the river"));
		assertEquals(-1, comboRank("flood film: everyone evacuated"));
		assertEquals(-1, comboRank("flood " + words(20) + "evacuated"));
		// "Flood" and "flood" are one pattern, their positions in order
		assertEquals(0, comboRank("flood and evacuated " + words(27) + "Flood"));
		// flood is at word 340 and evacuated at word 346, both in part 3 of a 399-word text.
		assertEquals(3, comboRank(words(340) + "flood " + words(5) + "evacuated " + words(52)));
	}

	@Test
	public void caseOfPatterns() {
		// The words are BIRD 0, FLU 1, and 2, h5n1 3, then 4, Bird 5, Flu 6, and 7, H5N1 8. The
		// two forms of bird flu are kept apart, while H5N1 records only its exact form.
		HashMap<String, PatternMatch> profile = result("BIRD FLU and h5n1, then Bird Flu and H5N1", "BirdFlu").getValue().getProfile();
		assertEquals("[0]", profile.get("bird flu").getWords().get("BIRD FLU").toString());
		assertEquals("[5]", profile.get("bird flu").getWords().get("Bird Flu").toString());
		assertEquals("[8]", profile.get("H5N1").getWords().get("H5N1").toString());
		assertEquals(1, profile.get("H5N1").getWords().size());
	}

	@Test
	public void patternsOfSeveralWords() {
		HashMap<String, PatternMatch> profile = result("the bird, flu and H5N1; flu bird", "BirdFlu").getValue().getProfile();
		// Punctuation between words does not break a pattern, and the matched form keeps the comma
		// as it stands in the text; the reversed "flu bird" does not match.
		assertEquals("{bird, flu=[1]}", profile.get("bird flu").getWords().toString());
		assertNull(result("a bird with flu", "BirdFlu"));
		assertTrue(result("bird flu", "BirdFlu") != null);
	}
}
