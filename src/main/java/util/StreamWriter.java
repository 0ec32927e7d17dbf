package util;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * A PrintWriter over an OutputStream, such as the caller's descriptor of an invocation.
 */
public class StreamWriter extends PrintWriter {

    public StreamWriter(OutputStream out) {
        super(out);
    }

    /**
     * Discards what it is given.
     */
    public static class NullWriter extends StreamWriter {

        public NullWriter() {
            super(new OutputStream() {
                @Override
                public void write(int b) {
                }
            });
        }
    }
}
