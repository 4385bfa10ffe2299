/*
 * Holds the jsoup Document that HTMLDocumentBuilder parses and TextFilter takes the text from.
 */
package it.jrc.htmlparser;

import org.jsoup.nodes.Document;

/**
 * A parsed HTML page.
 */
public class HTMLDocument {

	private Document document;

	public HTMLDocument(Document document) {
		this.document = document;
	}

	public Document getDocument() { return document; }
}
