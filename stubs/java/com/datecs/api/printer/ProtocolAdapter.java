// Stand-in for Datecs' printer API, which no registry serves. It speaks no framed protocol.
package com.datecs.api.printer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link to a Datecs printer. The printers this stand-in serves take raw commands, so it never
 * reports the framed protocol and its channels are the raw streams.
 */
public class ProtocolAdapter {
    private final InputStream in;
    private final OutputStream out;

    public ProtocolAdapter(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public boolean isProtocolEnabled() {
        return false;
    }

    public Channel getChannel(int number) {
        return new Channel();
    }

    public InputStream getRawInputStream() {
        return in;
    }

    public OutputStream getRawOutputStream() {
        return out;
    }

    public void release() {
    }

    public class Channel {
        public InputStream getInputStream() {
            return in;
        }

        public OutputStream getOutputStream() {
            return out;
        }
    }
}
