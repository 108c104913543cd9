/*
 * Reads and writes whole files, either as text in a named charset or as a single Java-serialized
 * object. The text methods pass IOException on to the caller, while the object methods swallow
 * failures and show them only as a null read.
 */
package co.dalnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Files holding text or one serialized object.
 */
public class FileStore {

    public static String readText(String path, String charset) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(path), charset);
        try {
            char[] buf = new char[8192];
            int n;
            // Loops until read gives -1 at end of file, appending only the n chars filled in each
            // pass.
            while ((n = reader.read(buf)) > 0) {
                text.append(buf, 0, n);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }

    public static void writeText(String path, String text, String charset) throws IOException {
        // FileOutputStream replaces any existing content of the file rather than appending to it.
        Writer writer = new OutputStreamWriter(new FileOutputStream(path), charset);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * Null when the file is missing or does not hold an object of the expected type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T readObject(String path) {
        if (!new File(path).exists()) {
            return null;
        }
        try {
            // Any exception here, such as a class that cannot be found or a corrupt stream, is
            // caught below and gives null.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
            try {
                return (T) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Write failures are silent; readObject then gives null.
     */
    public static void writeObject(String path, Object object) {
        try {
            // The stream is closed in the finally block even when writeObject throws, so the file
            // handle is not left open.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
            try {
                out.writeObject(object);
            } finally {
                out.close();
            }
        } catch (IOException ignored) {
        }
    }
}
