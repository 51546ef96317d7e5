// Stand-in for the card gateway: it answers CardEaseXML requests over HTTPS, also in polled mode.
// Run: java -cp target/classes stubs.CardGateway PORT KEYSTORE.p12 PASSWORD
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * POST /request answers with a reply built from the request: a Response element holding a Result,
 * the identification headers and the request itself. With the header
 * "CardEaseV2-TransferMode: polled" it answers an empty 200 and hands the reply to the next
 * GET /pull that carries the same identification headers; until then /pull answers empty.
 */
public class CardGateway {
    private final HttpsServer server;
    private final Map<String, byte[]> pending = new ConcurrentHashMap<>();

    public CardGateway(int port, String keyStore, String password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        // Binds to the loopback address only, so only clients on this machine reach it, unlike the
        // public card gateway, which terminals reach over the network.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/request", this::request);
        server.createContext("/pull", this::pull);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void request(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Http.send(exchange, 405, new byte[0]);
            return;
        }

        byte[] body = exchange.getRequestBody().readAllBytes();
        boolean utf16 = body.length > 1 && (body[0] == (byte) 0xfe && body[1] == (byte) 0xff
                || body[0] == (byte) 0xff && body[1] == (byte) 0xfe);
        String request = new String(body, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8)
                .replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
        // The Result is always Approved, whatever the request holds, so no request is ever
        // declined here as a real gateway could decline one.
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Result>Approved</Result>"
                + "<TerminalID>" + header(exchange, "CardEaseV2-TerminalID") + "</TerminalID>"
                + "<TransactionGUID>" + header(exchange, "CardEaseV2-TransactionGUID") + "</TransactionGUID>"
                + request + "</Response>").getBytes(StandardCharsets.UTF_8);

        if ("polled".equals(header(exchange, "CardEaseV2-TransferMode"))) {
            pending.put(caller(exchange), reply);
            reply = new byte[0];
        }
        Http.send(exchange, 200, reply);
    }

    private void pull(HttpExchange exchange) throws IOException {
        byte[] reply = pending.remove(caller(exchange));
        Http.send(exchange, 200, reply == null ? new byte[0] : reply);
    }

    private static String caller(HttpExchange exchange) {
        return header(exchange, "CardEaseV2-TerminalID") + "/" + header(exchange, "CardEaseV2-TransactionGUID");
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        CardGateway gateway = new CardGateway(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Card gateway on https://localhost:" + gateway.getPort() + "/request");
    }
}
