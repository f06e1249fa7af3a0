/*
 * Stands in for the key-server SDK's outside services, on this machine:
 *  - the key server (127.0.0.1:18084) that EIMKeyServerProxy reaches through KeyServerApi (HTTP,
 *    JSON) and through Socket.IO (engine.io v3, websocket) on the same base URL. It keeps one
 *    session key per account, the host key the client registers with createSession, and does the
 *    encrypt, decrypt and restore work of the real server. A session is created or restored only
 *    with a licence signature made by the licence server's key for that account and a fresh
 *    timestamp; anything else is answered "Key validation error".
 *  - the licence server (127.0.0.1:18087) of com.ix.sdk.license.LicenseApi, which always refuses:
 *    it issues no licence signature, so no key-server session can be made.
 * The key secure proxy (:18085) gets no stand-in: the SDK's secure channel needs a logged-in key
 * proxy, which the licence refusal rules out.
 */
package standin.server.keyserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

public final class KeyServers {
    public static final int KEY_SERVER_PORT = 18084;
    public static final int LICENSE_SERVER_PORT = 18087;
    /** How old a licence timestamp (milliseconds) may be. */
    static final long SIGNATURE_MAX_AGE_MS = 24L * 60 * 60 * 1000;

    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SocketIOServer keyServer;
    private static HttpServer licenseServer;
    private static State state;

    private KeyServers() {
    }

    /** Starts both servers with fresh state; a second call while running does nothing. */
    public static synchronized void start() {
        if (keyServer != null) {
            return;
        }
        state = new State();
        try {
            licenseServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), LICENSE_SERVER_PORT), 0);
        } catch (IOException e) {
            throw new IllegalStateException("licence server: " + e, e);
        }
        licenseServer.createContext("/", exchange -> {
            byte[] body = error("Licence refused").getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        licenseServer.start();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(KEY_SERVER_PORT);
        config.setAllowCustomRequests(true);
        config.getSocketConfig().setReuseAddress(true);
        keyServer = new SocketIOServer(config);
        final State serverState = state;
        keyServer.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "keyServerApi", new ApiHandler(serverState));
            }
        });
        keyServer.start();
    }

    public static synchronized void stop() {
        if (keyServer != null) {
            keyServer.stop();
            keyServer = null;
        }
        if (licenseServer != null) {
            licenseServer.stop(0);
            licenseServer = null;
        }
        state = null;
    }

    /** What the key server knows of one account. */
    static final class Account {
        BigInteger sessionPrivate;
        ECPoint sessionPublic;
        String hostPublicKey;
        String hostPrivateKey;
        String userPublicKey;
    }

    static final class State {
        final Map<String, Account> accounts = new ConcurrentHashMap<>();
        final byte[] masterKey = new byte[32];
        /** The licence server's key: a licence signature must verify with it. */
        final ECPoint licensePublicKey;

        State() {
            RANDOM.nextBytes(masterKey);
            licensePublicKey = DOMAIN.getG().multiply(newPrivateKey()).normalize();
        }
    }

    /** Thrown to answer {"error":{"message":...}} with the given status. */
    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @ChannelHandler.Sharable
    static final class ApiHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        private final State state;

        ApiHandler(State state) {
            super(false);
            this.state = state;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            QueryStringDecoder query = new QueryStringDecoder(request.uri());
            if (query.path().startsWith("/socket.io")) {
                ctx.fireChannelRead(request);
                return;
            }
            int status = 200;
            String body;
            try {
                body = route(request.method(), query, request.content().toString(StandardCharsets.UTF_8));
                if (body == null) {
                    status = 204;
                }
            } catch (ApiError e) {
                status = e.status;
                body = error(e.getMessage());
            } catch (Exception e) {
                status = 400;
                body = error("Bad request");
            } finally {
                request.release();
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(response);
            } else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }

        private String route(HttpMethod method, QueryStringDecoder query, String body) throws Exception {
            String path = query.path();
            if (path.equals("/") && method.equals(HttpMethod.GET)) {
                return null;
            }
            if (path.equals("/session") && method.equals(HttpMethod.GET)) {
                return restoreSession(param(query, "id"), param(query, "publicKey"), param(query, "signature"),
                        param(query, "timestamp"));
            }
            if (path.startsWith("/session/")) {
                String account = QueryStringDecoder.decodeComponent(path.substring("/session/".length()));
                if (method.equals(HttpMethod.GET)) {
                    return sessionPublicKey(account);
                }
                if (method.equals(HttpMethod.PUT)) {
                    JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                    return createSession(account, string(json, "userPublicKey"), string(json, "publicKey"),
                            string(json, "privateKey"), string(json, "signature"),
                            json.has("timestamp") ? json.get("timestamp").getAsLong() : 0);
                }
            }
            if (path.equals("/encrypt") && method.equals(HttpMethod.POST)) {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                return encrypt(string(json, "id"), string(json, "message"));
            }
            if (path.equals("/decrypt") && method.equals(HttpMethod.POST)) {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                return decrypt(string(json, "id"), string(json, "message"));
            }
            throw new ApiError(404, "Not found");
        }

        /** A new session key for the account; its stored host key stays. */
        private String sessionPublicKey(String account) {
            Account entry = state.accounts.computeIfAbsent(account, a -> new Account());
            synchronized (entry) {
                entry.sessionPrivate = newPrivateKey();
                entry.sessionPublic = DOMAIN.getG().multiply(entry.sessionPrivate).normalize();
                JsonObject data = new JsonObject();
                data.addProperty("serverPublicKey", hex(entry.sessionPublic.getEncoded(false)));
                return wrap(data);
            }
        }

        private String createSession(String account, String userPublicKey, String hostPublicKey,
                                     String protectedHostPrivateKey, String signature, long timestamp) throws ApiError {
            checkLicense(account, signature, timestamp);
            Account entry = sessionOf(account);
            synchronized (entry) {
                if (hostPublicKey == null || protectedHostPrivateKey == null) {
                    throw new ApiError(400, "You forgot to save keys");
                }
                String hostPrivateKey;
                try {
                    byte[] secret = agree(entry.sessionPrivate, hostPublicKey);
                    hostPrivateKey = new String(unprotect(secret, protectedHostPrivateKey), StandardCharsets.UTF_8);
                    ECPoint expected = DOMAIN.getG().multiply(new BigInteger(1, unhex(hostPrivateKey))).normalize();
                    if (!hex(expected.getEncoded(false)).equalsIgnoreCase(hostPublicKey)) {
                        throw new IllegalArgumentException("host key pair mismatch");
                    }
                } catch (Exception e) {
                    throw new ApiError(400, "Shared-secret protected key validation error");
                }
                entry.hostPublicKey = hostPublicKey;
                entry.hostPrivateKey = hostPrivateKey;
                entry.userPublicKey = userPublicKey;
                return wrap(new JsonObject());
            }
        }

        /** Takes the account key tuple protected with the channel secret; returns it sealed. */
        private String encrypt(String account, String message) throws ApiError {
            Account entry = loggedSession(account);
            synchronized (entry) {
                String tuple;
                try {
                    tuple = new String(unprotect(channelSecret(entry), message), StandardCharsets.UTF_8);
                    JsonObject json = JsonParser.parseString(tuple).getAsJsonObject();
                    if (!account.equals(string(json, "Account"))) {
                        throw new IllegalArgumentException("tuple of another account");
                    }
                } catch (Exception e) {
                    throw new ApiError(400, "Unable to encrypt");
                }
                JsonObject data = new JsonObject();
                data.addProperty("encrypted", protect(state.masterKey, tuple.getBytes(StandardCharsets.UTF_8)));
                return wrap(data);
            }
        }

        /** Opens a sealed tuple of the account; returns it protected with the channel secret. */
        private String decrypt(String account, String message) throws ApiError {
            Account entry = loggedSession(account);
            synchronized (entry) {
                byte[] tuple;
                try {
                    tuple = unprotect(state.masterKey, message);
                    JsonObject json = JsonParser.parseString(new String(tuple, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (!account.equals(string(json, "Account"))) {
                        throw new IllegalArgumentException("tuple of another account");
                    }
                } catch (Exception e) {
                    throw new ApiError(400, "Unable to decrypt");
                }
                JsonObject data = new JsonObject();
                data.addProperty("decrypted", protect(channelSecret(entry), tuple));
                return wrap(data);
            }
        }

        /** Gives the stored host key back, protected with the ephemeral secret. */
        private String restoreSession(String account, String ephemeralPublicKey, String signature,
                                      String timestamp) throws ApiError {
            long time;
            try {
                time = Long.parseLong(timestamp);
            } catch (Exception e) {
                throw new ApiError(401, "Key validation error");
            }
            checkLicense(account, signature, time);
            Account entry = sessionOf(account);
            synchronized (entry) {
                if (entry.hostPrivateKey == null) {
                    throw new ApiError(404, "You forgot to save keys");
                }
                byte[] secret;
                try {
                    secret = agree(entry.sessionPrivate, ephemeralPublicKey);
                } catch (Exception e) {
                    throw new ApiError(400, "Invalid public key");
                }
                JsonObject data = new JsonObject();
                data.addProperty("privateKey", protect(secret, entry.hostPrivateKey.getBytes(StandardCharsets.UTF_8)));
                data.addProperty("publicKey", protect(secret, entry.hostPublicKey.getBytes(StandardCharsets.UTF_8)));
                return wrap(data);
            }
        }

        private Account sessionOf(String account) throws ApiError {
            Account entry = account == null ? null : state.accounts.get(account);
            if (entry == null || entry.sessionPrivate == null) {
                throw new ApiError(404, "No session");
            }
            return entry;
        }

        private Account loggedSession(String account) throws ApiError {
            Account entry = sessionOf(account);
            if (entry.hostPublicKey == null) {
                throw new ApiError(404, "You forgot to save keys");
            }
            return entry;
        }

        private static byte[] channelSecret(Account entry) throws ApiError {
            try {
                return agree(entry.sessionPrivate, entry.hostPublicKey);
            } catch (Exception e) {
                throw new ApiError(400, "Invalid host key");
            }
        }

        /**
         * A licence signature is ECDSA (secp256k1, r||s hex) by the licence server's key over
         * SHA-256 of "account|timestamp", with a timestamp no older than SIGNATURE_MAX_AGE_MS.
         */
        private void checkLicense(String account, String signature, long timestamp) throws ApiError {
            boolean valid = false;
            try {
                long age = System.currentTimeMillis() - timestamp;
                byte[] rs = unhex(signature);
                if (account != null && rs.length == 64 && age >= 0 && age <= SIGNATURE_MAX_AGE_MS) {
                    ECDSASigner verifier = new ECDSASigner();
                    verifier.init(false, new ECPublicKeyParameters(state.licensePublicKey, DOMAIN));
                    valid = verifier.verifySignature(sha256((account + "|" + timestamp).getBytes(StandardCharsets.UTF_8)),
                            new BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, 32)),
                            new BigInteger(1, java.util.Arrays.copyOfRange(rs, 32, 64)));
                }
            } catch (Exception e) {
                valid = false;
            }
            if (!valid) {
                throw new ApiError(401, "Key validation error");
            }
        }
    }

    static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root.toString();
    }

    private static String wrap(JsonObject data) {
        JsonObject root = new JsonObject();
        root.add("data", data);
        return root.toString();
    }

    private static String param(QueryStringDecoder query, String name) {
        List<String> values = query.parameters().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    /** X coordinate of priv * pub, 32 bytes: the SDK's ECDH secret. */
    static byte[] agree(BigInteger privateKey, String publicKeyHex) {
        ECPoint peer = CURVE.getCurve().decodePoint(unhex(publicKeyHex));
        ECPoint shared = peer.multiply(privateKey).normalize();
        if (shared.isInfinity()) {
            throw new IllegalArgumentException("invalid point");
        }
        return BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger());
    }

    /** hex(iv) + hex(AES-256-CTR(key, iv, plain)) with a random iv, as the SDK's session protection. */
    static String protect(byte[] key, byte[] plain) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return hex(iv) + hex(cipher.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] unprotect(byte[] key, String protectedHex) throws Exception {
        if (protectedHex == null || protectedHex.length() < 32) {
            throw new IllegalArgumentException("too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(unhex(protectedHex.substring(0, 32))));
        return cipher.doFinal(unhex(protectedHex.substring(32)));
    }

    private static BigInteger newPrivateKey() {
        BigInteger d;
        do {
            d = new BigInteger(DOMAIN.getN().bitLength(), RANDOM);
        } while (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0);
        return d;
    }

    private static byte[] sha256(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("bad hex");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("bad hex");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
