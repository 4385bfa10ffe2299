/*
 * Servlet that runs the alert service. init reads its settings, loads the alert definitions into
 * an AlertManager, builds the Scheduler and Dispatcher, and starts a pool of ProcessRSS worker
 * threads that share them. POST requests either queue a job for the scheduler or run an immediate
 * Analyser check on a URL or a text. GET requests report status or reload the alert set. Each
 * reload stops the workers and the scheduler first and restarts them afterwards. It happens either
 * at once through action alertInit, or at the next hourly timer tick once alertUpdate has set the
 * shared bUpdate flag.
 */
package it.jrc.alert;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.dispatcher.QAlert;
import it.jrc.matcher.MatchWords;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertMonitor extends HttpServlet implements QAlert {

	private static AlertManager   alertManager = null;
	private static MatchWords   matchWords;
	private ArrayList<ProcessRSS> threadPool=null;
	private int nThreads              = 5;
	private int maxQlen               = 2000;
	private boolean bUpdate           = false;
	private String alertsDefDir       = null;
	private String alertsDefURL       = null;
    private Date   dStart             = null;
	
    private Logger logger=LogManager.getLogger(AlertMonitor.class.getName());

	private static UpdateMonitor updateMonitor;
	private static Timer         updateTimer;
	/**
	 * lastUpdate is when the alert set was last loaded. checkUpdate marks the start of the current
	 * hourly check period and feeds the minutes-left figure in the alertUpdate reply.
	 */
	private Date lastUpdate = null;
	private Date checkUpdate = null;

	private static final String CONTENT_TYPE = "text/xml; charset=\"utf-8\"";
	private String servletName;

	private Analyser analyser;
	private static Dispatcher dispatcher;
	private static Scheduler scheduler;
	private String jobQ=null;

	private class UpdateMonitor extends TimerTask {

		public UpdateMonitor() {}

		/**
		 * Runs on the timer thread each hour and reloads only when bUpdate is set. Workers are
		 * stopped before alertInit and started after it, so none runs during the reload. Clearing
		 * bUpdate makes one request cause one reload.
		 */
		public void run() {

			logger.info("checking for update request");

			checkUpdate = new Date(); // starting time of update checking period.
			if ( bUpdate ) {  // true when directed to update the alert set

				logger.info("update requested: init alertmanager. Current free memory :" + Runtime.getRuntime().freeMemory());
			
				stopProcesses();

				alertManager.alertInit(alertsDefDir);
				lastUpdate = new Date();
				bUpdate=false;
				System.gc();

				initProcesses();
				logger.info("update completed: Current free memory :" + Runtime.getRuntime().freeMemory());
			}
		}
	}

	/**
	 * Must run after scheduler, alertManager and dispatcher exist, since every worker receives all
	 * three. It starts the scheduler, then nThreads workers named servletName:rss:0 up to
	 * rss:nThreads-1, kept in a fresh list that stopProcesses walks.
	 */
	private void initProcesses() {

		logger.info("init processes");
		threadPool = new ArrayList<ProcessRSS>();

		scheduler.start();

		for ( int nP=0; nP<nThreads; nP++) {
			ProcessRSS processRSS = new ProcessRSS(servletName + ":rss:" + nP, alertManager, scheduler, dispatcher);
			processRSS.start();
			threadPool.add(processRSS);
			logger.info("Started " + processRSS.getName());
		}
	}

	/**
	 * Each worker is asked to end and waited for at most 500 ms. A failure on one worker is logged
	 * and the loop goes on. The scheduler stops only after the workers, and the list is emptied.
	 */
	private void stopProcesses() {

		logger.info("stopping processes");
		for ( int i=0; i<threadPool.size(); i++) {
			try {
				ProcessRSS p = threadPool.get(i);
				logger.info("stopping " + p.getName());
				p.end();
				p.join(500);
				p = null;
			} catch (Exception e) {
				logger.warn("error stopping " + threadPool.get(i).getName(), e);
			}
		}
		scheduler.stop();
		threadPool.clear();
	}

	/**
	 * Settings fall back to defaults when not given: jobQ falls back to the webapp's /jobs
	 * directory, qDef to /queues.xml, nThreads to 5 and maxQlen to 2000. A non-numeric nThreads or
	 * maxQlen throws NumberFormatException.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		dStart=new Date();

		servletName = config.getServletName();
		
		logger.info("AlertMonitor init");

		jobQ = config.getInitParameter("jobQ");
		if ( jobQ == null || jobQ.equals("") )
			jobQ = config.getServletContext().getRealPath("/jobs");
		logger.info("jobs live in:" + jobQ);

		String qDef = config.getInitParameter("qDef");
		if ( qDef == null || qDef.equals("") ) 
			qDef = config.getServletContext().getRealPath("/queues.xml");
		logger.info("queue definition file lives at:" + qDef);
		
		String sThreads = config.getInitParameter("nThreads");
		if ( sThreads != null && !sThreads.equals("") )
			nThreads=new Integer(sThreads).intValue();
		logger.info("the number of worker threads: " + nThreads);

		String sMaxQlen = config.getInitParameter("maxQlen");
		if ( sMaxQlen != null && !sMaxQlen.equals("") )
			maxQlen=new Integer(sMaxQlen).intValue();
		logger.info("the maximum job Q length: " + maxQlen);

		String hostURL = config.getInitParameter("hostURL");
		logger.info("the alert system lives on:" + hostURL);

		alertsDefDir = config.getServletContext().getRealPath("/" + config.getInitParameter("alertsDefDir"));
		logger.info("the alerts live in:" + alertsDefDir);

		// With hostURL h, servlet s and alertsDefDir d this gives h/s/d/. alertDefURL replies
		// append an alert's path to it.
		alertsDefURL = hostURL + "/" + servletName + "/" + config.getInitParameter("alertsDefDir") + "/" ;
		logger.info("so the alerts live at:" + alertsDefURL);

		alertManager = new AlertManager();
		// A failed load aborts start-up before any worker or timer exists.
		if (! alertManager.alertInit(alertsDefDir)) {
			throw new ServletException("AlertMonitor: could not initialize alertManager");
		}
		scheduler = new Scheduler(jobQ);

		dispatcher = new Dispatcher();
		try {
			dispatcher.initQs(qDef, config.getServletContext().getRealPath("/Qs/"));
		} catch (Exception ex) {
			logger.error("could not init client qs",ex);
			throw new ServletException("could not init client qs");
		}
		dispatcher.setQAlert(this, maxQlen);

		initProcesses();

		// Daemon timer, so it never keeps the JVM alive. The first check comes one hour after
		// start, and later checks follow at a fixed hourly rate.
		updateTimer   = new Timer(true); 
		updateMonitor = new UpdateMonitor();

		lastUpdate  = new Date();
		checkUpdate = new Date();

		updateTimer.scheduleAtFixedRate(
			updateMonitor, 
			3600000L, // start in 1 hour
			3600000L);

		analyser = new Analyser(alertManager);

		logger.info("AlertMonitor Init succesful");
	}

    /**
     * QAlert callback registered with the dispatcher together with maxQlen; it only logs a
     * warning.
     */
    public void qSize(String qName, int size) {
		logger.warn(qName + " now contains " + size + " items.");
	}

	/**
	 * Dispatches on the action parameter, and an unknown action writes nothing. An
	 * OutOfMemoryError ends the process with status -1. Any other exception is only logged with
	 * the action.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		PrintWriter out;
		String action="";
		try {
			action=request.getParameter("action");
			if ( action.equals("abort") ) {
				System.exit(-2);
			} else if ( action.equals("jobQ") ) {
			    response.setContentType(CONTENT_TYPE);
				out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
				out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				out.print("<AlertMonitorQ>");
				out.print("</AlertMonitorQ>");
				out.flush();
			} else if ( action.equals( "alertInfo") ) {
			    response.setContentType(CONTENT_TYPE);
				StringBuilder sOut=new StringBuilder(2048);
				sOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				sOut.append("<alertInfo startDate=\"" + dStart + "\" update=\"" + lastUpdate + "\" >");
				sOut.append(alertManager.Info());
				sOut.append("</alertInfo>");
				OutputStream os = response.getOutputStream();
				os.write(sOut.toString().getBytes("utf-8"));
				os.flush();
			} else if ( action.equals( "alertUpdate") ) {
				String sUpdate=request.getParameter("update");
				// Any update value other than true, in any letter case, cancels a pending request.
				bUpdate=false;
				if ( sUpdate != null && sUpdate.toLowerCase().equals("true") ) bUpdate=true;
				response.setContentType(CONTENT_TYPE);
				out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
				if ( bUpdate ) {
					long now=new Date().getTime();
					// Minutes until the timer acts. For example, checkUpdate 20 minutes ago gives
					// 2,400,000 ms, shown as 40.
					long diff=checkUpdate.getTime() + 3600000L - now; // 1 h
					out.write("<update><status>" + diff/1000L/60L + "</status><last>" + lastUpdate + "</last></update>");
				} else {
					out.write("<update><status>cancelled</status><last>" + lastUpdate + "</last></update>");
				}
				out.flush();
			} else if ( action.equals("alertInit") ) {
				response.setContentType(CONTENT_TYPE);
				out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
				out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				// Reloads at once. On a failed load nothing follows the XML declaration and
				// bUpdate keeps its value, but the workers restart either way.
				stopProcesses();
				if ( alertManager.alertInit(alertsDefDir) ) {	
					lastUpdate  = new Date();
					checkUpdate = new Date();
					out.print(alertManager.Info());
					out.flush();
					bUpdate=false;
					logger.info("Initialised alertManager on init request");
				} else {
					logger.error("ERROR in alertManager on init request");
				}
				System.gc();
				initProcesses();
			} else if ( action.equals("alertDefURL") ) {
				String alertID = request.getParameter("alertID");
				// Reinterprets the parameter's ISO-8859-1 bytes as UTF-8, recovering a UTF-8 id
				// the container decoded as Latin-1. A missing or empty id gives an empty body.
				if ( alertID != null ) alertID = new String(alertID.getBytes("iso-8859-1"), "utf-8");
				String sURL="";
				if ( alertID != null && ! alertID.equals("") ) {
					sURL = alertsDefURL + alertManager.alertInfo(alertID);
				}
				response.setContentType("text/plain; charset=\"utf-8\"");
				out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
				out.print(sURL);
				out.flush();
				out.close();
			}
		} catch (OutOfMemoryError err) {
			logger.error("for some strange reason I am running out of memory. abort and restart Tomcat", err);
			System.exit(-1);
		} catch (Exception e) {
			logger.warn("AlertMonitor ERROR action=" + action, e);
		}
	}

	/**
	 * A non-empty id wins: the xml parameter, possibly null, becomes a CachedJob in jobQ, and only
	 * status 200 is returned. Otherwise Text or url runs an Analyser check. With none of the
	 * three, the reply is status 400.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		String sText=null;
		String sURL=null;
		String sId=null;
		String sRSS=null;

		sText = request.getParameter("Text");
		sURL = request.getParameter("url");
		sId = request.getParameter("id");
		sRSS = request.getParameter("xml");
		
		if ( sId != null && ! sId.equals("") ) {
			logger.info("received job for " + sId);
			CachedJob job = CachedJob.makeJob(jobQ, sId, sRSS);
			scheduler.schedule(job);
			response.setStatus(HttpServletResponse.SC_OK);
		} else if ( sText != null || sURL != null ) {

			response.setContentType("text/xml; charset=utf-8");

			logger.info("received analyse request for url/text: " + sURL + "/" + sText);
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
			analyser.run(pw, sURL, sText);

		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

    /**
     * The timer is cancelled first, so no hourly reload can restart workers during shutdown.
     * Workers stop before the parts they use are destroyed.
     */
    public void destroy() {
	
		logger.info("AlertMonitor destroy");
		updateTimer.cancel();
		stopProcesses();
		scheduler.destroy();
		dispatcher.destroy();
		alertManager.destroy();
		System.gc();
		logger.info("AlertMonitor stopped");
    }
}
