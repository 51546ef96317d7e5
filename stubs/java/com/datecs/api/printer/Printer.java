// Stand-in for Datecs' printer API, which no registry serves.
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes text and paper feeds to a printer's stream.
 */
public class Printer {
    private OutputStream out;

    public Printer(InputStream in, OutputStream out) {
        this.out = out;
    }

    public void printText(String text) throws IOException {
        stream().write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Feeds the paper by the given number of dots, as ESC J commands of at most 255 dots each.
     */
    public void feedPaper(int dots) throws IOException {
        for (int left = dots; left > 0; left -= 255) {
            stream().write(new byte[]{0x1b, 0x4a, (byte) Math.min(left, 255)});
        }
    }

    public void flush() throws IOException {
        stream().flush();
    }

    public void release() {
        out = null;
    }

    private OutputStream stream() throws IOException {
        if (out == null) {
            throw new IOException("Printer released");
        }
        return out;
    }
}
