package it.jrc.rss;

import java.io.StringWriter;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed RSS document.
 */
public class RSS {

	private Document document;

	RSS(Document document) {
		this.document = document;
		document.setXmlStandalone(true); // no standalone="no" in the declaration written out
	}

	/**
	 * @return the items, in document order
	 */
	public Vector<RSSItem> getItems() {
		Vector<RSSItem> items = new Vector<RSSItem>();
		// Items are found anywhere in the document, not only under a channel. Names are compared
		// as written, prefix included.
		NodeList nodes = document.getElementsByTagName("item");
		for ( int i=0; i<nodes.getLength(); i++ ) items.add(new RSSItem((Element)nodes.item(i)));
		return items;
	}

	/**
	 * @return the text of the channel's &lt;guid&gt;, null where there is none
	 */
	public String getGuid() {
		NodeList channels = document.getElementsByTagName("channel");
		if ( channels.getLength() == 0 ) return null;
		// Only the channel's own guid counts; the guids of its items are ignored.
		Element guid = child((Element)channels.item(0), "guid");
		return guid == null ? null : guid.getTextContent().trim();
	}

	/**
	 * @return the first child element of that name, or null
	 */
	static Element child(Element parent, String name) {
		for ( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() ) {
			// Names are compared as written, so a prefixed name such as "emm:guid" does not match
			// "guid".
			if ( node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name) ) return (Element)node;
		}
		return null;
	}

	/**
	 * @return the whole document as UTF-8 XML
	 */
	public String toString() {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The encoding sets the XML declaration only. The String holds chars, which the
			// Dispatcher encodes as UTF-8 when it writes them.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// The exception is unchecked, because toString cannot declare a checked one.
			throw new IllegalStateException("could not write the RSS", e);
		}
	}
}
