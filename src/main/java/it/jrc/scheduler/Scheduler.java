package it.jrc.scheduler;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queue of the cached jobs, handed out one by one to the worker threads.
 */
public class Scheduler {

	private static Logger logger = LogManager.getLogger(Scheduler.class.getName());

	private LinkedList<CachedJob> jobs = new LinkedList<CachedJob>();
	private boolean bRunning = false;

	/**
	 * Queues the jobs left in the folder by an earlier run, oldest first.
	 */
	public Scheduler(String jobQ) {
		File [] files = new File(jobQ).listFiles();
		if ( files != null ) {
			// Ties keep their listing order, since the sort of objects is stable.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) { return Long.compare(a.lastModified(), b.lastModified()); }
			});
			for ( File file : files ) {
				// Subfolders are skipped.
				if ( file.isFile() ) jobs.add(new CachedJob(file.getName(), file));
			}
		}
		logger.info("found " + jobs.size() + " cached jobs in " + jobQ);
	}

	public synchronized void schedule(CachedJob job) {
		jobs.add(job);
		notifyAll();
	}

	/**
	 * Waits for a job.
	 * @return the next job; null once stopped or when the waiting thread is interrupted
	 */
	public synchronized CachedJob next() {
		try {
			while ( bRunning && jobs.isEmpty() ) wait();
		} catch (InterruptedException e) {
			// Catching the exception clears the thread's interrupt status.
			return null;
		}
		// After stop, jobs stay in the list even though a waiter returns null.
		return bRunning ? jobs.removeFirst() : null;
	}

	/** Lets next() hand out jobs. */
	public synchronized void start() {
		bRunning = true;
		notifyAll();
	}

	/** From now on next() returns null; queued jobs stay for the next start(). */
	public synchronized void stop() {
		bRunning = false;
		notifyAll();
	}

	/** Stops; the job files stay in the folder for the next run. */
	public synchronized void destroy() {
		stop();
		// Only the list is emptied; the files remain, and the constructor queues them again on the
		// next run.
		jobs.clear();
	}
}
