package it.jrc.rss;

import java.io.StringReader;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * An &lt;item&gt; of an RSS document.
 */
public class RSSItem {

	private Element item;

	RSSItem(Element item) {
		this.item = item;
	}

	public String getTitle() { return text("title"); }

	public String getText() { return text("description"); }

	private String text(String name) {
		Element element = RSS.child(item, name);
		// A missing element gives "" rather than null, so a title or text can be matched without a
		// null check.
		return element == null ? "" : element.getTextContent();
	}

	/**
	 * Adds the element at the end of the item. Its XML text is parsed, so its values are taken as
	 * XML and not escaped again.
	 */
	public void addCategory(SimpleElement category) {
		try {
			// The text must be a single well-formed element. A value with a bare '&' or '<' fails
			// here with IllegalArgumentException. A prefix such as "emm:" parses because the
			// builder is not namespace aware.
			Element element = RSSParser.newBuilder().parse(new InputSource(new StringReader(category.toString()))).getDocumentElement();
			// A node from the category's own document cannot be appended to the item, so it is
			// imported first.
			item.appendChild(item.getOwnerDocument().importNode(element, true));
		} catch (Exception e) {
			throw new IllegalArgumentException("not XML: " + category, e);
		}
	}
}
