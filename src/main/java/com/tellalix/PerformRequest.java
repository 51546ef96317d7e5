/*
 * Sends an XML request over HTTPS and parses the reply into a Response. call() takes one of two
 * paths. The direct path POSTs, checks for HTTP 200 and reads the body. The polled path is used
 * when reliabilityMode and transferMode are both 1 and the request type is a Kevlar message type:
 * it POSTs, then GETs pullUrl until a non-empty 200 reply arrives or the server URL's timeout
 * passes. getUrlConnection builds every connection with its header fields, and getResponse drains
 * a stream into text. For Kevlar message types in reliability mode 1, call() moves the inherited
 * m_kevlarState from TransactionRequestSent to TranasctionResponseReceived.
 */
package com.tellalix;

import android.util.Log;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

class PerformRequest extends CardEaseCallable {

    /**
     * Only the value 1 is tested. reliabilityMode 1 turns on the state updates, and together with
     * transferMode 1 it selects polled transfer and the extra header fields.
     */
    private Integer reliabilityMode = 0;
    private String xmlRequest;
    private ServerURL url;
    private Integer transferMode = 0;
    private URL pullUrl;
    private String operationToken;
    /**
     * Used three ways in polled mode: as the read timeout of every connection, as the pause
     * between the end of one GET and the start of the next, and as a header value sent to the
     * server.
     */
    private int pullIntervalTimeout;

    PerformRequest(ServerURL url, String xmlRequest, XMLEncoding xmlEncoding, Integer reliabilityMode, Integer transferMode,
                   final KevlarState kevlarState, RequestInfo requestInfo, String operationToken,
                   URL pullUrl, int pullIntervalTimeout) {
        super(xmlEncoding, requestInfo);
        this.url = url;
        this.xmlRequest = xmlRequest;
        this.reliabilityMode = reliabilityMode;
        // The caller's state is kept in the inherited field so that call() can advance it; call()
        // changes it only for Kevlar message types with reliabilityMode 1.
        this.m_kevlarState = kevlarState;
        this.operationToken = operationToken;
        this.transferMode = transferMode;
        this.pullIntervalTimeout = pullIntervalTimeout;
        this.pullUrl = pullUrl;
    }

    @Override
    public Response call() throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
        InputStream inputStream = null;
        String xmlResponse = null;
        Response response = null;

        // A null request fails here, before any connection is opened.
        if (xmlRequest == null)
            throw new CardEaseXMLRequestException();

        // The third argument marks this connection as a POST; the polling loop opens its GET
        // connections with false.
        HttpsURLConnection connection = getUrlConnection(url.getURL(), url.getTimeout(), true);
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", e);
        }

        // Set up correct encoding
        String encoding = "UTF-8";

        // Picks the charset used to turn the request into bytes; any other value, null included,
        // keeps UTF-8.
        if (m_xmlEncoding == XMLEncoding.UTF_8)
            encoding = "UTF-8";
        else if (m_xmlEncoding == XMLEncoding.UTF_16)
            encoding = "UTF-16";
        else if (m_xmlEncoding == XMLEncoding.US_ASCII)
            encoding = "US-ASCII";


        // set the kevlar state before making connection
        if (reliabilityMode == 1 && Client.isKevlarMessageType(m_requestInfo.requestType)) {
            // Set before anything is sent, so a send that then throws still leaves the state at
            // TransactionRequestSent.
            m_kevlarState = KevlarState.TransactionRequestSent;
        }

        if(reliabilityMode == 1 && transferMode == 1 && Client.isKevlarMessageType(m_requestInfo.requestType)) {
            try {
                // Each wait for reply data on the POST is bounded by the pull interval rather than
                // by the server URL's timeout.
                connection.setReadTimeout(pullIntervalTimeout);
                int responseCode = -1;

                try {
                    OutputStream data_out = connection.getOutputStream();

                    if (xmlRequest == null)
                        throw new CardEaseXMLRequestException();

                    data_out.write(xmlRequest.getBytes(encoding));

                    inputStream = connection.getInputStream();
                    responseCode = connection.getResponseCode();

                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
                    }

                } catch (Exception ex) {
                    // Failures of the POST, a non-200 code thrown above among them, are only
                    // logged here. responseCode keeps -1 or the code it read, and polling then
                    // decides the outcome.
                    if (inputStream != null)
                        Log.d("CardEaseXML", "Exception on post: " + responseCode + ", " + inputStream.available());
                    else
                        Log.d("CardEaseXML", "Exception on post: " + responseCode);
                }

                // The deadline runs from here using the server URL's timeout, in the same
                // milliseconds as currentTimeMillis. For example, with a timeout of 60000 and a
                // pull interval of 5000, each GET starts at least 5 s after the previous one
                // ended, so at most twelve fit. A next-send time of zero lets the first GET go at
                // once.
                long startTime = System.currentTimeMillis();
                long endTime = startTime + this.url.getTimeout();
                long sendNextRequestOnOrAfterTime = 0;
                Exception interimException = null;
                int contentLength = -1;

                // A successful POST reply that already has a body skips the loop and is read
                // directly. A length of -1 (no Content-Length header) counts as empty.
                if(responseCode == HttpsURLConnection.HTTP_OK)
                    contentLength = connection.getContentLength();

                while (System.currentTimeMillis() < endTime
                       && contentLength < 1) {

                    // Sleeps only for the part of the interval still left; an interrupt cuts the
                    // wait short.
                    if(System.currentTimeMillis() < sendNextRequestOnOrAfterTime) {
                        try {
                            Thread.sleep(sendNextRequestOnOrAfterTime - System.currentTimeMillis());
                        }catch(InterruptedException ex) {
                            // poll early
                        }
                    }

                    try {
                        // Each poll opens a new connection, so the POST connection is no longer
                        // used from here on. getUrlConnection adds the same header fields, and
                        // false marks the connection as not a POST.
                        connection = getUrlConnection(pullUrl, pullIntervalTimeout, false);
                        connection.setRequestMethod("GET");
                        responseCode = connection.getResponseCode();
                        inputStream = connection.getInputStream();

                        if(inputStream != null )
                            contentLength = connection.getContentLength();

                        // A poll that gets this far clears any earlier failure, so only the last
                        // attempt's exception is reported at the end.
                        interimException = null;

                        // only an empty OK response keeps the polling going
                        if (responseCode != HttpsURLConnection.HTTP_OK
                            || inputStream == null
                            || contentLength > 0) {
                            break;
                        }

                    } catch(Exception ex) {
                        // A failed poll keeps its exception and pauses 10 ms; the finally block
                        // still pushes the next attempt a full interval later.
                        interimException = ex;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException interruptedException) {
                            Log.d("CardEaseXML", "Interrupted when waiting to resending GET");
                        }
                    } finally {
                        // The interval counts from when this poll finished, whether it succeeded
                        // or failed. Connections without a body are closed here; one that
                        // announced a body stays open so that getResponse can read it below.
                        sendNextRequestOnOrAfterTime = System.currentTimeMillis() + pullIntervalTimeout;
                        if(contentLength < 1 ) {
                            if (inputStream != null) {
                              inputStream.close();
                            }

                            connection.disconnect();
                        }
                    }
                }

                // Reached when the deadline passes, when the last poll threw, or when the loop
                // broke on a reply that announced no body.
                if(interimException != null || contentLength < 1)
                    throw new CardEaseXMLCommunicationException("Unable to read HTTP response", interimException);

                // Reads the stream left open by the last poll, or by the POST when that reply
                // already carried a body.
                xmlResponse = getResponse(inputStream);
                connection.disconnect();


            } catch (IOException ex) {
                // IOExceptions not caught inside the branch, such as one from closing a polled
                // stream, surface under this message.
                throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", ex);
            }
        } else {
            try {
                OutputStream data_out = connection.getOutputStream();

                if (xmlRequest == null)
                    throw new CardEaseXMLRequestException();

                data_out.write(xmlRequest.getBytes(encoding));

            } catch (UnknownHostException ex) {
                // UnknownHostException has to be caught before its superclass IOException. Only in
                // reliability mode 1 does it keep the cause and the send-failure message.
                if(reliabilityMode == 1) {
                    //could not connect to host
                    throw new CardEaseXMLCommunicationException("Unable to send request", ex);
                }
                else {
                    //could not connect to host
                    throw new CardEaseXMLCommunicationException("Unable to connect to host");
                }
            } catch (IOException ex) {
                throw new CardEaseXMLCommunicationException("Unable to send request", ex);
            }

            try {
                // getResponseCode waits for the server's status line after the body has been
                // written.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
                }
            } catch (IOException ex) {
                throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", ex);
            }

            try {
                xmlResponse = getResponse(connection.getInputStream());
            } catch (IOException ex) {
                throw new CardEaseXMLCommunicationException("Unable to read HTTP response", ex);
            }

            connection.disconnect();
        }

        // An empty or missing body is rejected before parsing, on either path.
        if (xmlResponse == null || xmlResponse.length() == 0)
            throw new CardEaseXMLCommunicationException(
                    "Unable to retrieve server response");

        // Parse errors propagate unchanged, and in that case the state stays at
        // TransactionRequestSent.
        try {
            response = new Response();
            response.parseResponseXML(xmlResponse);
        } catch (CardEaseXMLResponseException ex) {
            throw ex;
        }

        // set the kevlar state after a response is received
        if (reliabilityMode == 1 && Client.isKevlarMessageType(m_requestInfo.requestType)) {
            // Reached only after the reply parsed, so this state means a parsed Response exists.
            m_kevlarState = KevlarState.TranasctionResponseReceived;
        }

        return response;
    }

    /**
     * Reads 1024-byte chunks into a ByteList until read reports the end of the stream, then closes
     * the stream. A 2500-byte reply, for example, may arrive as 1024, 1024 and 452 bytes. The
     * bytes are decoded with the platform default charset, because new String(byte[]) is given
     * none.
     */
    private String getResponse(InputStream inputStream)
            throws CardEaseXMLCommunicationException, IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        ByteList byteList = new ByteList();

        while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
            byteList.add(buffer, 0, bytesRead);
        }
        inputStream.close();
        return new String(byteList.toArray());
    }

    /**
     * Header fields are added only for non-empty values. The polled-mode fields and the read
     * timeout depend on the two modes alone, not on the request type, so every connection of a
     * request with both modes at 1 carries them.
     */
    private HttpsURLConnection getUrlConnection(URL url, int timeout, Boolean isPost) throws CardEaseXMLCommunicationException {
        HttpsURLConnection connection = getHttpsURLConnection(url, timeout, isPost);

        if (m_requestInfo != null) {
            if (m_requestInfo.terminalId != null && m_requestInfo.terminalId.length() > 0)
                connection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);

            if (m_requestInfo.cardEaseReference != null && m_requestInfo.cardEaseReference.length() > 0)
                connection.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
        }

        if (operationToken != null && operationToken.length() > 0) {
            connection.setRequestProperty("CardEaseV2-OperationToken", operationToken);
        }

        if (reliabilityMode == 1 && transferMode == 1 ) {
            // add mode header and timeout header
            connection.setRequestProperty("CardEaseV2-TransferMode", "polled");
            connection.setRequestProperty("CardEaseV2-TransferModePullIntervalTimeout", Integer.toString(pullIntervalTimeout));
            connection.setReadTimeout(pullIntervalTimeout);
        }

        return connection;
    }
}
