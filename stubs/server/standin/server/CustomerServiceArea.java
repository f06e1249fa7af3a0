package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Iterator;

import standin.server.Router.Reply;

/**
 * Customer service: the chat session (/csservice/callcs on the app server, then the WebSocket
 * /eu/connect/{euid}/{sha256(euid+secret)} on the customer-service domain), the chat's photo and
 * video uploads and photo preview, the FAQ page /eu/faq, the feedback categories and feedback, and
 * the satisfaction survey. Nothing is said on the agent's behalf: an agent answers through the
 * agent side on the customer-service port (see installAgent), and reads there what the app sent.
 */
final class CustomerServiceArea {
    static final String FAQ = "/eu/faq";
    private static final String CONNECT = "/eu/connect/";
    private static final String DEVICE = AccountArea.DEVICE;
    private static final String PING = "server-ping";
    private static final String PONG = "server-pong";
    private static final int USER_CLOSE = 3131;

    private CustomerServiceArea() {
    }

    /** The app-server endpoints (app) and those of the customer-service domain (cs). */
    static void install(Router app, Router cs) {
        State s = State.get();

        app.on("/csservice/callcs", c -> {
            String os = c.p("osVersion"), version = c.p("appVersion");
            String uid = "", name = "";
            if ("1".equals(c.p("isAnonymous"))) {
                // The checksum still carries the app's uid and token, which are "" before a login.
                boolean known = c.sum("", os, version, DEVICE, "");
                for (Member m : s.members.values()) {
                    known |= !m.token.isEmpty() && c.sum(m.uid, os, version, DEVICE, m.token);
                }
                if (!known) {
                    return Reply.code(10202);
                }
            } else {
                Member m = s.user(s.byUid(c.p("uid")));
                c.check(m.uid, os, version, DEVICE, m.token);
                uid = m.uid;
                name = m.nick;
            }
            ChatRoom room = new ChatRoom("room" + State.randomHex(6), uid, name);
            s.chatRooms.put(room.roomId, room);
            JsonObject reply = Reply.ok();
            reply.addProperty("euid", room.euid);
            reply.addProperty("secret", room.secret);
            reply.addProperty("roomid", room.roomId);
            reply.addProperty("name", name);
            return reply;
        });

        app.on("/csservice/chatroom/rate-satisfaction", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, c.p("room_id"), c.p("score"), c.p("comment"), DEVICE, c.p("merchant_id"), m.token);
            ChatRoom room = s.chatRooms.get(c.p("room_id"));
            if (room == null || !room.uid.equals(m.uid)) {
                return Reply.code(10203);
            }
            if (!c.p("score").matches("[1-5]") || c.p("comment").length() > 100) {
                return Reply.code(10201);
            }
            room.rating = new JsonObject();
            room.rating.addProperty("score", Integer.parseInt(c.p("score")));
            room.rating.addProperty("comment", c.p("comment"));
            room.rating.addProperty("time", OffsetDateTime.now().toString());
            return Reply.ok();
        });

        app.on("/csservice/app-feedback/add", c -> {
            Member m = s.user(s.byUid(c.p("uid")));
            c.check(m.uid, c.p("category"), c.p("category_option"), c.p("content"), DEVICE, c.p("merchant_id"), m.token);
            JsonObject category = category(c.p("category"), c.p("category_option"));
            if (category == null || c.p("content").trim().isEmpty()) {
                return Reply.code(10201);
            }
            JsonObject feedback = new JsonObject();
            feedback.addProperty("uid", m.uid);
            feedback.addProperty("account", m.account);
            feedback.addProperty("nick", m.nick);
            feedback.addProperty("category", c.p("category"));
            feedback.addProperty("category_option", c.p("category_option"));
            feedback.addProperty("fullOptionName", category.get("fullOptionName").getAsString());
            feedback.addProperty("content", c.p("content"));
            feedback.addProperty("time", OffsetDateTime.now().toString());
            s.feedback.add(feedback);
            return Reply.ok();
        });

        cs.on("/query_appbk_question_categories", c -> {
            JsonObject datas = new JsonObject();
            datas.add("results", s.fixed("questionCategories"));
            JsonObject reply = Reply.ok();
            reply.add("datas", datas);
            return reply;
        });

        cs.on("/photo/upload", c -> {
            ChatRoom room = customerRoom(s, c);
            String type = c.p("type").toLowerCase();
            if (!type.matches("jpe?g|png")) {
                return Reply.code(10201);
            }
            byte[] bytes = base64(c.p("data"));
            if (bytes == null || bytes.length == 0) {
                return Reply.code(10201);
            }
            return fileReply(room.storeFile("cust", room.euid, type, bytes));
        });

        cs.on("/video/upload", c -> {
            if (!SideServers.validAuthorization(c.header("Authorization"))) {
                return Reply.code(10301);
            }
            ChatRoom room = customerRoom(s, c);
            byte[] bytes = c.files.get("file");
            if (!c.p("type").toLowerCase().equals("mp4") || bytes == null || bytes.length == 0) {
                return Reply.code(10201);
            }
            return fileReply(room.storeFile("cust", room.euid, "mp4", bytes));
        });

        cs.on("/photo/preview", c -> {
            ChatRoom room = s.chatRooms.get(c.p("room_id"));
            ChatRoom.StoredFile file = room == null ? null : room.files.get(c.p("filename"));
            if (file == null || !file.sender.equals(c.p("sender")) || !file.senderId.equals(c.p("sender_id"))) {
                return Reply.code(10203);
            }
            JsonObject datas = new JsonObject();
            datas.addProperty("data_url", Base64.getEncoder().encodeToString(file.bytes));
            JsonObject reply = Reply.ok();
            reply.add("datas", datas);
            return reply;
        });

        installAgent(cs, s);
    }

    /**
     * The agent side, on the customer-service port (form or JSON bodies, like the app's calls):
     * GET /agent/rooms; GET /agent/messages?room_id=; GET /agent/file?room_id=&filename= (the
     * bytes of a photo or video); GET /agent/feedback; POST /agent/send with room_id, action
     * (message (default), html_msg, photo, newcs, participate, leave, unsend, typing,
     * typing_remove, finish_room), text (the message, or the welcome of newcs), data and type
     * (a photo as base64 and its extension), dialog_id (unsend) and name (the agent's name).
     */
    private static void installAgent(Router cs, State s) {
        cs.on("/agent/rooms", c -> {
            JsonArray rooms = new JsonArray();
            for (ChatRoom room : s.chatRooms.values()) {
                rooms.add(room.summary());
            }
            JsonObject reply = Reply.ok();
            reply.add("rooms", rooms);
            return reply;
        });
        cs.on("/agent/messages", c -> {
            ChatRoom room = agentRoom(s, c);
            JsonObject reply = Reply.ok();
            reply.add("room", room.summary());
            reply.add("messages", room.messages.deepCopy());
            return reply;
        });
        cs.on("/agent/file", c -> {
            ChatRoom.StoredFile file = agentRoom(s, c).files.get(c.p("filename"));
            return file == null ? null : file.bytes;
        });
        cs.on("/agent/feedback", c -> {
            JsonObject reply = Reply.ok();
            reply.add("feedback", State.array(s.feedback));
            return reply;
        });
        cs.on("/agent/send", c -> {
            ChatRoom room = agentRoom(s, c);
            if (room.socket == null || !room.socket.isOpen()) {
                return Reply.error(10301, "the app is not connected to this room");
            }
            JsonObject agent = s.data.getAsJsonObject("customerService");
            String action = c.p("action").isEmpty() ? "message" : c.p("action");
            String name = c.p("name").isEmpty() ? agent.get("agentName").getAsString() : c.p("name");
            JsonObject m = new JsonObject();
            m.addProperty("action", action);
            m.addProperty("room_id", room.roomId);
            m.addProperty("sender", "cs");
            m.addProperty("sender_id", "cs-" + name);
            m.addProperty("sender_name", name);
            m.addProperty("type", "text");
            boolean store = true;
            switch (action) {
                case "message":
                case "html_msg":
                    if (c.p("text").isEmpty()) {
                        return Reply.error(10201, "text is empty");
                    }
                    m.addProperty("body", c.p("text"));
                    break;
                case "photo":
                    byte[] bytes = base64(c.p("data"));
                    String type = c.p("type").isEmpty() ? "png" : c.p("type").toLowerCase();
                    if (bytes == null || bytes.length == 0) {
                        return Reply.error(10201, "data is not base64");
                    }
                    m.addProperty("type", "photo");
                    m.addProperty("body", room.storeFile("cs", "cs-" + name, type, bytes));
                    break;
                case "newcs":
                case "participate":
                    JsonObject body = new JsonObject();
                    body.add("icon", agent.get("agentIcon"));
                    if (action.equals("newcs")) {
                        JsonObject system = new JsonObject();
                        system.addProperty("csWelcome", c.p("text").isEmpty() ? agent.get("csWelcome").getAsString() : c.p("text"));
                        system.add("csImportantInformation", agent.get("csImportantInformation").deepCopy());
                        body.add("system_message", system);
                    }
                    m.add("body", body);
                    break;
                case "leave":
                    m.addProperty("body", "");
                    break;
                case "unsend":
                    if (!removeMessage(room, c.p("dialog_id"))) {
                        return Reply.error(10203, "no such dialog_id");
                    }
                    JsonObject target = new JsonObject();
                    target.addProperty("dialog_id", c.p("dialog_id"));
                    m.add("body", target);
                    store = false;
                    break;
                case "typing":
                case "typing_remove":
                case "finish_room":
                    store = false;
                    break;
                default:
                    return Reply.error(10201, "unknown action");
            }
            if (!room.post(m, store)) {
                return Reply.error(10301, "the app is not connected to this room");
            }
            System.out.println("[customer-service] agent → room " + room.roomId + ": " + m);
            JsonObject reply = Reply.ok();
            reply.add("message", m);
            return reply;
        });
    }

    /**
     * Serves the app's WebSocket to /eu/connect/{euid}/{sha256(euid+secret)} until it closes,
     * handing each frame to fromApp. A room takes one socket; once that closes the room is over.
     */
    static void connect(Socket socket, String path, String key) throws IOException {
        ChatRoom room = null;
        synchronized (State.class) {
            String[] parts = path.startsWith(CONNECT) ? path.substring(CONNECT.length()).split("/") : new String[0];
            for (ChatRoom candidate : State.get().chatRooms.values()) {
                if (parts.length == 2 && candidate.euid.equals(parts[0]) && candidate.connectHash().equalsIgnoreCase(parts[1])
                        && !candidate.closed && candidate.socket == null) {
                    room = candidate;
                }
            }
        }
        if (room == null || key.isEmpty()) {
            WebSocketConnection.refuse(socket, 403, "Forbidden");
            return;
        }
        WebSocketConnection connection = WebSocketConnection.accept(socket, key);
        synchronized (State.class) {
            room.socket = connection;
        }
        try {
            String frame;
            while ((frame = connection.read()) != null) {
                synchronized (State.class) {
                    fromApp(room, frame);
                }
            }
        } catch (IOException e) {
            // dropped without a close frame
        } finally {
            synchronized (State.class) {
                room.closed = true;
                room.customerTyping = false;
                System.out.println("[customer-service] room " + room.roomId + " closed ("
                        + (connection.closeCode() == USER_CLOSE ? "by the user" : "code " + connection.closeCode()) + ")");
            }
            connection.close(1000);
        }
    }

    /**
     * One frame from the app: "server-pong", or {"message": hex(IV)+hex(AES-CFB(secret, json)),
     * "length": byte length of json}. Messages, photos and videos are stored and sent back (the app
     * shows its own messages only as the server echoes them); typing only flags the room.
     */
    private static void fromApp(ChatRoom room, String frame) {
        if (PONG.equals(frame)) {
            return;
        }
        JsonObject m;
        try {
            JsonObject envelope = JsonParser.parseString(frame).getAsJsonObject();
            String json = room.open(envelope.get("message").getAsString());
            if (json == null || json.getBytes(StandardCharsets.UTF_8).length != Integer.parseInt(envelope.get("length").getAsString())) {
                System.out.println("[customer-service] room " + room.roomId + ": dropped a frame that does not open");
                return;
            }
            m = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            System.out.println("[customer-service] room " + room.roomId + ": dropped a malformed frame");
            return;
        }
        if (!room.roomId.equals(text(m, "room_id")) || !room.euid.equals(text(m, "sender_id"))) {
            System.out.println("[customer-service] room " + room.roomId + ": dropped a frame of another room or sender");
            return;
        }
        m.remove("mCreateDate");
        String action = text(m, "action");
        System.out.println("[customer-service] app → room " + room.roomId + ": " + m);
        switch (action) {
            case "typing":
                room.customerTyping = true;
                break;
            case "typing_remove":
                room.customerTyping = false;
                break;
            case "photo":
            case "video":
                if (!room.files.containsKey(text(m, "body"))) {
                    System.out.println("[customer-service] room " + room.roomId + ": no uploaded file " + text(m, "body"));
                    break;
                }
                room.post(m, true);
                break;
            case "message":
                room.post(m, true);
                break;
            case "continue":
                m.addProperty("_id", room.newDialogId());
                room.messages.add(m);
                break;
            default:
                break;
        }
    }

    /** Sends the keepalive to every connected chat. */
    static void ping() {
        synchronized (State.class) {
            for (ChatRoom room : State.get().chatRooms.values()) {
                if (room.socket != null && room.socket.isOpen()) {
                    try {
                        room.socket.sendText(PING);
                    } catch (IOException e) {
                        room.socket.close(1001);
                    }
                }
            }
        }
    }

    /** GET /eu/faq: the questions of data.json "faq", each handed to the app's App.onMessage bridge. */
    static void faq(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>FAQ</title>"
                + "<style>body{font-family:sans-serif;margin:16px}a{display:block;padding:12px 0;color:#1565c0;"
                + "border-bottom:1px solid #ccc;text-decoration:none}</style></head><body><h3>FAQ</h3>");
        synchronized (State.class) {
            for (JsonElement question : State.get().data.getAsJsonArray("faq")) {
                html.append("<a href=\"#\" data-q=\"").append(escape(question.getAsString()))
                        .append("\" onclick=\"App.onMessage(this.dataset.q);return false;\">")
                        .append(escape(question.getAsString())).append("</a>");
            }
        }
        html.append("<p><input id=\"q\" style=\"width:70%\"> <a href=\"#\" style=\"display:inline\" "
                + "onclick=\"var q=document.getElementById('q').value;if(q)App.onMessage(q);return false;\">Ask</a></p>"
                + "</body></html>");
        byte[] bytes = html.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("[customer-service] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The room of an upload: sender "cust", and sender_id the euid of room_id. */
    private static ChatRoom customerRoom(State s, Call c) {
        ChatRoom room = s.chatRooms.get(c.p("room_id"));
        if (room == null || room.closed || !room.euid.equals(c.p("sender_id")) || !"cust".equals(c.p("sender"))) {
            throw new Router.Refusal(10203);
        }
        return room;
    }

    private static ChatRoom agentRoom(State s, Call c) {
        ChatRoom room = s.chatRooms.get(c.p("room_id"));
        if (room == null) {
            throw new Router.Refusal(10203);
        }
        return room;
    }

    private static JsonObject fileReply(String fileName) {
        JsonObject datas = new JsonObject();
        datas.addProperty("filename", fileName);
        JsonObject reply = Reply.ok();
        reply.add("datas", datas);
        return reply;
    }

    private static JsonObject category(String mainCategoryID, String optionOID) {
        for (JsonElement e : State.get().data.getAsJsonArray("questionCategories")) {
            JsonObject category = e.getAsJsonObject();
            if (category.get("mainCategoryID").getAsString().equals(mainCategoryID)
                    && category.get("optionOID").getAsString().equals(optionOID)) {
                return category;
            }
        }
        return null;
    }

    private static boolean removeMessage(ChatRoom room, String dialogId) {
        for (Iterator<JsonElement> it = room.messages.iterator(); it.hasNext(); ) {
            if (dialogId.equals(text(it.next().getAsJsonObject(), "_id"))) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Plain or data-URL base64 (Android's Base64.DEFAULT breaks lines), or null. */
    private static byte[] base64(String text) {
        if (text.startsWith("data:") && text.contains(",")) {
            text = text.substring(text.indexOf(',') + 1);
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
