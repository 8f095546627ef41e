/*
 * Static file helpers that measure a folder's total size, empty or remove a folder tree, and copy
 * the remaining bytes of an open descriptor into a file. Both folder walks recurse through
 * listFiles. listFiles gives null for a file that is not a folder or cannot be read, and in that
 * case the walk skips the step instead of failing.
 */
package fm.huisheng.hsnewapp.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Total bytes of the files under it; 0 for null or a missing folder.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // Returns null on an I/O error, and this folder then adds 0 to the total.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes everything under path. deleteSelf also deletes the folder itself.
     */
    public static void cleanupFolder(String path, boolean deleteSelf) {
        File folder = new File(path);
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // A subfolder is emptied first and then removed with deleteSelf true, because
                    // File.delete removes only an empty folder.
                    cleanupFolder(child.getAbsolutePath(), true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteSelf) {
            folder.delete();
        }
    }

    /**
     * Copies from the descriptor's current position to its end. The descriptor stays open; it
     * belongs to the caller.
     */
    public static void copyFdToFile(FileDescriptor fd, File file) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        // Opening the output creates the file or truncates an existing one before the copy starts.
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Only the output is closed here, because closing the input stream would also close
            // the descriptor that the caller owns.
            out.close();
        }
    }
}
