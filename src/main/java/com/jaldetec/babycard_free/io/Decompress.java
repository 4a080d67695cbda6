/*
 * Reads entries one by one from a ZipInputStream and writes each file under the target folder,
 * creating folders as needed. An IOException stops the unpacking and is only logged, and files
 * already written stay in place.
 */
package com.jaldetec.babycard_free.io;

import com.jaldetec.babycard_free.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream under a folder, folders included.
 */
public class Decompress {
	private static final String TAG = "Decompress";
	private InputStream mZipStream;
	private String mLocation;

	public Decompress(InputStream zipStream, String location) {
		mZipStream = zipStream;
		mLocation = location;
	}

	public void unzip() {
		try {
			ZipInputStream zin = new ZipInputStream(mZipStream);
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(mLocation, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// A file entry may come without its folder entries, so its parent folder is
					// created before writing.
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					int count;
					// read on a ZipInputStream stops at the end of the current entry, so this loop
					// copies one entry only.
					while ((count = zin.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
					out.close();
				}
				zin.closeEntry();
			}
			// On success the caller's stream is consumed and closed here.
			zin.close();
		} catch (IOException e) {
			Utils.log(TAG, "unzip failed: " + e);
		}
	}
}
