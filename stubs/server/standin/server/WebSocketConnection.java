package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * The server side of one RFC 6455 WebSocket on a plain socket, as the JDK HTTP server has none:
 * the 101 handshake answer, masked client frames in (text, binary, continuation, ping, close), and
 * unmasked text frames out. No extensions are agreed, so OkHttp sends frames uncompressed.
 */
final class WebSocketConnection {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int TEXT = 1, BINARY = 2, CLOSE = 8, PING = 9, PONG = 10;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private boolean closeSent;
    private int closeCode = 1006;

    private WebSocketConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /** Answers the upgrade request whose Sec-WebSocket-Key is given; the socket is then a WebSocket. */
    static WebSocketConnection accept(Socket socket, String key) throws IOException {
        WebSocketConnection connection = new WebSocketConnection(socket);
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        connection.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        connection.out.flush();
        return connection;
    }

    /** Refuses an upgrade request with a plain HTTP status, and closes the socket. */
    static void refuse(Socket socket, int status, String reason) throws IOException {
        byte[] body = reason.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        socket.close();
    }

    /**
     * The next text (or binary, read as UTF-8) message, or null once the client has closed; pings
     * are answered on the way. closeCode() then tells the client's close code.
     */
    String read() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = readByte(), b1 = readByte();
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            long length = b1 & 0x7F;
            if (length == 126) {
                length = (readByte() << 8) | readByte();
            } else if (length == 127) {
                length = 0;
                for (int i = 0; i < 8; i++) {
                    length = (length << 8) | readByte();
                }
            }
            if ((b1 & 0x80) == 0 || length > Integer.MAX_VALUE) {
                throw new IOException("client frames must be masked");
            }
            byte[] mask = readBytes(4);
            byte[] payload = readBytes((int) length);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == CLOSE) {
                closeCode = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                close(closeCode == 1005 ? 1000 : closeCode);
                return null;
            } else if (opcode == PING) {
                send(PONG, payload);
            } else if (opcode != PONG) {
                message.write(payload);
                if (fin) {
                    return new String(message.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }
    }

    /** The close code the client sent, 1006 when the connection dropped without one. */
    int closeCode() {
        return closeCode;
    }

    void sendText(String text) throws IOException {
        send(TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a close frame with this code (once) and closes the socket. */
    void close(int code) {
        try {
            synchronized (this) {
                if (!closeSent && !socket.isClosed()) {
                    closeSent = true;
                    send(CLOSE, new byte[]{(byte) (code >> 8), (byte) code});
                }
            }
        } catch (IOException ignored) {
            // the client is gone already
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing left to close
        }
    }

    boolean isOpen() {
        return !socket.isClosed();
    }

    private synchronized void send(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length <= 0xFFFF) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int i = 7; i >= 0; i--) {
                frame.write((int) ((long) payload.length >> (8 * i)));
            }
        }
        frame.write(payload);
        out.write(frame.toByteArray());
        out.flush();
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private byte[] readBytes(int n) throws IOException {
        byte[] bytes = in.readNBytes(n);
        if (bytes.length < n) {
            throw new EOFException();
        }
        return bytes;
    }
}
