package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.server.Router.Reply;

/**
 * The small servers around the app server: flag server (and its two spares), version and download
 * (version.php), analytics (/collect), log (/upload) and avatar/resource files (/api/file-upload,
 * /res/{id}). The same salts and key placeholders as PostAPI.
 */
final class SideServers {
    static final String CHECKSUM_SALT = "CHECKSUM_SALT_PLACEHOLDER";
    static final String LOG_UPLOAD_SALT = "LOG_UPLOAD_SALT_PLACEHOLDER";
    static final String UPLOAD_AES_KEY = "AES_KEY_PLACEHOLDER_32_CHARS_XXX";
    static final String SERVICE_ID = "TestID";

    private SideServers() {
    }

    static void flag(Router r) {
        r.on("/api/getDomain", c -> {
            if (!"gb".equals(c.p("type")) || !c.sum(c.p("type"), c.p("timestamp"), CHECKSUM_SALT)) {
                return Reply.code(10202);
            }
            // One way: every domain of Url on this machine (APP_SERVER and GA always come from resources).
            JsonObject urls = new JsonObject();
            urls.addProperty("domain_license_server", local(StandInServers.LICENSE));
            urls.addProperty("domain_key_server", local(StandInServers.KEY));
            urls.addProperty("domain_key_secure_proxy", local(StandInServers.KEY_PROXY));
            urls.addProperty("domain_customer_service", local(StandInServers.CUSTOMER_SERVICE));
            urls.addProperty("domain_version", local(StandInServers.VERSION));
            urls.addProperty("domain_avatar", local(StandInServers.AVATAR));
            urls.addProperty("domain_custom_proxy", local(StandInServers.CUSTOM_PROXY));
            urls.addProperty("domain_log", local(StandInServers.LOG));
            urls.addProperty("domain_download", local(StandInServers.DOWNLOAD));
            urls.addProperty("domain_official", local(StandInServers.OFFICIAL));
            JsonObject line = new JsonObject();
            line.addProperty("source", "local");
            line.add("urls", urls);
            JsonArray lines = new JsonArray();
            lines.add(line);
            JsonObject reply = Reply.ok();
            reply.add("lines", lines);
            return reply;
        });
        r.on("/api/getServiceFlag", c -> {
            if (!"app".equals(c.p("type")) || !c.sum(c.p("type"), c.p("timestamp"), CHECKSUM_SALT)) {
                return Reply.code(10202);
            }
            JsonObject reply = Reply.ok();
            reply.add("message", State.get().fixed("serviceFlag"));
            return reply;
        });
    }

    /** version.php on the version domain (POST from PostAPI.version) and the download domain (the update link). */
    static void version(Router r) {
        r.on("/version.php", c -> {
            State.get().versionChecks++;
            JsonObject reply = Reply.ok();
            reply.add("version", State.get().fixed("version"));
            return reply;
        });
    }

    static void analytics(Router r) {
        r.on("/collect", c -> {
            System.out.println("[analytics] " + c.params);
            return Reply.ok();
        });
    }

    static void log(Router r) {
        r.on("/upload", c -> {
            byte[] file = c.files.get("file");
            if (file == null || !c.sum(c.p("timestamp"), LOG_UPLOAD_SALT)) {
                return Reply.code(10202);
            }
            String text = new String(file, StandardCharsets.UTF_8);
            State.get().uploadedLogs.add(text);
            System.out.println("[log] received " + text.split("\r\n").length + " line(s)");
            return Reply.ok();
        });
    }

    static void avatar(Router r) {
        r.on("/api/file-upload", c -> {
            State state = State.get();
            byte[] file = c.files.get("file");
            if (!validAuthorization(c.header("Authorization")) || !state.uploadTokens.containsKey(c.p("token"))) {
                return Reply.code(10301);
            }
            if (file == null || file.length == 0) {
                return Reply.code(40314);
            }
            JsonObject reply = Reply.ok();
            reply.addProperty("fileID", state.storeFile(c.p("id"), file));
            return reply;
        });
        r.onPrefix("/res/", c -> State.get().files.get(c.tail("/res/")));
    }

    /** "Bearer TestID." + hex(AES/CBC/PKCS5 of {"serviceID":"TestID","timestamp":…}), as PostAPI.fileUpload builds it. */
    static boolean validAuthorization(String header) {
        String prefix = "Bearer " + SERVICE_ID + ".";
        if (!header.startsWith(prefix)) {
            return false;
        }
        try {
            String hex = header.substring(prefix.length());
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(UPLOAD_AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(UPLOAD_AES_KEY.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
            JsonObject token = JsonParser.parseString(new String(cipher.doFinal(bytes), StandardCharsets.UTF_8)).getAsJsonObject();
            return SERVICE_ID.equals(token.get("serviceID").getAsString());
        } catch (Exception e) {
            return false;
        }
    }

    static String local(int port) {
        return "http://127.0.0.1:" + port;
    }
}
