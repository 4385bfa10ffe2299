package it.jrc.alert;

import it.jrc.emmutils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class AlertDefParser extends DefaultHandler {
	private static final boolean DEBUG = false;
	private static Logger logger  = LogManager.getLogger("it.jrc.alert.AlertDefParser");
	
	private SimpleDateFormat expirydf = new SimpleDateFormat("dd-MM-yyyy");

	private XMLReader xr;                 // xml parser
	private Hashtable<String, Alert> allAlerts;	
	private Hashtable<String, StringBuilder> allPatterns;
	private Hashtable<Integer, String> allPos;
	private int parseState;               // current parse position
	private int parentState;              // state that </words> and </combination> return to
	private StringBuilder sbCharacters;   // buffer for character data
	private Alert alert;
	private int nPos;
	private int nNextPos = 0;             // next free alert position
	
	private String sPattern;
	private String sWeight;
	
	private ArrayList<PatternCombination> combinations;
	private PatternCombination combi;
	private ArrayList<String> comboElements;

	private String definitionFile = null;

	/**
	 * Constructor.
	 * creates xml parser
	 */
	public AlertDefParser(Hashtable<String, Alert> alerts, Hashtable<String, StringBuilder> patterns, Hashtable<Integer, String> pos) {
		try {
			xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(this);
			xr.setErrorHandler(this);
			allAlerts = alerts; 
			allPatterns = patterns;
			allPos = pos;
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			logger.error("could not create alertDefParser ",e);
		}
	}

	/**
	 * parse the alert definition file <code>xml</code>
	 */
	public void parse(File xml) {
		try {
			logger.info("Reading alert definitions from "+xml.getAbsolutePath());
			definitionFile = xml.getName();
			try (InputStreamReader r=new InputStreamReader(new FileInputStream(xml),"utf-8")) {
				parseState = 0;
				xr.parse(new InputSource( r ));
			}
		} catch (Exception e) {
			logger.error("error parsing " + xml.getName(), e);
		}
	}

	/**
	 * Pattern info layout: char 0 holds the entry count, then one (alert position, weight) pair
	 * per entry. The weight is stored as a char cast from short, so negative weights survive a
	 * round trip through (short). An alert that already has an entry for the pattern keeps its
	 * first weight; later duplicates are ignored.
	 */
	private void addPattern(String sPattern, int nWeight, int nPos)	{
		StringBuilder info = allPatterns.get(sPattern);
		if( info == null ) {
			info = new StringBuilder();
			info.append((char)1);
			// Alert positions and counts are stored as single chars, so they must stay below
			// 65536.
			info.append((char)nPos);
			info.append((char)(short)nWeight);
			allPatterns.put(sPattern, info);
		} else {
			
			int i = 0;
			int alertPos;
			boolean found = false;
			int nWeights = info.charAt(0);
			while( i < nWeights && found == false ) {
				alertPos = info.charAt(i*2+1);
				found = (alertPos == nPos);
				i++;
			}
			if(found == false ) {
				nWeights++;
				info.setCharAt(0,(char)nWeights);
				info.append((char)nPos);
				info.append((char)(short)nWeight);
			}
		}		
	}
	//===========================================================
	// SAX DocumentHandler methods
	//===========================================================

	/**
	 * Allocates the buffer for character data.
	 */
	public void startDocument() {
		sbCharacters = new StringBuilder(4096);
	}
	/**
	 * Free some memory. 
	 */
	public void endDocument() {
		sbCharacters = null;
	}


	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) {
		String element = qName;
		try {
		// States: 0 outside alert, 1 inside alert, 2 inside definition, 3 inside words, 4 inside
		// combination, 5 inside or, 6 inside not.
		switch (parseState) {
		case 0:
			if (element.equals("alert")) {
				String rawName = attrs.getValue("id");
				String xmlName = Utils.encodeXML(rawName);
				// Ids that would change under XML encoding are rejected so the id can be written
				// raw into the info output.
				if( rawName.equals(xmlName) == false ) {
					logger.error("Alert " + rawName + " ignored. Name contains illegal characters and is not equal to " + xmlName);
				} else {
					alert = new Alert();
					alert.setDefinitionFile(definitionFile);
					combinations = new ArrayList<PatternCombination>();
					alert.setID(attrs.getValue("id"));	
					logger.info("parsing alert definition for "+alert.getID());
					// Each alert takes a new position; it is only entered into the table at the end
					// of alert, so an alert dropped before then leaves that position, and the
					// patterns already added under it, unused.
					nPos = nNextPos++;
					parseState = 1;
				}
			}
			break;
		case 1:
			if( element.equals("definition")) {
				parseState = 2;
				return;
			} // else fall through
		case 2:
			parentState = parseState;
			if (element.equals("words")) {
				alert.setThreshold(new Integer(attrs.getValue("threshold")));
				parseState = 3;
			} else if (element.equals("combination") ) {
				int proximity = -1;
				try {
					proximity = new Integer(attrs.getValue("proximity"));
				} catch( Exception e ) {};
				combi = new PatternCombination(proximity);
				parseState = 4;
			}
			break;
		case 4: // combinations
			if( element.equals("or") ) {
				parseState = 5;
				comboElements = new ArrayList<String>();
			} else if( element.equals("not") ) {
				parseState = 6;
				comboElements = new ArrayList<String>();
			}
			break;
		}
	} catch( Exception e ) {
		logger.error("error parsing <"+element+">", e);
		// Any error drops the whole current alert; characters and endElement then ignore input
		// until the next alert start.
		alert = null; 
		parseState = 0;
	}
 }

	// ---------------------------------------------------------
	// The character data can be broken up in arbitrary chunks
	// so it is saved in a buffer 
	// and processed completely when the </element> is encountered

	/**
	 * Adds character data to buffer for the element that finishes with <code>endElement</code>
	 */
	public void characters(char[] ch, int start, int length) {
		if( alert != null ) sbCharacters.append(ch, start, length);
	}

	/**
	 * Endelement is executed when the end element is parsed.
	 * - get the buffered character data for this element 
	 * - assign the value to the current alert, pattern or combination
	 * - store the completed alert when </alert> is reached
	 */
	public void endElement(String namespaceURI, String sName, String qName) {
		String element = qName;
		// Also skips elements between alerts, where no text is buffered.
		if( alert == null ) return;
		String text = sbCharacters.toString().trim();
		switch (parseState) {
		case 1: // wait for description / pattern / contact
			if (element.equals("alert") ) { // assign combinations to alert
				// An alert with no combinations keeps a null list, so containsCombi returns -1 for
				// it.
				if( combinations.size() > 0 ) {
					alert.setMustContain(combinations);
				} else {
					combinations = null; 
				}
				allAlerts.put(alert.getID(), alert);
				allPos.put(new Integer(nPos), alert.getID());
				parseState  = 0;
			}
			else if (element.equals("description")) {
				alert.setDescription(text);
			}
			else if (element.equals("contact"))	{
				alert.setContact(text);			
			}
			else if (element.equals("category")) {
				if( !text.equals("") ) {
					alert.setAlertClass(text);
				}
			}
			else if (element.equals("class")) {
				if( !text.equals("") ) {
					alert.setAlertClass(text);
				}
			}
			else if (element.equals("maxArticles"))	{
				try {
					alert.setMaxArticles(new Integer(text));
				} catch( NumberFormatException e ) {
					logger.error("error parsing maxArticles " + text + " for " + alert.getID(), e);
				}
			}
			else if (element.equals("expires"))	{
				boolean expired = false;
				try {
					// Empty text or "never" means no expiry; a date that cannot be parsed is
					// logged and the alert is kept.
					if( text != null && !text.equals("") && text.toLowerCase().equals("never") == false ) {
						Date now = new Date();
						Date expiryDate = expirydf.parse(text);
						if( now.getTime() > expiryDate.getTime() ) {
							expired = true;
						}
					}
				} catch( Exception e ) {
					logger.error("error parsing "+text+" for "+alert.getID(), e);
				}
				if( expired ) {
					logger.error("alert "+alert.getID()+" expired on "+text);
					// Patterns already added for this alert stay in the table under its unused
					// position.
					alert = null;
					parseState = 0;
				}
			}
			break;
		case 2:
			if( element.equals("definition") ) parseState = 1;
			break;
		case 3: // waits for word definitions or </words>
			if( element.equals("words")) {
				parseState = parentState;
				break;
			} try {
				if( element.equals("pattern"))		 {	sPattern = text; }
				else if( element.equals("weight"))	{	sWeight = text; }
				else if( element.equals("word") )	{
					if( sPattern != null && sPattern.length() >= 1 ) {
						// Words are registered immediately under the alert's position, before the
						// alert is complete. A weight that is missing or not a number is caught
						// and logged.
						addPattern(sPattern, new Integer(sWeight), nPos);
					}
				}
			} catch (Exception e) {
				logger.error("error parsing word/weight" + text + " for " + alert.getID(), e);
			}
			break;
		case 4: // waits for end of <combination>
			if( element.equals("combination") ) {
				if( combi.getCombinations().size() > 0 ) {
					combinations.add(combi);
				} 
				parseState = parentState;
			}
			break;
		case 5: // waits for end of <or> 
			if( element.equals("pattern") ) {
				if( text != null && text.length() >= 1 ) {
					// Combination patterns get weight 0: the matcher must find them, but they add
					// nothing to the score.
					addPattern(text, 0, nPos);
					comboElements.add(text);
				}
			} else if( element.equals("or") ) {
				if( comboElements.size() > 0 ) combi.addCombination(comboElements);
				else comboElements = null; 
				parseState = 4; // back to "combination"
			}
			break;
		case 6: // waits for end of <not> 
			if( element.equals("pattern") ) {
				if( text != null && text.length() >= 1 ) {
					addPattern(text, 0, nPos);
					comboElements.add(text);
				}
			} else if( element.equals("not") ) {
				if( comboElements.size() > 0 ) combi.addNot(comboElements);
				else comboElements = null;
				parseState = 4; // back to "combination"
			}
			break;

		}
		// The buffer is cleared after every end tag, so text is only that of the innermost
		// element.
		sbCharacters.setLength(0);	
	}

}
