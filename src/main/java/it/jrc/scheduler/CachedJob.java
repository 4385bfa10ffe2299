package it.jrc.scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * A job whose RSS waits in a file of the jobs folder until it is sent.
 */
public class CachedJob {

	private String id;
	private File file;

	/**
	 * For a job found at startup, the id is the file name.
	 */
	public CachedJob(String id, File file) {
		this.id = id;
		this.file = file;
	}

	/**
	 * Writes the RSS into a new file of the jobs folder, named after the id.
	 * @param rss the posted RSS, its chars being the posted bytes (decoded as ISO-8859-1)
	 */
	public static CachedJob makeJob(String jobQ, String id, String rss) throws IOException {
		File dir = new File(jobQ);
		dir.mkdirs();
		// createTempFile puts a unique part between prefix and suffix, so posts with the same id
		// get separate files. The "_job" ending keeps the prefix at three chars or more, as
		// createTempFile requires.
		File file = File.createTempFile(id.replaceAll("[^\\w.-]", "_") + "_job", ".xml", dir);
		try (OutputStream out = new FileOutputStream(file)) {
			// ISO-8859-1 turns each char from 0 to 255 back into its single byte, so the posted
			// bytes reach the file unchanged; getReader then reads them as UTF-8.
			out.write(rss.getBytes("iso-8859-1"));
		}
		return new CachedJob(id, file);
	}

	public String getId() { return id; }

	/**
	 * @return the RSS, read as UTF-8
	 */
	public Reader getReader() throws IOException {
		return new InputStreamReader(new FileInputStream(file), "utf-8");
	}

	public boolean delete() {
		return file.delete();
	}
}
