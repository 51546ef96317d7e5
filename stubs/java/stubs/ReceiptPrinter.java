// Stand-in for a network receipt printer: it keeps the bytes of each job it receives.
// Run: java -cp target/classes stubs.ReceiptPrinter PORT FOLDER
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Listens on a TCP port of this machine; what one connection sends, up to its close, is one job,
 * kept as FOLDER/job-N.bin.
 */
public class ReceiptPrinter {
    private final ServerSocket server;
    private final File folder;

    public ReceiptPrinter(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(this::listen, "receipt printer");
        listener.setDaemon(true);
        listener.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void listen() {
        for (int job = 1; !server.isClosed(); job++) {
            try (Socket connection = server.accept()) {
                File received = new File(folder, "job-" + job + ".part");
                Files.write(received.toPath(), connection.getInputStream().readAllBytes());
                received.renameTo(new File(folder, "job-" + job + ".bin"));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ReceiptPrinter printer = new ReceiptPrinter(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Receipt printer on TCP:localhost:" + printer.getPort());
        Thread.currentThread().join();
    }
}
