package it.jrc.htmlparser;

import it.jrc.emmutils.HTTPStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Parses HTML pages with jsoup.
 */
public class HTMLDocumentBuilder {

	/**
	 * Parses the page in the given encoding; where the page declares another charset in a
	 * &lt;meta&gt; element, it is parsed again in that one.
	 */
	public HTMLDocument parse(HTTPStream stream, String encoding) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(16384);
		byte [] buffer = new byte[8192];
		int n;
		while ( (n = stream.read(buffer)) > 0 ) bytes.write(buffer, 0, n);
		// The page is kept as bytes so that it can be parsed a second time in the declared
		// charset; the stream can be read only once.
		byte [] page = bytes.toByteArray();

		Document doc = Jsoup.parse(new ByteArrayInputStream(page), encoding, "");
		String declared = null;
		Element meta = doc.selectFirst("meta[charset]");
		if ( meta != null ) {
			declared = meta.attr("charset").trim();
		} else {
			meta = doc.selectFirst("meta[http-equiv~=(?i)content-type][content~=(?i)charset=]");
			if ( meta != null ) {
				String content = meta.attr("content");
				// content "text/html; charset=ISO-8859-1" gives "ISO-8859-1".
				declared = content.substring(content.toLowerCase().indexOf("charset=") + 8).trim();
			}
		}
		// A declared name that is unknown here is ignored, and the first parse stands. Charsets
		// are compared, not names, so aliases of one charset cause no second parse.
		if ( declared != null && Charset.isSupported(declared) && ! Charset.forName(declared).equals(Charset.forName(encoding)) ) {
			doc = Jsoup.parse(new ByteArrayInputStream(page), declared, "");
		}
		return new HTMLDocument(doc);
	}
}
