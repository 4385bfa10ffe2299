/*
 * Runs a one-off alert check. The text comes from an HTML page fetched by URL or from posted text,
 * and the shared AlertManager scores it. The result is one XML document that gives, for each
 * alert, whether it triggered, its cumulative scores, its rank and its matched pattern words,
 * followed by the text itself.
 */
package it.jrc.alert;

import it.jrc.emmutils.HTTPStream;
import it.jrc.emmutils.Utils;
import it.jrc.htmlparser.HTMLDocument;
import it.jrc.htmlparser.HTMLDocumentBuilder;
import it.jrc.htmlparser.TextFilter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Analyser {

	private static Logger logger=LogManager.getLogger(Analyser.class.getName());
	/**
	 * Static, so each new Analyser replaces the manager seen by all instances.
	 */
	private static AlertManager alertManager;
	private HTMLDocumentBuilder htmlDocBuilder;
	private long parseTime=0;

	public Analyser(AlertManager manager) {
		alertManager= manager;
		htmlDocBuilder=new HTMLDocumentBuilder();
	}
	/**
	 * Parses only responses typed html, reading with the reported encoding, or ISO-8859-1 when
	 * none is given, and passing the URL fragment to the text filter. It returns null on non-HTML
	 * or on any exception, which run reports as noResult. parseTime records the parse duration.
	 */
	private String htmlIn(String sUrl) {

		String theText=null;
		String inputEncoding=null;

		HTTPStream httpStream = new HTTPStream(sUrl);

		try {
			if (httpStream.getType().equals("html") ) {
				String sReference = httpStream.getFragment();

				logger.info("httpStream.getFragment() = " + sReference );
				inputEncoding = httpStream.getEncoding();

				logger.info("httpStream.getEncoding() = " + inputEncoding );
				if ( inputEncoding==null ) inputEncoding="iso-8859-1";

				Date start = new Date();
				HTMLDocument htmlDoc = htmlDocBuilder.parse(httpStream, inputEncoding);
				TextFilter textFilter = new TextFilter();
				textFilter.parse(htmlDoc, sReference);
				theText = textFilter.getPlainText();
				Date end   = new Date();
				parseTime = end.getTime() - start.getTime();

			} else {
				logger.error(sUrl + " does not return HTML??? return code = " + httpStream.getStatus() );
			}
		} catch (Exception e) {
			logger.error("could not read from " + sUrl + " return code = " + httpStream.getStatus());
		} finally {
			httpStream.close();
		}

		return theText;
	}

	public void run(PrintWriter pw, String sURL, String sText) {

		long filterTime=0;
		parseTime=0;		
		pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		try {
			String sToFilter;
			if ( sURL != null && ! sURL.equals("") ) {
				sToFilter=htmlIn(sURL);
			} else {
				// The posted text's ISO-8859-1 bytes are reinterpreted as UTF-8, recovering a
				// UTF-8 body the container decoded as Latin-1.
				sToFilter = new String(sText.getBytes("iso-8859-1"),"UTF-8");
			}
			if ( sToFilter == null ) {
				pw.print("<noResult>" + Utils.encodeXML(sURL) + "</noResult>");
			} else {
			
				Date start = new Date();
				HashMap<Alert,AlertResult> score = alertManager.filter(sToFilter);
				Date end   = new Date();
				filterTime = end.getTime() - start.getTime();
			
				pw.print("<alertResult filterTime=\"" + filterTime + "\" >");
				for ( Alert alert : score.keySet() ) {
					AlertResult result = score.get(alert);
					int value=result.getSimpleScore();
					double [] accum=result.getScore();
					HashMap<String, ArrayList<Integer>> patterns=result.getPatterns();

					// does this alert score exceed its threshold?
					int nScoreRank = alert.exceedsThreshold(accum);

					// does this alert contain any combi-s that score?
					int nComboRank = alert.containsCombi(patterns, result.getPartSize());

					// -1 means not triggered. A rank of 0 or more from either test triggers, and
					// when both fire the smaller wins. For example, score rank 2 and combination
					// rank 0 give rank 0.
					int nRank = -1;
					if ( nScoreRank >= 0 || nComboRank >= 0) {
						if ( nScoreRank >= 0 && nComboRank >= 0 ) {
							nRank = Math.min(nScoreRank,nComboRank);
						} else if ( nScoreRank >= 0 ) {
							nRank = nScoreRank;
						} else {
							nRank = nComboRank;
						}
					}
					pw.print("<alert id=\"" + alert.getID() + "\" " );
					if ( nRank >= 0 ) {
						pw.print(" triggered=\"true\">");
						pw.print("<score");
						// Value and threshold appear only when the score test fired, and
						// combination only when the combination test did.
						if ( nScoreRank >= 0 )
							pw.print(" value=\"" + value + "\" threshold=\"" + alert.getThreshold() + "\"");
						if ( nComboRank >= 0 )
							pw.print(" combination=\"true\"");
						pw.print(" />");

						pw.print("<accum>");
						pw.print(accum[0]);
						for ( int i=1; i<accum.length; i++) {
							pw.print("," + accum[i]);
						}
						pw.print("</accum>");
						pw.print("<rank>" + nRank + "</rank>");
					} else {
						pw.print(" >");
					}
					
					HashMap<String, PatternMatch> profile = score.get(alert).getProfile();
					pw.print("<profile>");
					for ( String sKey : profile.keySet() ) {
						PatternMatch match = profile.get(sKey);
						pw.print("<pattern value=\"" + Utils.encodeXML(sKey) + "\" weight=\"" + match.getWeight() + "\">");
						HashMap<String,ArrayList<Integer>> wordsMatched=match.getWords();
						for ( String matchWord : wordsMatched.keySet() ) {
							ArrayList<Integer> indices=wordsMatched.get(matchWord);
							pw.print("<word value=\"" + Utils.encodeXML(matchWord) + "\">");
							// Each matched word lists its text positions, comma separated.
							pw.print(indices.get(0));
							for ( int i=1; i<indices.size(); i++ ) pw.print("," + indices.get(i));
							pw.print("</word>");
						}
						pw.print("</pattern>");
					} // for each pattern

					pw.print("</profile>");
					pw.print("</alert>");
				} 
				pw.print("<text characters=\"" + sToFilter.length() + "\"" );
				// run resets parseTime and only htmlIn sets it, so it stays 0 for posted text. The
				// attribute therefore appears only for fetched pages whose parse took at least 1
				// ms.
				if ( parseTime > 0 ) pw.print(" parseTime=\"" + parseTime + "\"");
				pw.print(">");
				pw.print(Utils.encodeXML(sToFilter));
				pw.print("</text>");
				pw.print("</alertResult>");
			}
			pw.flush();
			pw.close();

		} catch (Exception e) {
			logger.error("could not get result ", e);
		}
	}
}
