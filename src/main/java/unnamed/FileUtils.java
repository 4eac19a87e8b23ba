/*
 * verifyFile rejects a missing path, a directory or an unreadable file with FileNotFoundException.
 * copyFile streams source into target in chunks.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File checks and copies for sharing the APK.
 */
public abstract class FileUtils {

    public static void verifyFile(File file) throws FileNotFoundException {
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("Cannot read " + file);
        }
    }

    /** Overwrites target with the bytes of source. */
    public static void copyFile(File source, File target) throws IOException {
        // The input is opened first, so a missing source throws before target is opened and
        // truncated; both streams close even when a read or write fails.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
