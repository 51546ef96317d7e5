package com.tellalix;

import java.net.URL;

/**
 * A CardEaseXML server address and the time in ms a call to it may take.
 */
public class ServerURL {
    private final URL url;
    private final int timeout;

    public ServerURL(URL url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public URL getURL() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }
}
