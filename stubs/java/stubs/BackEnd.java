// Stand-in for the app's back end: it mails receipts by keeping them in files, and serves the
// receipt images. Run: java -cp target/classes stubs.BackEnd PORT FOLDER
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * POST /email_receipt (form fields email and receipt) keeps the mail as FOLDER/mail/N.txt and
 * answers {"status": .., "message": ..}; GET /image/UID serves FOLDER/images/UID.
 */
public class BackEnd {
    private final HttpServer server;
    private final File mailFolder;
    private final File imageFolder;
    private final AtomicInteger mails = new AtomicInteger();

    public BackEnd(int port, File folder) throws IOException {
        mailFolder = new File(folder, "mail");
        imageFolder = new File(folder, "images");
        mailFolder.mkdirs();
        imageFolder.mkdirs();
        // Binds to the loopback address only, so only clients on this machine reach it, whereas
        // the app's real back end is reached by devices over the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/email_receipt", this::emailReceipt);
        server.createContext("/image/", this::image);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void emailReceipt(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }

        String email = form.getOrDefault("email", "").trim();
        String answer;
        if (email.isEmpty()) {
            answer = "{\"status\": false, \"message\": \"Please enter an email address.\"}";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            answer = "{\"status\": false, \"message\": \"That is not a valid email address.\"}";
        } else {
            File mail = new File(mailFolder, mails.incrementAndGet() + ".txt");
            Files.writeString(mail.toPath(), "To: " + email + "\n\n" + form.getOrDefault("receipt", ""));
            answer = "{\"status\": true, \"message\": \"Receipt sent.\"}";
        }
        Http.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String uid = exchange.getRequestURI().getPath().substring("/image/".length());
        File image = new File(imageFolder, new File(uid).getName());
        Http.send(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
    }

    public static void main(String[] args) throws IOException {
        BackEnd backEnd = new BackEnd(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Back end on http://localhost:" + backEnd.getPort() + "/");
    }
}
