/*
 * Runs the alert webapp in embedded Jetty on a free port and drives it over HTTP as a client
 * would: GET requests for the info actions, and form POSTs to monitor for texts, pages and RSS
 * jobs. It then checks the XML answers and the files the webapp writes into its copied folder. All
 * tests share one server, one webapp copy and the status of the last request, so a test that adds
 * alert files or queues jobs changes what later requests see.
 */
package it.jrc.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the webapp, started from its web.xml in embedded Jetty on a temporary copy of
 * src/main/webapp.
 */
public class AlertMonitorTest {

	private static Server server;
	private static Path webapp;
	private static String base;
	private static int status;

	@BeforeClass
	public static void start() throws Exception {
		webapp = Files.createTempDirectory("alert-webapp");
		Path source = Paths.get("src/main/webapp");
		try (Stream<Path> paths = Files.walk(source)) {
			for ( Path path : (Iterable<Path>) paths::iterator ) {
				String name = source.relativize(path).toString();
				// Skips the jobs and Qs folders, so a run starts with no cached jobs and empty
				// client queues. It also skips the empty relative name, which is the source folder
				// itself and already exists as the temporary folder.
				if ( name.startsWith("jobs") || name.startsWith("Qs") || name.isEmpty() ) continue;
				// Files.walk lists each folder before its content, so a folder is copied first as
				// an empty folder and its files then land inside it.
				Files.copy(path, webapp.resolve(name));
			}
		}
		// Port 0 lets the system choose a free port; the bound port is read back from the
		// connector to build base.
		server = new Server(0);
		server.setHandler(new WebAppContext(webapp.toString(), "/alert"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/alert/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String request(String path, String form) throws Exception {
		// A form turns the request into a POST with that body, and without one it is a GET. The
		// status goes to the shared field so that tests can check requests whose body they ignore.
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		if ( form != null ) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = connection.getResponseCode();
		// Error answers give an empty body, because reading the stream of an error status throws.
		if ( status >= 400 ) return "";
		try (InputStream in = connection.getInputStream()) {
			// Reads at most 65536 bytes: once the buffer is full, read is asked for zero bytes,
			// returns 0 and the loop ends.
			byte [] bytes = new byte[1 << 16];
			int n, len = 0;
			while ( (n = in.read(bytes, len, bytes.length - len)) > 0 ) len += n;
			return new String(bytes, 0, len, StandardCharsets.UTF_8);
		}
	}

	private static String post(String name, String value) throws Exception {
		// Posts one form field to monitor, with its value URL-encoded as UTF-8.
		return request("monitor", name + "=" + URLEncoder.encode(value, "UTF-8"));
	}

	@Test
	public void alertInfoAndDefinitionAddress() throws Exception {
		String info = request("monitor?action=alertInfo", null);
		assertTrue(info, info.contains("<alert id=\"BirdFlu\">") && info.contains("<alert id=\"Flood\">"));

		String url = request("monitor?action=alertDefURL&alertID=Flood", null);
		// The definition address is expected as this fixed string, with port 8080 rather than the
		// test server's port.
		assertEquals("http://localhost:8080/alert/alerts/examples.xml", url);
		assertTrue(request("alerts/examples.xml", null).contains("<alert id=\"Flood\">"));
	}

	@Test
	public void alertInitLoadsNewFilesAndSkipsExpiredAlerts() throws Exception {
		// Adds a definitions file with four alerts: one with a past expiry, one whose expires
		// element comes before its definition, and two whose words or combination sit straight
		// under alert. This checks that alertInit picks up new files and reads each layout.
		Files.write(webapp.resolve("alerts/more.xml"), ("<alerts>"
			+ "<alert id=\"Old\"><definition><words threshold=\"5\"><word><pattern>earthquake</pattern><weight>50</weight></word></words></definition><expires>01-01-2020</expires></alert>"
			+ "<alert id=\"Quake\"><expires>never</expires><definition><words threshold=\"5\"><word><pattern>earthquake</pattern><weight>5</weight></word></words></definition></alert>"
			+ "<alert id=\"Wave\"><words threshold=\"5\"><word><pattern>tsunami</pattern><weight>5</weight></word></words></alert>"
			+ "<alert id=\"Surge\"><combination><or><pattern>surge</pattern></or></combination></alert>"
			+ "</alerts>").getBytes(StandardCharsets.UTF_8));
		String info = request("monitor?action=alertInit", null);
		assertTrue(info, info.contains("<alert id=\"Quake\">") && info.contains("<alert id=\"BirdFlu\">"));
		assertTrue(info, info.contains("<alert id=\"Wave\">") && info.contains("<alert id=\"Surge\">"));
		assertFalse(info, info.contains("<alert id=\"Old\">"));
		// the expired alert's weight does not pass to the next alert
		String result = post("Text", "earthquake");
		// Quake's score is its own weight of 5, which is enough for its threshold of 5.
		assertTrue(result, result.contains("<alert id=\"Quake\"  triggered=\"true\"><score value=\"5\" threshold=\"5\" />"));
	}

	@Test
	public void alertUpdateAndJobQ() throws Exception {
		// update=true answers with a numeric status and update=false with cancelled; jobQ is
		// expected to list no jobs.
		assertTrue(request("monitor?action=alertUpdate&update=true", null).matches("<update><status>\\d+</status>.*"));
		assertTrue(request("monitor?action=alertUpdate&update=false", null).startsWith("<update><status>cancelled</status>"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AlertMonitorQ></AlertMonitorQ>", request("monitor?action=jobQ", null));
	}

	@Test
	public void analyseText() throws Exception {
		// The words are Bird 0, flu 1 and H5N1 2. The lowercase pattern bird flu matches "Bird
		// flu" at word 0. The exact-case pattern H5N1 matches only its capital form, so the later
		// h5n1 is not reported.
		String result = post("Text", "Bird flu (H5N1) in the città's poultry; h5n1 is spreading. Flooding: all evacuated.");
		assertTrue(result, result.contains("<alert id=\"BirdFlu\"  triggered=\"true\"><score value=\"25\" threshold=\"20\" />"));
		assertTrue(result, result.contains("<pattern value=\"bird flu\" weight=\"10\"><word value=\"Bird flu\">0</word>"));
		assertTrue(result, result.contains("<word value=\"H5N1\">2</word>") && ! result.contains("h5n1\">"));
		assertTrue(result, result.contains("<alert id=\"Flood\"  triggered=\"true\"><score combination=\"true\" />"));
		// The apostrophe comes back as an XML entity, while the accented letters stay as they are.
		assertTrue(result, result.contains("in the città&apos;s poultry"));

		result = post("Text", "Flooding in the film: all evacuated.");
		// Flood has no triggered attribute when the text speaks of a film.
		assertTrue(result, result.contains("<alert id=\"Flood\"  >"));
		// Empty text gives an empty result with zero characters. filterTime varies from run to
		// run, so it is set to 0 before comparing.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><alertResult filterTime=\"0\" ><text characters=\"0\"></text></alertResult>",
			post("Text", "").replaceAll("filterTime=\"\\d+\"", "filterTime=\"0\""));

		// A POST with no fields is answered with 400.
		request("monitor", "");
		assertEquals(400, status);
	}

	@Test
	public void analysePage() throws Exception {
		// The page declares utf-8 in a meta element, so its accented heading is decoded as
		// written.
		Files.write(webapp.resolve("page.html"), ("<html><head><meta charset=\"utf-8\"></head><body><h1>Città news</h1>"
			+ "<p id=\"birds\">Bird flu (H5N1) reached the poultry farms.</p><p id=\"water\">Flooding: all evacuated.</p></body></html>")
			.getBytes(StandardCharsets.UTF_8));
		String result = post("url", base + "page.html");
		assertTrue(result, result.contains("<alert id=\"BirdFlu\"  triggered=\"true\">") && result.contains("<alert id=\"Flood\"  triggered=\"true\">"));
		// The analysed text is the whole body, with the heading and paragraphs joined by spaces.
		assertTrue(result, result.matches(".*parseTime=\"\\d+\">Città news Bird flu .*"));

		// The fragment names the element with id water, so only that paragraph is analysed and
		// BirdFlu is absent.
		result = post("url", base + "page.html#water");
		assertTrue(result, result.contains(">Flooding: all evacuated.</text>") && ! result.contains("BirdFlu"));

		// An address that serves an XML file rather than a page yields noResult holding the
		// address.
		assertTrue(post("url", base + "alerts/examples.xml").contains("<noResult>" + base + "alerts/examples.xml</noResult>"));
	}

	@Test
	public void tagRSSJob() throws Exception {
		// Posts a job whose RSS is not well formed; its file stays in jobs, as the last check
		// counts.
		request("monitor", "id=broken&xml=" + URLEncoder.encode("<rss><channel><item></rss>", "UTF-8"));
		// The channel guid feed/1 becomes the queue file name feed_1.xml, because each char that
		// is not a word char, dot or hyphen turns into an underscore.
		String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:emm=\"http://localhost/emm\"><channel><guid>feed/1</guid>"
			+ "<item><title>Bird flu in the città</title><description>H5N1 in poultry</description></item>"
			+ "<item><title>Flooding in Zürich</title><description>all evacuated</description></item>"
			+ "<item><title>Résumé</title><description>nothing</description></item>"
			+ "<item><title>H5N1 BIRD FLU</title><description>in poultry</description></item></channel></rss>";
		request("monitor", "id=job1&xml=" + URLEncoder.encode(rss, "UTF-8"));
		assertEquals(200, status);

		File queued = webapp.resolve("Qs/client1/feed_1.xml").toFile();
		// Jobs run on worker threads, so the test polls for the queued file for up to ten seconds
		// (100 times 100 ms), then waits a further 200 ms for the write to finish.
		for ( int i=0; i<100 && ! queued.exists(); i++ ) Thread.sleep(100);
		Thread.sleep(200);
		String tagged = new String(Files.readAllBytes(queued.toPath()), StandardCharsets.UTF_8);
		// Each scored item gets a category after its description, with attributes in the emm
		// prefix declared on rss; Flood scores by combination, so its score is 0.
		assertTrue(tagged, tagged.contains("<description>H5N1 in poultry</description><category emm:rank=\"0\" emm:score=\"25\" emm:trigger=\""));
		assertTrue(tagged, tagged.contains("\">BirdFlu</category></item>"));
		assertTrue(tagged, tagged.contains("<description>all evacuated</description><category emm:rank=\"0\" emm:score=\"0\" emm:trigger=\""));
		// An item that no alert matches is left without a category.
		assertTrue(tagged, tagged.contains("<item><title>Résumé</title><description>nothing</description></item>"));
		// The all-capital headline is also expected without a category; Utils.checkCase lowercases
		// such text, so the exact-case H5N1 no longer matches.
		assertTrue(tagged, tagged.contains("<item><title>H5N1 BIRD FLU</title><description>in poultry</description></item>"));
		// Only the well-formed job reaches client1; the broken one is never sent.
		assertEquals(1, webapp.resolve("Qs/client1").toFile().list().length);
		assertEquals(1, webapp.resolve("jobs").toFile().list().length); // the broken job is kept
	}
}
