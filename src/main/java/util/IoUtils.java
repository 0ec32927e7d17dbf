package util;

import android.os.Bundle;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class IoUtils {

    /**
     * A null closeable and any error on closing are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void copy(String from, String to) throws IOException {
        Files.copy(Paths.get(from), Paths.get(to));
    }

    public static void move(String from, String to) throws IOException {
        Files.move(Paths.get(from), Paths.get(to));
    }

    /**
     * Clears the Bundle so that what it holds is released; null is ignored.
     */
    public static void recycle(Bundle bundle) {
        if (bundle != null) {
            bundle.clear();
        }
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
