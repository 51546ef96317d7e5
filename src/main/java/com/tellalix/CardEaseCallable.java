package com.tellalix;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base of the calls to the CardEaseXML server: the request's encoding and identification, and the
 * Kevlar state the call leaves.
 */
abstract class CardEaseCallable implements Callable<Response> {
    protected XMLEncoding m_xmlEncoding;
    protected RequestInfo m_requestInfo;
    protected KevlarState m_kevlarState;

    CardEaseCallable(XMLEncoding xmlEncoding, RequestInfo requestInfo) {
        m_xmlEncoding = xmlEncoding;
        m_requestInfo = requestInfo;
    }

    /**
     * Opens an HTTPS connection whose connect and read timeouts are timeoutMs, with output on for
     * a POST.
     */
    protected HttpsURLConnection getHttpsURLConnection(URL url, int timeoutMs, Boolean isPost) throws CardEaseXMLCommunicationException {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setDoInput(true);
            connection.setDoOutput(isPost);
            connection.setUseCaches(false);
            return connection;
        } catch (IOException | ClassCastException ex) {
            throw new CardEaseXMLCommunicationException("Unable to open connection to " + url, ex);
        }
    }
}
