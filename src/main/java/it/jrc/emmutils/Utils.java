package it.jrc.emmutils;

/**
 * Text helpers shared by the alert modules.
 */
public class Utils {

	/**
	 * @return the text with &amp; &lt; &gt; &quot; and &apos; written as XML entities
	 */
	public static String encodeXML(String s) {
		// The 16 extra chars leave room for a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for ( int i=0; i<s.length(); i++ ) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A headline written in capitals only is lowercased, so that patterns written with capitals
	 * (which match that exact case) do not fire on it; any other text is returned as it is.
	 */
	public static String checkCase(String s) {
		// Any lowercase letter keeps the text as it is. Digits and punctuation do not count, so
		// "H5N1 BIRD FLU" becomes "h5n1 bird flu".
		for ( int i=0; i<s.length(); i++ ) {
			if ( Character.isLowerCase(s.charAt(i)) ) return s;
		}
		return s.toLowerCase();
	}
}
