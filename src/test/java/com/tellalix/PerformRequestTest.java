/*
 * Runs PerformRequest against a local HTTPS card gateway, started before each test with a keystore
 * named by system properties and stopped after it. request() builds each call with a 2000 ms
 * server URL timeout, terminal id T-17 and a GUID made from the type and path. The tests check the
 * parsed reply, the exact exception class and message of each failure path, and the Kevlar state
 * left on the call when reliability mode 1 is used.
 */
package com.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CardGateway;

@RunWith(RobolectricTestRunner.class)
public class PerformRequestTest {
    private static final String REQUEST = "<?xml version=\"1.0\"?><Request><Amount>1250</Amount></Request>";

    /**
     * Static so the static helpers can reach it; replaced before each test.
     */
    private static CardGateway gateway;

    // Started in the test's sandbox, where the TLS provider is the host's (Conscrypt).
    @Before
    public void startGateway() throws Exception {
        gateway = new CardGateway(0, System.getProperty("gateway.keystore"), System.getProperty("gateway.password"));
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private static URL url(String path) throws Exception {
        return new URL("https://localhost:" + gateway.getPort() + path);
    }

    private static PerformRequest request(String path, String xml, int reliabilityMode, int transferMode, String type) throws Exception {
        // The GUID is "guid-" plus the type plus the path, so an Auth call to /request expects
        // "guid-Auth/request" back. The pull URL points at the same gateway.
        return new PerformRequest(new ServerURL(url(path), 2000), xml, XMLEncoding.UTF_16, reliabilityMode, transferMode,
                null, new RequestInfo(type, "T-17", "guid-" + type + path), "token-1", url("/pull"), 100);
    }

    @Test
    public void postsTheRequestAndParsesTheReply() throws Exception {
        PerformRequest call = request("/request", REQUEST, 0, 0, "Auth");
        Response response = call.call();

        assertEquals("1250", response.getValue("Amount"));
        assertEquals("Approved", response.getValue("Result"));
        assertEquals("T-17", response.getValue("TerminalID"));
        assertEquals("guid-Auth/request", response.getValue("TransactionGUID"));
        // Reliability mode 0 leaves no Kevlar state.
        assertNull(call.m_kevlarState);
    }

    @Test
    public void pollsForTheReplyOfAKevlarRequest() throws Exception {
        PerformRequest call = request("/request", REQUEST, 1, 1, "Auth");
        assertEquals("1250", call.call().getValue("Amount"));
        assertEquals(KevlarState.TranasctionResponseReceived, call.m_kevlarState);

        // The POST fails and no reply ever comes: polling ends with the server URL's timeout.
        PerformRequest unanswered = request("/missing", REQUEST, 1, 1, "Auth");
        long start = System.currentTimeMillis();
        assertFails(unanswered, CardEaseXMLCommunicationException.class, "Unable to read HTTP response");
        // Polling must last at least the 2000 ms timeout, and the state must stay at request sent.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(KevlarState.TransactionRequestSent, unanswered.m_kevlarState);
    }

    @Test
    public void endsInTheNamedExceptions() throws Exception {
        assertFails(request("/request", null, 0, 0, "Auth"), CardEaseXMLRequestException.class, null);
        assertFails(request("/missing", REQUEST, 0, 0, "Auth"), CardEaseXMLCommunicationException.class, "Unexpected HTTP response: 404");
        // polled headers on a request type that is not polled: the POST's empty answer is read
        assertFails(request("/request", REQUEST, 1, 1, "Balance"), CardEaseXMLCommunicationException.class, "Unable to retrieve server response");
        // Unbalanced tags in the request must end in a response exception.
        assertFails(request("/request", "<Request><Amount>1</Request>", 0, 0, "Auth"), CardEaseXMLResponseException.class, null);

        int closedPort;
        // The socket binds a free port and is closed at once, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PerformRequest unreachable = new PerformRequest(new ServerURL(new URL("https://localhost:" + closedPort + "/request"), 2000),
                REQUEST, XMLEncoding.UTF_8, 1, 0, null, new RequestInfo("Auth", "T-17", null), null, null, 0);
        assertFails(unreachable, CardEaseXMLCommunicationException.class, "Unable to send request");
        // The state already reads request sent, even though the connection failed.
        assertEquals(KevlarState.TransactionRequestSent, unreachable.m_kevlarState);
    }

    private static void assertFails(PerformRequest call, Class<? extends Exception> expected, String message) {
        try {
            call.call();
            fail("no " + expected.getSimpleName());
        } catch (Exception e) {
            // The class must match exactly, so a subclass fails; the message is compared only when
            // one is given.
            assertEquals(expected, e.getClass());
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }
}
