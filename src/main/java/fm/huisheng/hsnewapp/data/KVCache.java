/*
 * Stores string values on disk, one file per key. Each file holds an eight-byte write time
 * followed by the value's UTF-8 bytes. get reads the time first and returns the default once the
 * entry is older than the allowed age. set writes to a side file and renames it over the old one.
 * Both methods are synchronized on the single instance, so a get and a set never interleave.
 */
package fm.huisheng.hsnewapp.data;

import fm.huisheng.hsnewapp.AppContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps strings on disk, one file per key with the time it was written, so cached lists survive a
 * restart. It lives in the files dir, not the cache dir that clearing the image cache wipes.
 */
public class KVCache {

	private static KVCache sInstance;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized KVCache getInstance() {
		if (sInstance == null) {
			sInstance = new KVCache();
		}
		return sInstance;
	}

	private File file(String key) {
		// mkdirs runs on each call so the directory exists even after removal; the key is used
		// directly as the file name.
		File dir = new File(AppContext.getContext().getFilesDir(), "kvcache");
		dir.mkdirs();
		return new File(dir, key);
	}

	/**
	 * The value stored under key if it was written at most maxAgeSeconds seconds ago, otherwise
	 * def.
	 */
	public synchronized String get(String key, String def, int maxAgeSeconds) {
		File f = file(key);
		if (!f.exists()) {
			return def;
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(f));
			long ts = in.readLong();
			// With maxAgeSeconds 60, entries written up to 60000 ms ago are returned. The long
			// multiply keeps large ages from overflowing int.
			if (System.currentTimeMillis() - ts > maxAgeSeconds * 1000L) {
				return def;
			}
			// Everything after the eight-byte timestamp is the value.
			byte[] value = new byte[(int) f.length() - 8];
			in.readFully(value);
			return new String(value, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return def;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null or empty value removes the entry, so get returns its default again.
	 */
	public synchronized void set(String key, String value) {
		File f = file(key);
		if (value == null || value.equals("")) {
			f.delete();
			return;
		}
		File tmp = new File(f.getPath() + ".tmp");
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(tmp));
			out.writeLong(System.currentTimeMillis());
			out.write(value.getBytes("UTF-8"));
			// Closed before the rename so all bytes are written. out is set to null so finally
			// does not close it a second time.
			out.close();
			out = null;
			// Replaced whole, so a crash never leaves half a value behind.
			tmp.renameTo(f);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
