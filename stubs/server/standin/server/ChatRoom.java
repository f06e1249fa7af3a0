package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One customer-service chat room opened by /csservice/callcs: its session keys, the messages both
 * sides sent (as the JSON of the wire, each with its "_id"), the files sent in it, the app's
 * WebSocket while connected, and the satisfaction rating. Frames are sealed with the room secret
 * as CustomerServiceManager seals them: hex(IV) + hex(AES/CFB/NoPadding(secret bytes, json)).
 */
final class ChatRoom {
    private static final SecureRandom RANDOM = new SecureRandom();

    final String roomId;
    final String euid;
    /** 32 characters: its bytes are the AES-256 key of the frames. */
    final String secret = State.randomHex(16);
    /** The member's uid, "" for an anonymous chat. */
    final String uid;
    final String name;
    final JsonArray messages = new JsonArray();
    /** Files sent in the room by file name: {sender, sender_id, type, bytes}. */
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    WebSocketConnection socket;
    /** True once the app's socket has closed; the app opens a new room after that. */
    boolean closed;
    boolean customerTyping;
    JsonObject rating;
    private int nextDialog = 1;

    ChatRoom(String roomId, String uid, String name) {
        this.roomId = roomId;
        this.euid = "eu" + State.randomHex(8);
        this.uid = uid;
        this.name = name;
    }

    static final class StoredFile {
        final String sender;
        final String senderId;
        final String type;
        final byte[] bytes;

        StoredFile(String sender, String senderId, String type, byte[] bytes) {
            this.sender = sender;
            this.senderId = senderId;
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** The "/{sha256}" part of the WebSocket path: sha256 hex of euid + secret. */
    String connectHash() {
        return Call.sha256(euid + secret);
    }

    String newDialogId() {
        return roomId + "-" + (nextDialog++);
    }

    String storeFile(String sender, String senderId, String type, byte[] bytes) {
        String fileName = State.randomHex(8) + "." + type;
        files.put(fileName, new StoredFile(sender, senderId, type, bytes));
        return fileName;
    }

    /** Stores the message with a new "_id" and relays it to the app; false if the app is not connected. */
    boolean post(JsonObject message, boolean store) {
        message.addProperty("_id", newDialogId());
        if (store) {
            messages.add(message);
        }
        return relay(message);
    }

    boolean relay(JsonObject message) {
        if (socket == null || !socket.isOpen()) {
            return false;
        }
        try {
            socket.sendText(seal(message.toString()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    String seal(String json) {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        return hex(iv) + hex(cfb(Cipher.ENCRYPT_MODE, iv, json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The plaintext of hex(IV) + hex(ciphertext), or null when it is not such a frame. */
    String open(String frame) {
        try {
            byte[] iv = unhex(frame.substring(0, 32));
            return new String(cfb(Cipher.DECRYPT_MODE, iv, unhex(frame.substring(32))), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] cfb(int mode, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(mode, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] unhex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** What the agent side shows of the room. */
    JsonObject summary() {
        JsonObject room = new JsonObject();
        room.addProperty("room_id", roomId);
        room.addProperty("euid", euid);
        room.addProperty("uid", uid);
        room.addProperty("name", name);
        room.addProperty("connected", socket != null && socket.isOpen());
        room.addProperty("closed", closed);
        room.addProperty("customerTyping", customerTyping);
        room.addProperty("messages", messages.size());
        if (rating != null) {
            room.add("rating", rating);
        }
        return room;
    }
}
