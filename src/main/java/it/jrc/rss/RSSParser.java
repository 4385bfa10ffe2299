package it.jrc.rss;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Parses RSS documents. Not namespace aware: prefixed names and namespace declarations are kept
 * as they are written.
 */
public class RSSParser {

	private DocumentBuilder builder;

	public RSSParser() {
		// A DocumentBuilder is not thread-safe, so one RSSParser must not parse on two threads at
		// once.
		builder = newBuilder();
	}

	static DocumentBuilder newBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newDocumentBuilder();
		} catch (Exception e) {
			throw new IllegalStateException("could not create the XML parser", e);
		}
	}

	public RSS parse(Reader reader) throws Exception {
		// The Reader decides how bytes become chars; for a char stream, any encoding in the XML
		// declaration is not used.
		return new RSS(builder.parse(new InputSource(reader)));
	}
}
