/*
 * Tests the Scheduler, ProcessRSS and Dispatcher rules that RSS processing depends on, each using
 * its own temporary directory. A started Scheduler picks up job files already in its directory.
 * While stopped, or to an interrupted waiter, it hands out nothing. A ProcessRSS worker that is
 * told to end stops without draining the remaining jobs. A Dispatcher reports queue sizes through
 * a QAlert.
 */
package it.jrc.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.dispatcher.QAlert;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The scheduler and dispatcher rules that the RSS job rests on.
 */
public class RSSJobRulesTest {

	@Test
	public void cachedJobsArePickedUpAtStart() throws Exception {
		Path jobQ = Files.createTempDirectory("jobs");
		// The non-ASCII character checks that the job's reader decodes the file with the same
		// UTF-8 bytes it was written with.
		Files.write(jobQ.resolve("left.xml"), "<rss>città</rss>".getBytes(StandardCharsets.UTF_8));
		Scheduler scheduler = new Scheduler(jobQ.toString());
		scheduler.start();
		CachedJob job = scheduler.next();
		assertEquals("left.xml", job.getId());
		try (BufferedReader reader = new BufferedReader(job.getReader())) {
			assertEquals("<rss>città</rss>", reader.readLine());
		}
	}

	@Test
	public void nothingIsHandedOutAfterStop() throws Exception {
		String jobQ = Files.createTempDirectory("jobs").toString();
		Scheduler scheduler = new Scheduler(jobQ);
		scheduler.start();
		scheduler.stop();
		CachedJob job = CachedJob.makeJob(jobQ, "a/b", "<rss/>");
		scheduler.schedule(job);
		// A stopped scheduler returns null from next() at once, even with a job queued; after a
		// restart the same job is handed out.
		assertNull(scheduler.next());
		scheduler.start();
		assertEquals("a/b", scheduler.next().getId());

		// taken starts as a non-null job, so the null check below proves next() returned null to
		// the interrupted thread rather than the thread never assigning.
		final CachedJob [] taken = { job };
		Thread waiting = new Thread() {
			public void run() { taken[0] = scheduler.next(); }
		};
		waiting.start();
		waiting.interrupt();
		waiting.join(2000);
		assertNull(taken[0]);
	}

	@Test
	public void aWorkerEndsWhileJobsRemain() throws Exception {
		String jobQ = Files.createTempDirectory("jobs").toString();
		Scheduler scheduler = new Scheduler(jobQ);
		scheduler.start();
		scheduler.schedule(CachedJob.makeJob(jobQ, "first", "<rss"));
		scheduler.schedule(CachedJob.makeJob(jobQ, "second", "<rss"));
		ProcessRSS worker = new ProcessRSS("worker", null, scheduler, null);
		// Holding the scheduler's monitor keeps the worker BLOCKED, which shows next()
		// synchronizes on the scheduler.
		synchronized (scheduler) {
			// end() comes while the worker waits to enter next(), which then hands it a job
			worker.start();
			while ( worker.getState() != Thread.State.BLOCKED ) Thread.sleep(10);
			worker.end();
		}
		worker.join(2000);
		assertFalse(worker.isAlive());
		scheduler.schedule(CachedJob.makeJob(jobQ, "third", "<rss"));
		// The worker took only "first", so "second" stays at the head ahead of "third".
		assertEquals("second", scheduler.next().getId());
	}

	@Test
	public void queueSizeIsReported() throws Exception {
		Path dir = Files.createTempDirectory("qs");
		Files.write(dir.resolve("queues.xml"), "<queues><queue name=\"q1\"/></queues>".getBytes(StandardCharsets.UTF_8));
		final ArrayList<String> reports = new ArrayList<String>();
		Dispatcher dispatcher = new Dispatcher();
		dispatcher.initQs(dir.resolve("queues.xml").toString(), dir.resolve("Qs").toString());
		dispatcher.setQAlert(new QAlert() {
			public void qSize(String qName, int size) { reports.add(qName + ":" + size); }
		}, 1);
		dispatcher.send("g1", "<rss/>");
		dispatcher.send("g1", "<rss/>");
		assertEquals(0, reports.size());
		dispatcher.send("g2", "<rss/>");
		assertEquals("[q1:2]", reports.toString());
		assertEquals(2, new File(dir.toFile(), "Qs/q1").list().length);
	}
}
