/*
 * Holds one alert's settings (id, description, contact, class, definition file, threshold, article
 * limit and required pattern combinations) and tests a document against them. exceedsThreshold and
 * containsCombi each return the index of a document part, or -1 when the test fails. Setters fill
 * the object, and the threshold test stays off until setThreshold is called. toString renders the
 * settings as an alert element, with the free text fields passed through Utils.encodeXML.
 */
package it.jrc.alert;

import it.jrc.emmutils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Alert {
	private static final boolean DEBUG = false;
	private static Logger logger  = LogManager.getLogger("it.jrc.alert.Alert");
	
	
	private String sID;
	private String sDescription = null;
	private String sContact = null;
	private String sClass = null; 
	private String sDefinitionFile = null;
	private int nThreshold; 
	/**
	 * Stays false until setThreshold runs, and while false exceedsThreshold always returns -1.
	 */
	private boolean bThreshold;
	private int nMaxArticles = 10;
	/**
	 * No method here sets span, so at -1 toString leaves out the span element.
	 */
	private long span = -1;
	private File xml;
	/**
	 * Null means no combination is required, and containsCombi then returns -1.
	 */
	private ArrayList<PatternCombination> combinations = null; 

	private int nArticles; 
	private int nIndex = 0; 
	private int nNew = 0;
	private String duplicate;
	private boolean bRunning;
		
public Alert() {
	bThreshold = false;
	bRunning = false;
}

	public void setID(String id) {
		sID = id; 
	}
	public void setDescription(String description) {
    	sDescription = description;
	}
	public void setContact(String contact) {
    	sContact = contact;
	}
	public void setDefinitionFile(String definitionFile) { 
		sDefinitionFile = definitionFile; 
	}
	public void setInit()	{  
		nNew = 0; 
		bRunning = true; 
	}; 
	public void setThreshold( int threshold ) { nThreshold = threshold; bThreshold = true; }
	public void setAlertClass(String alertClass) { sClass = alertClass; }
	public void setMaxArticles(int maxArticles) { nMaxArticles = maxArticles; }
	public void setXMLFile(File file) { xml = file; }
	public void setMustContain(ArrayList<PatternCombination> mustContain) { combinations = mustContain; }

	public String getID() { return sID;	}
	public int getThreshold() { return nThreshold; }
	public String getDescription() { return sDescription; }	
	public String getDefinitionFile() { return sDefinitionFile; }
	public String getContact() { return sContact; }
	public String getAlertClass() { return sClass; }
	public int getMaxArticles() { return nMaxArticles; } 
	public File getXMLFile() { return xml; }
	

	/**
	 * Precondition: dScore holds at least one entry. The last entry is checked first; if it
	 * reaches the threshold, the scan returns the first index that does. Example: threshold 10
	 * with scores {4, 9, 12, 15} gives last 15 >= 10, and the scan stops at index 2.
	 */
	public int exceedsThreshold( double[] dScore ) {
		if( bThreshold == false || dScore[dScore.length-1] < nThreshold ) return -1;
		
		int i=0;
		
		while( i < dScore.length && dScore[i] < nThreshold ) i++;
		
		if( i >= dScore.length ) return -1;
		else return i;
	}

	/**
	 * checks if document matches at least one required combination
	 * @param patternsFound patterns found in the document
	 * @param nPartSize size of a document part
	 * @return position of the first matching combination divided by <code>nPartSize</code>; -1 if document does not contain any of the combinations
	 */
	public int containsCombi( HashMap<String, ArrayList<Integer>> patternsFound, int nPartSize ) {
		if( combinations != null ) {
			int nCombi = 0;
			int index = -1;
			// Combinations are tried in list order, and the first one giving a non-negative
			// position decides the result.
			while( index < 0 && nCombi < combinations.size() ) {
				PatternCombination combi = combinations.get(nCombi++);
				index = combi.matches( patternsFound );
			}
			
			// Integer division maps a word position to a document part, e.g. position 250 with
			// part size 100 gives part 2.
			if( index >= 0 ) return index / nPartSize;
			else return -1;
		}
		else return -1;
	}
	
	/**
	 * Description and contact are always written, empty when unset; class is written only when
	 * set, and maxArticles whenever it is zero or more (default 10).
	 */
	public String toString() {
		StringBuilder sOut = new StringBuilder(256);		
		sOut.append("<alert id=\"" + sID + "\">");
		sOut.append("<description>"); if( sDescription != null ) sOut.append(Utils.encodeXML(sDescription)); sOut.append("</description>");
		sOut.append("<contact>"); if( sContact != null ) sOut.append(Utils.encodeXML(sContact)); sOut.append("</contact>");
		if( sClass != null ) { sOut.append("<class>"); sOut.append(Utils.encodeXML(sClass)); sOut.append("</class>"); }
		if( nMaxArticles >= 0 ) sOut.append("<maxArticles>"+nMaxArticles+"</maxArticles>");
		if( span > 0 ) sOut.append("<span>"+span+"</span>");
		sOut.append("<definition>"+sDefinitionFile+"</definition>");
		sOut.append("</alert>");
		return sOut.toString();
	}
	
}
