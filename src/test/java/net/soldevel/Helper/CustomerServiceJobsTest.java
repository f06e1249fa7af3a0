/*
 * Drives the customer-service chat end to end under Robolectric. The login screen's help icon
 * leads to the FAQ page, and a CustomerServiceActivity is then built with a picked question. The
 * agent side is read over HTTP on the customer-service port. The app's sent text and picture are
 * checked by polling /agent/messages. The agent's replies, posted through /agent/send, are checked
 * by polling CustomerServiceManager's shared message list. The chat singleton and the GlobalVars
 * sign-in fields are reset first because both live on across tests in one JVM, and the socket is
 * closed at the end.
 */
package net.soldevel.Helper;

import static net.soldevel.CoreJobsSupport.http;
import static net.soldevel.CoreJobsSupport.loginScreen;
import static net.soldevel.CoreJobsSupport.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.soldevel.Helper.CustomerServiceFactory.CustomerType;
import net.soldevel.Helper.CustomerServiceFactory.CustomerTypeImage;
import net.soldevel.Helper.CustomerServiceFactory.CustomerTypeMessage;
import net.soldevel.Helper.CustomerServiceFactory.MessageType;
import net.soldevel.LoginActivity;
import net.soldevel.R;
import net.soldevel.TestHost;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.presenter.activities.AskedQuestionActivity;
import net.soldevel.presenter.activities.ScreenJobsSupport;
import net.soldevel.presenter.activities.CustomerServiceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import standin.server.StandInServers;

/**
 * The customer-service chat through CustomerServiceManager: the app opens a chat from the login
 * screen, sends a text and a picture, and receives the agent's text and picture (the agent side
 * is the stand-in's /agent/... on the customer-service port).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceJobsTest {
    /**
     * Base URL of the agent endpoints; StandInServers.CUSTOMER_SERVICE supplies the port, so
     * StandInServers.start must run before any request built on it.
     */
    private static final String CS = "http://127.0.0.1:" + StandInServers.CUSTOMER_SERVICE;
    /** A 1×1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC");

    /**
     * Runs once per class, so the servers are up before any test opens the login screen or polls
     * an endpoint.
     */
    @BeforeClass
    public static void startServers() {
        StandInServers.start();
    }

    /**
     * Fetches /agent/rooms and returns the room whose connected flag is true, or null when none
     * is; its callers hand it to TestHost.waitFor, which keeps polling while it gets null.
     */
    private static JsonObject connectedRoom() throws Exception {
        JsonObject found = null;
        for (JsonElement room : JsonParser.parseString(http(CS + "/agent/rooms")).getAsJsonObject().getAsJsonArray("rooms")) {
            // Later matches overwrite earlier ones, so with several connected rooms the last one
            // listed wins.
            if (room.getAsJsonObject().get("connected").getAsBoolean()) {
                found = room.getAsJsonObject();
            }
        }
        return found;
    }

    /**
     * Polls one room's message list until it holds at least atLeast entries and returns them as
     * "action:body" strings in server order, e.g. a text becomes "message:Hello from the app".
     */
    private static List<String> agentView(String roomId, int atLeast) throws Exception {
        return TestHost.waitFor(() -> {
            List<String> bodies = new java.util.ArrayList<>();
            for (JsonElement m : JsonParser.parseString(http(CS + "/agent/messages?room_id=" + roomId))
                    .getAsJsonObject().getAsJsonArray("messages")) {
                bodies.add(m.getAsJsonObject().get("action").getAsString() + ":" + m.getAsJsonObject().get("body").getAsString());
            }
            // Returning null while the list is short lets waitFor try again, for at most 15
            // seconds.
            return bodies.size() >= atLeast ? bodies : null;
        }, 15_000);
    }

    /**
     * Waits until CustomerServiceManager's data holds a message of the given type, then returns
     * the first such entry cast to kind; a kind that does not match that entry's class throws
     * ClassCastException.
     */
    private static <T extends CustomerType> T received(MessageType type, Class<T> kind) throws Exception {
        return TestHost.waitFor(() -> {
            for (CustomerType m : CustomerServiceManager.getInstance().getData()) {
                if (m.getMessageType() == type) {
                    return kind.cast(m);
                }
            }
            return null;
        }, 15_000);
    }

    @Test
    public void chatCarriesTextAndPicturesBothWays() throws Exception {
        // A new process has no chat yet; an earlier test's chat in this JVM would be reused.
        Field chatSingleton = CustomerServiceManager.class.getDeclaredField("sCustomerServiceManager");
        chatSingleton.setAccessible(true);
        chatSingleton.set(null, null);
        // Nobody is signed in yet: an earlier test's session would sign the anonymous call.
        GlobalVars.memberUid = "";
        GlobalVars.access_token = "";
        // Clicking the customer-service icon on the login screen must start AskedQuestionActivity,
        // which nextStarted reads back.
        LoginActivity login = loginScreen();
        login.findViewById(R.id.login_customer_service_image_view).performClick();
        assertEquals(AskedQuestionActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The FAQ page's App.onMessage bridge opens the chat with the question picked there.
        Activity chat = Robolectric.buildActivity(CustomerServiceActivity.class,
                CustomerServiceActivity.newIntent(login, PostAPI.AnonymousMode.ENABLE, "How do I buy coins?")).setup().get();
        // Blocks until the app's socket appears as a connected room on the agent side; its room_id
        // scopes every later agent call.
        JsonObject room = TestHost.waitFor(CustomerServiceJobsTest::connectedRoom, 15_000);
        String roomId = room.get("room_id").getAsString();

        chat.<EditText>findViewById(R.id.custom_services_message_edit_text).setText("Hello from the app");
        chat.findViewById(R.id.customer_service_send_text_view).performClick();
        // The picker result below points at this temp file, so the PNG bytes must be written
        // before that result is delivered.
        File picture = File.createTempFile("chat", ".png");
        Files.write(picture.toPath(), PNG);
        // Tapping the image button starts an activity for a result; the shadow then hands back
        // RESULT_OK with the temp file's Uri, as if the user picked it.
        chat.findViewById(R.id.customer_service_image_text_view).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Three entries are expected in order: the FAQ question passed to newIntent, the typed
        // text, then the picture stored under a hex name ending in .png.
        List<String> sent = agentView(roomId, 3);
        assertEquals("message:How do I buy coins?", sent.get(0));
        assertEquals("message:Hello from the app", sent.get(1));
        assertTrue(sent.get(2), sent.get(2).matches("photo:[0-9a-f]+\\.png"));
        String fileName = sent.get(2).substring("photo:".length());
        // Downloads the stored picture from /agent/file and checks that every pixel is the one
        // colour passed, so the image content arrived and not just its name.
        assertTrue(ScreenJobsSupport.allOfColour(new java.net.URL(CS + "/agent/file?room_id=" + roomId + "&filename=" + fileName)
                .openStream().readAllBytes(), 0x2E7D32));

        // The agent replies with a text, then a photo whose PNG bytes go as standard Base64 in the
        // data field.
        http(CS + "/agent/send", "room_id", roomId, "text", "Hello from the agent");
        http(CS + "/agent/send", "room_id", roomId, "action", "photo", "type", "png",
                "data", Base64.getEncoder().encodeToString(PNG));

        // The agent's text arrives as OTHER_TEXT, and its picture as OTHER_IMAGE, whose Base64
        // must decode back to the exact bytes sent.
        assertEquals("Hello from the agent", received(MessageType.OTHER_TEXT, CustomerTypeMessage.class).getBody());
        assertArrayEquals(PNG, android.util.Base64.decode(
                received(MessageType.OTHER_IMAGE, CustomerTypeImage.class).getBase64Image(), android.util.Base64.DEFAULT));
        // Also waits for the app's own picture to come back as SELF_IMAGE before the list is
        // counted.
        received(MessageType.SELF_IMAGE, CustomerTypeImage.class);
        // The app shows its own texts as the server echoes them: the FAQ question, then the typed one.
        List<CustomerType> shown = CustomerServiceManager.getInstance().getData();
        // Five entries: the question, the typed text, the own picture, the agent text and the
        // agent picture; index 1 is the typed text because the FAQ question comes first.
        assertEquals(5, shown.size());
        assertEquals("Hello from the app", ((CustomerTypeMessage) shown.get(1)).getBody());
        assertEquals(MessageType.SELF_TEXT, shown.get(1).getMessageType());
        // The chat's RecyclerView adapter must show the same five items.
        assertEquals(5, chat.<RecyclerView>findViewById(R.id.customer_service_recycler_view).getAdapter().getItemCount());

        // Closes the socket, then waits until isInitCompleted turns false so no live chat carries
        // into a later test in this JVM.
        CustomerServiceManager.getInstance().userOperationCloseWebSocket();
        TestHost.waitFor(() -> CustomerServiceManager.getInstance().isInitCompleted() ? null : true, 15_000);
    }
}
