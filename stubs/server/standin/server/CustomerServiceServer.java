package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The customer-service domain's port. The app opens its chat WebSocket on the same host as its
 * HTTP calls ({CUSTOMER_SERVICE}/eu/connect/…), so one ServerSocket takes both: a connection whose
 * first request asks for "Upgrade: websocket" becomes a chat socket (CustomerServiceArea.connect),
 * any other connection is passed byte for byte to a JDK HTTP server on a free loopback port that
 * carries this domain's Router and the FAQ page. Every connected chat gets "server-ping" each
 * PING_SECONDS, which the app answers with "server-pong".
 */
final class CustomerServiceServer {
    static final int PING_SECONDS = 30;

    private static ServerSocket front;
    private static HttpServer back;
    private static ExecutorService pool;
    private static ScheduledExecutorService pinger;
    private static final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    private CustomerServiceServer() {
    }

    /** Starts listening on the port and returns the Router of its HTTP requests. */
    static synchronized Router start(int port) {
        Router router = new Router("customer-service:" + port);
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            back = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            back.createContext("/", router);
            back.createContext(CustomerServiceArea.FAQ, CustomerServiceArea::faq);
            back.start();
            front = new ServerSocket(port, 50, loopback);
        } catch (IOException e) {
            throw new IllegalStateException("port " + port + " is taken", e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "customer-service");
            thread.setDaemon(true);
            return thread;
        });
        ServerSocket listening = front;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    pool.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        pinger = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "customer-service-ping");
            thread.setDaemon(true);
            return thread;
        });
        pinger.scheduleAtFixedRate(CustomerServiceArea::ping, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
        return router;
    }

    static synchronized void stop() {
        if (front == null) {
            return;
        }
        pinger.shutdownNow();
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
        back.stop(0);
        pool.shutdownNow();
        front = null;
    }

    private static void serve(Socket socket) {
        sockets.add(socket);
        try {
            byte[] head = readHead(socket.getInputStream());
            if (head == null) {
                return;
            }
            String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n");
            String upgrade = header(lines, "Upgrade");
            if ("websocket".equalsIgnoreCase(upgrade)) {
                String[] requestLine = lines[0].split(" ");
                System.out.println("[customer-service] " + lines[0]);
                CustomerServiceArea.connect(socket, requestLine.length > 1 ? requestLine[1] : "", header(lines, "Sec-WebSocket-Key"));
            } else {
                pass(socket, head);
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            closeQuietly(socket);
            sockets.remove(socket);
        }
    }

    /** Pipes the connection to the HTTP server, starting with the request head already read. */
    private static void pass(Socket socket, byte[] head) throws IOException {
        try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), back.getAddress().getPort())) {
            sockets.add(inner);
            OutputStream toInner = inner.getOutputStream();
            toInner.write(head);
            toInner.flush();
            pool.execute(() -> {
                try {
                    inner.getInputStream().transferTo(socket.getOutputStream());
                } catch (IOException e) {
                    // one side closed
                } finally {
                    closeQuietly(socket);
                }
            });
            try {
                socket.getInputStream().transferTo(toInner);
            } finally {
                sockets.remove(inner);
            }
        }
    }

    /** The request line and headers up to the blank line, or null if the peer closed first. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        while (last4 != 0x0D0A0D0A) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            last4 = (last4 << 8) | b;
        }
        return head.toByteArray();
    }

    private static String header(String[] lines, String name) {
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return lines[i].substring(colon + 1).trim();
            }
        }
        return "";
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
