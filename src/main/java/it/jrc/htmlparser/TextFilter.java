package it.jrc.htmlparser;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Takes the plain text of a page: of its body, or of the element that the reference names.
 */
public class TextFilter {

	private String plainText = null;

	/**
	 * @param reference id of the element to take the text of (the address's fragment); null for
	 * the whole body
	 */
	public void parse(HTMLDocument htmlDoc, String reference) {
		Document doc = htmlDoc.getDocument();
		Element element = null;
		if ( reference != null ) element = doc.getElementById(reference);
		// A null reference, or an id found nowhere in the page, falls back to the body.
		if ( element == null ) element = doc.body();
		// The text of all descendants, with runs of whitespace joined into single spaces.
		plainText = element.text();
	}

	public String getPlainText() { return plainText; }
}
