/*
 * Reads and writes whole files, either as UTF-8 text or as raw bytes. readFileToString copies the
 * file into memory through copyStream. The write methods overwrite a file's existing content.
 * Streams are closed in finally blocks, so they are closed even when reading or writing throws.
 */
package de.dorbefen.pendelbus.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils {

    /**
     * Copies in chunks of up to 4096 bytes until read returns -1, then returns the byte total;
     * neither stream is closed here. For example, a 10000-byte file might come in as 4096, 4096
     * and 1808 bytes, for a total of 10000.
     */
    private static long copyStream(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[4096];
        long total = 0;
        while (true) {
            int readCount = from.read(buf);
            if (readCount == -1) {
                break;
            }
            to.write(buf, 0, readCount);
            total += readCount;
        }
        return total;
    }

    public static String readFileToString(File file) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            FileUtils.copyStream(in, out);
        } finally {
            in.close();
            out.close();
        }

        byte[] bytes = out.toByteArray();
        // The whole file is held in memory. Byte sequences that are not valid UTF-8 are replaced
        // with the replacement character rather than causing an error.
        return new String(bytes, Charset.forName("UTF-8"));
    }

    public static void writeStringToFile(String string, File file) throws IOException {
        byte[] bytes = string.getBytes(Charset.forName("UTF-8"));
        writeBytesToFile(bytes, file);
    }

    public static void writeBytesToFile(byte[] bytes, File file) throws IOException {
        // false opens the file for overwriting, not appending.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false));
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
