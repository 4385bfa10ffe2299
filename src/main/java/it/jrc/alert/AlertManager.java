package it.jrc.alert;

import it.jrc.emmutils.FileExtFilter;
import it.jrc.matcher.MatchWords;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * manager for a set of <code>Alert</code> instances.
 * reads the alert definitions from a directory of xml files 
 * and initializes the pattern matching module.
 */
public class AlertManager {

	private Hashtable<String, Alert> alerts;
	private Hashtable<Integer, String> alertPos;
	private static Logger logger = LogManager.getLogger("it.jrc.alert.AlertManager");
	
	private MatchWords matchWords;
	private int totalAlerts;

public AlertManager()
{
	matchWords = MatchWords.getInstance("alert");
}

public int nAlerts() { return totalAlerts; }

/**
 * Each xml file in the directory is parsed into the given tables; a failing file is logged and
 * skipped.
 */
private void buildPatternTable(String sDir, Hashtable<String, Alert> alerts, Hashtable<String, StringBuilder> patterns, Hashtable<Integer, String> pos) {
	long start = new Date().getTime();
	File xmlDirectory = new File(sDir);
	File [] xmlFiles = xmlDirectory.listFiles( new FileExtFilter(".xml") );
	logger.info("we found "+(xmlFiles == null ? 0 : xmlFiles.length)+" xml files");
	AlertDefParser alertDefParser = new AlertDefParser(alerts, patterns, pos);
	if( xmlFiles != null && xmlFiles.length > 0 ) { 
		for( int i=0; i < xmlFiles.length; i++ )	{
			try {
				File xml = xmlFiles[i];
				alertDefParser.parse(xml);
			} catch( Exception e ) {
				logger.error("could not parse alert file"+xmlFiles[i].getName(), e);
			}
		}
	}
	alertDefParser = null;
	logger.info("alert definition parsing took "+(new Date().getTime() - start) );	
}

/**
 * initialize the alert and pattern matching modules from the alert definitions 
 * in <code>alertDefDir</code>.
 * @return true when initialization has finished
 */
public boolean alertInit(String alertDefDir)
{
	logger.info("alertInit (v3.0) alertDefDir = "+alertDefDir);
	long start = new Date().getTime();

	Hashtable<String, StringBuilder> alertPatterns; 
	
	Hashtable<String, Alert> newAlerts = new Hashtable<String, Alert>();
	Hashtable<Integer, String> newAlertPos = new Hashtable<Integer, String>();
	alertPatterns = new Hashtable<String, StringBuilder>();

	// Everything is built into new tables first, then swapped in, so a failed load still replaces
	// the old set.
	buildPatternTable(alertDefDir, newAlerts, alertPatterns, newAlertPos);

	if( alerts != null ) alerts.clear();
	alerts = null;
	alertPos = null; 
	System.gc();

	alerts = newAlerts;
	alertPos = newAlertPos;
	
	logger.info("AlertManager alertInit");
	
	totalAlerts = alerts.size();
	int nPatterns = alertPatterns.size();
	// Positions in the pattern data index into alertPos, so the matcher and the tables must come
	// from the same build.
	matchWords.init(alertPatterns);
	logger.info("matcher initialized");
	
	alertPatterns = null;
	System.gc();
	
	logger.info("AlertManager: Initialized Matcher with "+nPatterns+" patterns and "+totalAlerts+" alerts");
	logger.info("alertInit took " + (new Date().getTime() - start) );
	return true;
}

/**
 * Passes document text to the matcher 
 * and collects a result for each alert that matched.
 * @param sText text of the document
 * @return results of the matching alerts
 */
public HashMap<Alert, AlertResult> filter(String sText)
{
	HashMap<Alert, AlertResult> alertScore = new HashMap<Alert, AlertResult>(); 
	AlertMatchResult matchResult = new AlertMatchResult();

	matchWords.match( sText, matchResult );
	
	// Every known position is checked rather than the matched profiles, so results only ever refer
	// to loaded alerts.
	for( Integer nPos : alertPos.keySet() ) {
		if( matchResult.isMatched(nPos) ) {
			AlertResult alertResult = new AlertResult(matchResult, nPos);
			Alert alert = alerts.get( alertPos.get(nPos) );
			alertScore.put(alert, alertResult);
		}
	}
	
	return alertScore;
}

public String alertInfo(String alertID) {
	Alert alert = alerts.get(alertID);
	if( alert != null ) return alert.getDefinitionFile();
	else return "";
}


/**
 * Get information for all loaded alerts, for monitoring.
 * @return <code>String</code> with alerts information formatted as an xml doc.
 */
public String Info() 
{ 
	StringBuilder sInfo = new StringBuilder(1024);
	sInfo.append("<Alerts>");
	Enumeration<Alert> e = alerts.elements();
	while(  e.hasMoreElements() ) {
		Alert alert = e.nextElement();
		sInfo.append( alert.toString() );
	}
	sInfo.append("</Alerts>");
    return sInfo.toString(); 
}	


/**
 * Destroy the Alerts, freeing memory. Not to be called while still in use.
 *
 */
public void destroy() {
	// Afterwards filter, alertInfo and Info fail until alertInit runs again.
	alerts.clear();
	alerts = null;
}

}
