package it.jrc.alert;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.emmutils.Utils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the thread which analyses RSS in the scheduler
 * 
 * Based on a scheduler, get job whose RSS need to be analysed.
 * Based on the RSS, calculate matching Alerts
 * Based on the alerts matching and their rank within the threshold send the results to the
 * configured dispatcher
 */
public class ProcessRSS extends Thread {

    // the alert manager to be used by ALL instances
    // it has a list of loaded alerts
    private static AlertManager alertManager;
    private static Scheduler scheduler;
    private static Dispatcher dispatcher;

    private RSSParser rssParser;

    private Logger logger=null;

    private volatile boolean bRunning;

    /**
     * The thread receives an Alertmanager which already defined the rules to be applied
     * on incoming RSS jobs. It also gets information about the scheduler and the dispatcher
     *
     * @param name thread name
     * @param manager instance of the common alert engine
     * @param s instance of the scheduler
     * @param disp instance of the dispatcher
     */
    public ProcessRSS(String name, AlertManager manager, Scheduler s, Dispatcher disp) {
        super(name);
    	logger = LogManager.getLogger(name);
        // set static attributes
        alertManager = manager;
        this.rssParser = new RSSParser();
        scheduler = s;
        dispatcher = disp;
        this.bRunning = true;
    }

    /** 
     * process a single RSS Item
     *
     * @param item the RSSItem to be parsed againt the configured set of Alerts
     * in the alert manager
     */
    private void processItem(RSSItem item) {
        // filter to look for Alerts
        HashMap<Alert, AlertResult> alertScore = alertManager.filter(Utils.checkCase(item.getTitle()) + ". " + item.getText());
        // if we find rules, we add them to the RSS.Item as category elements
        StringBuilder sb = new StringBuilder();
        for (Alert alert : alertScore.keySet()) {
            AlertResult alertResult = alertScore.get(alert);
            int nScoreRank = alert.exceedsThreshold(alertResult.getScore());
            // A negative rank means the rule did not fire on that test; the alert is added only if
            // at least one test fires, using the smaller non-negative rank.
            int nComboRank = alert.containsCombi(alertResult.getPatterns(), alertResult.getPartSize());
            // take the minimum rank of the two
            int nRank = -1;
            if ((nScoreRank >= 0) || (nComboRank >= 0)) {
                if ((nScoreRank >= 0) && (nComboRank >= 0))
                    nRank = Math.min(nScoreRank, nComboRank);
                else if (nScoreRank >= 0)
                    nRank = nScoreRank;
                else
                    nRank = nComboRank;
                // create the XML element
                SimpleElement category = new SimpleElement("category",alert.getID());
                category.addAttribute("emm:rank",Integer.toString(nRank));
                category.addAttribute("emm:score",Integer.toString(alertResult.getSimpleScore()));
                // list the words that triggered the rule
                StringBuilder triggers = new StringBuilder(32);
                HashMap<String,Integer> words = alertResult.getWords();
                for (String word : words.keySet()) {
                    // Each trigger is written as word[count]; with entries separated by "; ", and
                    // the whole list is XML-encoded before it becomes an attribute.
                    triggers.append(word).append("[").append(words.get(word)).append("]; ");
                }
                category.addAttribute("emm:trigger",Utils.encodeXML(triggers.toString()));
                // add the category element
                item.addCategory(category);
                // append the fired rule to the string for logging
                sb.append(alert.getID()).append(";");
            }
        }
        // log the fired rules
        logger.info(item.getTitle() + " :" + sb.toString());
    }



    /** 
     * {@inheritDoc}
     */
    @Override
    public void run() {
        while (this.bRunning) {
            logger.info("waiting for job ");
            CachedJob job = scheduler.next();
            // A null job from the scheduler ends the loop; a job taken after end() is still
            // processed, then the loop ends.
            if (job == null) this.bRunning = false;
			else {
				logger.info("processing job " + job.getId());
				try {
					RSS rss = rssParser.parse(job.getReader());
					Vector<RSSItem> items = rss.getItems();
					logger.info("items to do ="+items.size());
					for (int i = 0; i < items.size(); i++) {
						RSSItem item = items.get(i);
						this.processItem(item);
					}
					// sends the result to the dispatcher
					dispatcher.send(rss.getGuid(), rss.toString());
					job.delete();
				} catch (Exception e) {
					logger.error("error processing RSS for "+job.getId(), e);
				}
			}	
		}
        logger.info(getName() + " is terminating");
    }

    /**
     *  terminate this thread
     */
    public void end() {
        this.bRunning=false;
        // Interrupting wakes a thread blocked in scheduler.next(), so the cleared flag is seen
        // without waiting for another job.
        this.interrupt();
    }

}
