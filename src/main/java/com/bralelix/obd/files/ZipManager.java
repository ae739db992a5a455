/*
 * Copies each listed file through one 4 KB buffer into a single zip in the log folder, returning
 * that file whether or not every copy worked.
 */
package com.bralelix.obd.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs log files into one zip in the log folder (ListLogsActivity deletes the zips there the next
 * time it lists the logs).
 */
public class ZipManager {

	/**
	 * Each file goes in under its own name. The returned file is the zip, even when a file could
	 * not be added (the failure goes to the log).
	 */
	public static File zip(String[] paths, String zipName) {
		// Opening it truncates any earlier zip with the same name.
		File zipFile = new File(FileLog.getLogDir(), zipName);
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				byte[] buffer = new byte[4096];
				for (String path : paths) {
					File f = new File(path);
					// Entries use only the file name, so two paths ending in the same name throw
					// on the second entry; the zip then keeps only the entries before it.
					out.putNextEntry(new ZipEntry(f.getName()));
					// A missing file throws here, which ends the loop, so later files are skipped.
					InputStream in = new FileInputStream(f);
					try {
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			} finally {
				// Closing in finally writes the zip directory even when an entry failed, so the
				// returned file holds whatever was added.
				out.close();
			}
		} catch (Exception e) {
			FileLog.writeFile("Error zipping logs into " + zipName + ": " + e);
		}
		return zipFile;
	}
}
