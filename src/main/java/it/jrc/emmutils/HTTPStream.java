/*
 * Opens a GET of the address once, in the constructor, and keeps what the answer says about
 * itself: the status code, the media subtype and charset taken from Content-Type, and the
 * address's fragment. Reads then go to the connection's stream. For an error status the library's
 * getInputStream throws, so status and type keep their values while the stream stays null.
 */
package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The answer to a GET of an address, read as a stream. The constructor throws nothing: where
 * nothing answers, the status stays -1 and the type null.
 */
public class HTTPStream extends InputStream {

	private static Logger logger = LogManager.getLogger(HTTPStream.class.getName());

	private InputStream in = null;
	private int status = -1;
	private String type = null;
	private String encoding = null;
	private String fragment = null;

	public HTTPStream(String sUrl) {
		try {
			URL url = new URL(sUrl);
			// The part after '#': "page.html#water" gives "water", and an address with no '#'
			// gives null.
			fragment = url.getRef();
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			status = connection.getResponseCode();
			// e.g. text/html; charset=utf-8
			String contentType = connection.getContentType();
			if ( contentType != null ) {
				String [] parts = contentType.split(";");
				// Keeps only the lowercased subtype, so "text/HTML; charset=utf-8" gives "html";
				// with no slash, indexOf gives -1 and the whole first part is kept.
				type = parts[0].substring(parts[0].indexOf('/') + 1).trim().toLowerCase();
				for ( int i=1; i<parts.length; i++ ) {
					String part = parts[i].trim();
					if ( part.toLowerCase().startsWith("charset=") )
						encoding = part.substring(8).replace("\"", "").trim();
				}
			}
			in = connection.getInputStream();
		} catch (Exception e) {
			logger.error("could not open " + sUrl + " : " + e);
		}
	}

	public String getType() { return type; }
	public String getEncoding() { return encoding; }
	public String getFragment() { return fragment; }
	public int getStatus() { return status; }

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public void close() {
		try {
			if ( in != null ) in.close();
		} catch (IOException e) {
			logger.warn("could not close stream", e);
		}
	}
}
