package it.jrc.dispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hands RSS to the client queues: one folder per queue, one file per RSS.
 */
public class Dispatcher {

	private static Logger logger = LogManager.getLogger(Dispatcher.class.getName());

	private ArrayList<File> queues = new ArrayList<File>();
	private QAlert qAlert = null;
	private int maxQlen = Integer.MAX_VALUE;

	public Dispatcher() {}

	/**
	 * Reads the queue definitions, a &lt;queues&gt; root with a &lt;queue name="..."/&gt; for
	 * each client queue, and makes a folder for each under qDir.
	 */
	public void initQs(String qDef, String qDir) throws Exception {
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(qDef)).getElementsByTagName("queue");
		for ( int i=0; i<nodes.getLength(); i++ ) {
			File queue = new File(qDir, ((Element)nodes.item(i)).getAttribute("name"));
			queue.mkdirs();
			queues.add(queue);
			logger.info("client queue " + queue.getName() + " in " + queue.getAbsolutePath());
		}
	}

	/**
	 * @param alert told when a queue holds more than maxQlen files after a send
	 */
	public void setQAlert(QAlert alert, int maxQlen) {
		this.qAlert = alert;
		this.maxQlen = maxQlen;
	}

	/**
	 * Writes the RSS as UTF-8 into every queue, in a file named after the guid.
	 */
	public void send(String guid, String rss) throws Exception {
		// Every char other than a letter, digit, underscore, dot or hyphen becomes "_", so guid
		// "feed/1" gives "feed_1.xml". Two guids that differ only in such chars share a file, and
		// the later send overwrites it.
		String fileName = guid.replaceAll("[^\\w.-]", "_") + ".xml";
		byte [] bytes = rss.getBytes("utf-8");
		for ( File queue : queues ) {
			try (OutputStream out = new FileOutputStream(new File(queue, fileName))) {
				out.write(bytes);
			}
			// The count covers every entry in the folder, not only the files this run wrote.
			// list() gives null where the folder cannot be read, and then no alert is sent.
			String [] files = queue.list();
			if ( qAlert != null && files != null && files.length > maxQlen ) qAlert.qSize(queue.getName(), files.length);
		}
		logger.info("sent " + fileName + " to " + queues.size() + " queues");
	}

	public void destroy() {
		queues.clear();
	}
}
