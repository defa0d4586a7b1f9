/*
 * Extracts every entry of a zip into the _location directory. The file constructor pairs with
 * unzip, which opens the named file as _stream and passes it on to unzipStream. The stream
 * constructor can call unzipStream directly. Any failure is printed and ends the work, and nothing
 * is reported back to the caller.
 */
package com.prilevio.android.flashcards2;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip, from a file or a stream, into _location, keeping the entries' relative paths.
 * _location must end with a separator.
 */
public class Decompress {
	/**
	 * Each read copies at most this many bytes (64 KiB) of an entry.
	 */
	private static final int BUFFER = 65536;
	private String _zipFile;
	private InputStream _stream;
	private String _location;

	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;
	}

	public Decompress(InputStream stream, String location) {
		_stream = stream;
		_location = location;
	}

	public void unzip() {
		try {
			_stream = new FileInputStream(_zipFile);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		unzipStream();
	}

	public void unzipStream() {
		try {
			ZipInputStream zin = new ZipInputStream(_stream);
			byte data[] = new byte[BUFFER];
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				Log.d("Decompress", "Unzipping " + ze.getName());
				File target = new File(_location + ze.getName());
				if (ze.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// An entry can come before any folder entry for its path, so the parent folders
				// are made before each file.
				target.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(target);
				int count;
				// read returns -1 at the end of the current entry, not at the end of the whole
				// zip.
				while ((count = zin.read(data, 0, BUFFER)) != -1) {
					fout.write(data, 0, count);
				}
				fout.close();
				zin.closeEntry();
			}
			zin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
