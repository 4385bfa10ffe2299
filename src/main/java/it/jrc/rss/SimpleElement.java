package it.jrc.rss;

import java.util.ArrayList;

/**
 * An element with attributes and text, both given as XML text already and written out as they
 * are.
 */
public class SimpleElement {

	private String name;
	private String value;
	private ArrayList<String[]> attributes = new ArrayList<String[]>();

	public SimpleElement(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public void addAttribute(String name, String value) {
		attributes.add(new String[] { name, value });
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("<").append(name);
		for ( String [] attribute : attributes ) {
			// Names and values are written without escaping, so a value with '"', '<' or '&' must
			// already be escaped, for example by Utils.encodeXML. Attributes keep the order they
			// were added in.
			sb.append(" ").append(attribute[0]).append("=\"").append(attribute[1]).append("\"");
		}
		sb.append(">").append(value).append("</").append(name).append(">");
		return sb.toString();
	}
}
