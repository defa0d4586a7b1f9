package com.prilevio.android.flashcards2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the listed files into _zipFile. Each entry is named by its path relative to _basedir, so
 * the archive keeps only the relative layout. zip() returns false when a file could not be read
 * or the archive could not be written.
 */
public class Compress {
	private static final int BUFFER = 65536;
	private ArrayList<String> _files;
	private String 			  _zipFile,
	                          _basedir;

	public Compress(ArrayList<String> files, String basedir, String zipFile) {
		_files = files;
		_zipFile = zipFile;
		_basedir = basedir;
	}

	public boolean zip() {
		try {
			BufferedInputStream origin;
			FileOutputStream dest = new FileOutputStream(_zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for (String filename : _files) {
				Log.d("Compress", "Adding: "+_basedir+filename+" as "+filename);
				// The path is joined by plain concatenation, so _basedir must end with a separator
				// or each filename must start with one.
				FileInputStream fi = new FileInputStream(_basedir+filename);
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(filename);
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
