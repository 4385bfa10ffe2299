package it.jrc.emmutils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name ends with the given extension.
 */
public class FileExtFilter implements FileFilter {

	private String ext;

	public FileExtFilter(String ext) {
		this.ext = ext;
	}

	public boolean accept(File file) {
		// Only plain files pass; a directory never does, whatever its name. The match is
		// case-sensitive.
		return file.isFile() && file.getName().endsWith(ext);
	}
}
