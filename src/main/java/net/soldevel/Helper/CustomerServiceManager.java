/*
 * Runs one chat session over an OkHttp WebSocket and keeps its message list and sender avatars.
 * connectWebSocket stores the session's CustomerService and callback, then opens a socket whose
 * URL carries the euid and a SHA-256 hex digest of euid plus secret. Each incoming text frame is
 * either a ping, answered with a pong, or hex IV plus AES-CFB ciphertext keyed by the secret. That
 * ciphertext is decrypted, typed by CustomerServiceFactory, and then dropped, routed to a UI hook,
 * or appended to the list. Outgoing messages are built as CustomerTypeMessage JSON, encrypted with
 * a fresh IV and wrapped in a SendMessage envelope. Any close or failure resets all session state,
 * and a countdown can close the socket when it completes.
 */
package net.soldevel.Helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.ArrayMap;

import androidx.fragment.app.Fragment;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.soldevel.BaseActivity;
import net.soldevel.Helper.CustomerServiceFactory.ActionType;
import net.soldevel.Helper.CustomerServiceFactory.CustomerType;
import net.soldevel.Helper.CustomerServiceFactory.CustomerTypeAvatar;
import net.soldevel.Helper.CustomerServiceFactory.CustomerTypeImage;
import net.soldevel.Helper.CustomerServiceFactory.CustomerTypeMessage;
import net.soldevel.Helper.CustomerServiceFactory.MessageType;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.AesUtil;
import net.soldevel.Utils.ConvertUtil;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.GsonUtil;
import net.soldevel.Utils.Logger;
import net.soldevel.Utils.PostAPI;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.Utils.manager.CountdownTimeManager;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.Callback.BaseCallback;
import net.soldevel.presenter.activities.AskedQuestionActivity;
import net.soldevel.presenter.activities.CustomerServiceActivity;
import net.soldevel.presenter.entities.CustomerService;
import net.soldevel.presenter.entities.MilliSecondFormatter;
import net.soldevel.presenter.entities.PhotoPreview;
import net.soldevel.presenter.entities.PhotoUpload;
import net.soldevel.presenter.entities.VideoUpload;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class CustomerServiceManager {

    /**
     * Ping and pong are plain text and are compared before any decryption is attempted.
     */
    private static final String SERVER_PING = "server-ping";
    private static final String SERVER_PONG = "server-pong";
    private static final String CUSTOMER_SERVICE_URL = "/eu/connect";
    private static final String SENDER_CS = "cs";
    /**
     * IV length in bytes; as hex it takes the first 32 characters of each incoming frame.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Close code that onDisconnection resets on without raising the UI disconnection callback.
     */
    private static final int USER_OPERATION_DISCONNECTION = 3131;
    /**
     * Close code that raises the UI disconnection callback. onFailure also reports itself with
     * this code.
     */
    private static final int SYSTEM_DISCONNECTION = 3132;

    private CountdownTimeManager mCountdownTimeManager;
    private static CustomerServiceManager sCustomerServiceManager;
    private OkHttpClient mClient;
    private WebSocket mWebSocket;
    private Callback mCallback;
    private PostAPI.AnonymousMode mAnonymousMode;
    private CustomerService mCustomerService;
    /**
     * Live list handed to the UI through getData. Both mutating paths lock on this manager.
     * onDisconnection replaces it with a new list, so a reference obtained earlier keeps the old
     * contents.
     */
    private List<CustomerType> mData;
    /**
     * Decoded avatars keyed by sender id. The same map instance is attached to every parsed
     * message, and it is replaced on disconnect.
     */
    private Map<String ,Bitmap> mAvatars;

    public CustomerServiceManager() {
        mCountdownTimeManager = new CountdownTimeManager();
        mData = new ArrayList<>();
        mAvatars = new ArrayMap<>();
    }

    /**
     * Creates the instance on first call and returns that same instance afterwards.
     */
    public static CustomerServiceManager getInstance(){
        CustomerServiceManager customerServiceManager = sCustomerServiceManager;
        if (sCustomerServiceManager == null){
            customerServiceManager = new CustomerServiceManager();
            sCustomerServiceManager = customerServiceManager;
        }
        return customerServiceManager;
    }

    /**
     * Goes straight to the chat screen, with an empty third argument, when a socket exists;
     * otherwise it opens the question screen.
     */
    public void startActivity(Activity activity, PostAPI.AnonymousMode anonymousMode){
        Intent intent;
        if (isInitCompleted())
            intent = CustomerServiceActivity.newIntent(activity, anonymousMode, "");
        else
            intent = AskedQuestionActivity.newIntent(activity, anonymousMode);
        activity.startActivity(intent);
    }

    /**
     * Mode, service and callback are overwritten on every call, and before getUrl runs, because
     * the URL needs mCustomerService. A socket is opened only if none exists, so a repeat call
     * while connected keeps the current socket but switches the callback and the secret that
     * decrypt uses.
     */
    public void connectWebSocket(PostAPI.AnonymousMode anonymousMode, CustomerService customerService, Callback callback){
        mAnonymousMode = anonymousMode;
        mCustomerService = customerService;
        mCallback = callback;
        if (mClient == null)
            mClient = new OkHttpClient();
        if (mWebSocket == null){
            Request request = new Request.Builder()
                    .url(getUrl())
                    .build();
            mWebSocket = mClient.newWebSocket(request, createWebSocketListener());
        }
    }

    /**
     * True from the first connectWebSocket until a disconnect clears the fields. It does not
     * indicate that onOpen has fired.
     */
    public boolean isInitCompleted(){
        return !(mClient == null || mWebSocket == null);
    }

    public List<CustomerType> getData(){
        return mData;
    }

    /**
     * Falls back to a callback whose hooks do nothing, so socket events arriving with no callback
     * set, for example after onDisconnection cleared it, are dropped. The cast picks the Activity
     * constructor overload for the null argument.
     */
    private Callback getCallback(){
        return mCallback == null ?
                new Callback(((Activity) null)) {
                    @Override
                    public void onDisconnectionToUi() {
                    }

                    @Override
                    public void onUpdateToUi() {

                    }

                    @Override
                    public void onShowImportantInformationToUi(String title, String message) {

                    }

                    @Override
                    public void onOpenToUi() {

                    }

                    @Override
                    public void typing() {

                    }

                    @Override
                    public void typing_remove() {

                    }

                    @Override
                    public void onFinishRoomToUi() {

                    }

                } :
                mCallback;
    }

    public CustomerServiceManager setCallback(Callback callback){
        mCallback = callback;
        return this;
    }

    /**
     * These methods run on OkHttp's threads. UI work goes through the callback's do* methods.
     */
    private WebSocketListener createWebSocketListener(){
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                getCallback().doOnOpenToUi();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // Anything other than a ping is treated as an encrypted payload.
                if (SERVER_PING.equals(text)){
                    mWebSocket.send(SERVER_PONG);
                } else
                    parseMessage(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                // Answer the peer's close so onClosed follows.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // State is reset for every close code. Only SYSTEM_DISCONNECTION additionally
                // notifies the UI.
                onDisconnection(code);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // A failure is reported as a system disconnection, so the UI is told the session
                // ended, and the error is logged afterwards.
                onDisconnection(SYSTEM_DISCONNECTION);
                Logger.exception(t);
            }

        };
    }

    /**
     * The UI is notified before mCallback is cleared so the real callback, not the no-op fallback,
     * receives it. After the reset isInitCompleted is false, so the next connectWebSocket builds a
     * new client and socket, and the countdown is stopped.
     */
    private void onDisconnection(int code){
        if (code == SYSTEM_DISCONNECTION)
            getCallback().doOnDisconnectionToUi();
        mClient = null;
        mWebSocket = null;
        mCallback = null;
        mCustomerService = null;
        mData = new ArrayList<>();
        mAvatars = new ArrayMap<>();
        mCountdownTimeManager.stop();
    }

    /**
     * Closes with the user code; per onDisconnection, only SYSTEM_DISCONNECTION raises the UI
     * disconnection callback.
     */
    public void userOperationCloseWebSocket(){
        if (mWebSocket != null)
            mWebSocket.close(USER_OPERATION_DISCONNECTION, "");
    }

    /**
     * Closes with the system code that onDisconnection pairs with the UI disconnection callback.
     * It is also called when the countdown completes.
     */
    public void closeWebSocket(){
        if (mWebSocket != null)
            mWebSocket.close(SYSTEM_DISCONNECTION, "");
    }

    /**
     * Decrypts and types the frame, registers any avatar, then handles it in two passes. The
     * action switch consumes control events or rewrites join, leave and welcome notices into text
     * messages. The message-type switch decides whether and how the result is added to mData.
     */
    private void parseMessage(String string){
        CustomerType customerType = CustomerServiceFactory.newInstance(decrypt(string));
        // Attached before any conversion so that messages copied by convertToCustomerTypeMessage,
        // which copies getAvatar, share the same map.
        customerType.setAvatar(mAvatars);
        if (customerType instanceof CustomerTypeAvatar){
            CustomerTypeAvatar customerTypeAvatar = (CustomerTypeAvatar) customerType;
            // Stored before the message is listed, so its sender's bitmap is already found when
            // the UI draws it.
            mAvatars.put(customerTypeAvatar.getSenderId(), ConvertUtil.toBitmap(customerTypeAvatar.getBase64Avatar()));
        }

        switch (customerType.getActionType()){
            case UN_SEND:
                // Removes the listed message whose dialog id equals the body's dialog_id, then
                // refreshes the UI without listing the notice itself.
                removeData(customerType.getDialogId());
                getCallback().doOnUpdateToUi();
                return;
            case NEW:
                CustomerTypeAvatar customerTypeAvatar = (CustomerTypeAvatar) customerType;
                // The welcome text becomes the body. Because the action stays "newcs",
                // getMessageType returns OTHER_TEXT and the copy is listed below.
                customerType = customerTypeAvatar.convertToCustomerTypeMessage(customerTypeAvatar.getCsWelcome());
                // The dialog is requested only when isEnabled is true; the welcome message is
                // listed either way.
                if (customerTypeAvatar.isEnableToShowImportantInformationDialog()){
                    getCallback().doOnShowImportantInformationToUi(
                            customerTypeAvatar.getImportantInformationTitle(),
                            customerTypeAvatar.getImportantInformationMessage()
                    );
                }
                break;
            case PARTICIPATE:
                // The copy keeps action "participate", which getMessageType maps to SYSTEM, so the
                // localized join notice is listed.
                customerTypeAvatar = (CustomerTypeAvatar) customerType;
                CustomerTypeMessage convertToCustomerTypeMessage = customerTypeAvatar.convertToCustomerTypeMessage(
                        ResourceUtil.getString(R.string.enter_chat_room, customerTypeAvatar.getSenderName())
                );
                customerType = convertToCustomerTypeMessage;
                break;
            case LEAVE:
                // Leave messages are deserialized as CustomerTypeMessage, so this cast matches the
                // factory mapping. The localized notice replaces whatever body arrived.
                CustomerTypeMessage customerTypeMessage = (CustomerTypeMessage) customerType;
                customerTypeMessage.setBody(
                        ResourceUtil.getString(R.string.left_chat_room, customerTypeMessage.getSenderName()));
                customerType = customerTypeMessage;
                break;
            case TYPING:
                // Typing and finish events count only when the sender is "cs"; others return
                // without effect, and none of these are listed.
                if (customerType.getSender().equals(SENDER_CS))
                    getCallback().doOnTypingToUi();
                return;
            case TYPING_REMOVE:
                if (customerType.getSender().equals(SENDER_CS))
                    getCallback().doOnTypingRemoveToUi();
                return;
            case FINISH_ROOM:
                if (customerType.getSender().equals(SENDER_CS))
                    getCallback().doOnFinishRoomToUi();
                return;
            default:
                break;
        }
        // Text, system and self-video entries are appended at once. Image entries are appended
        // only after their preview download succeeds. NULL and any other type are dropped. For
        // example, action "message" with sender "cust" and type "text" gives SELF_TEXT and is
        // appended immediately.
        switch (customerType.getMessageType()){
            case OTHER_TEXT:
            case SYSTEM:
            case SELF_TEXT:
            case SELF_VIDEO:
                synchronized (this) {
                    mData.add(customerType);
                }
                getCallback().doOnUpdateToUi();
                break;
            case SELF_IMAGE:
            case OTHER_IMAGE:
                CustomerTypeImage customerTypeImage = (CustomerTypeImage) customerType;
                // The preview call is asynchronous, so an image can be appended after text
                // messages that arrived later.
                PostAPI.getInstance().photoPreview(
                        customerTypeImage
                        ,new ApiCallback(null, APItype.photoPreview, PostAPI.HttpMethod.GET) {
                            @Override
                            public void onValidResponse(Object response) {
                                PhotoPreview photoPreview = (PhotoPreview) response;
                                customerTypeImage.setBase64Image(photoPreview.getBase64Image());
                                synchronized (CustomerServiceManager.this) {
                                    mData.add(customerTypeImage);
                                }
                                getCallback().doOnUpdateToUi();
                            }

                            @Override
                            public boolean isToUiThread() {
                                // Keeps this callback off the UI thread. The list is changed under
                                // the manager's lock, and the UI refresh is routed through
                                // doOnUpdateToUi.
                                return false;
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Only the first matching entry is removed. The loop breaks right after removing it, so the
     * iterator is never advanced past the modification.
     */
    private void removeData(String dialogId){
        synchronized (this) {
            for (CustomerType customerType : mData){
                if (dialogId.equals(customerType.getDialogId())){
                    mData.remove(customerType);
                    break;
                }
            }
        }
    }

    /**
     * Builds the pure domain URL, then "/eu/connect/", then the euid, then "/", then the hex
     * SHA-256 of euid concatenated with secret. It requires mCustomerService to be set.
     */
    private String getUrl(){
        return PostAPI.DomainUrl.CUSTOMER_SERVICE.getPureUrl()
                + CUSTOMER_SERVICE_URL
                        + "/"
                        + mCustomerService.getEuid()
                        + "/"
                        + BaseActivity.sha256Hex(mCustomerService.getEuid() + mCustomerService.getSecret());
    }

    /**
     * setBody comes first because later setters return the base type, hence the cast. Sender and
     * type come from the MessageType's pair, and senderId is the session euid. The name is the
     * localized anonymous string when anonymous mode is ENABLE, otherwise the member nickname.
     */
    private CustomerTypeMessage createCustomerTypeMessage(String body, ActionType actionType, MessageType messageType){
        return (CustomerTypeMessage) new CustomerTypeMessage()
                .setBody(body)
                .setAction(actionType.getAction())
                .setRoomId(mCustomerService.getRoomId())
                .setSender(messageType.getIdentity())
                .setSenderId(mCustomerService.getEuid())
                .setSenderName(mAnonymousMode == PostAPI.AnonymousMode.ENABLE ? ResourceUtil.getString(R.string.anonymous) : GlobalVars.getMemberNick())
                .setType(messageType.getType());
    }

    /**
     * Needs an open session, because mWebSocket and mCustomerService are used directly. Nothing is
     * added to mData here; listed entries come only from incoming frames.
     */
    private void sendMessage(String body, ActionType actionType, MessageType messageType){
        SendMessage sendMessage = new SendMessage(createCustomerTypeMessage(body, actionType, messageType));
        mWebSocket.send(GsonUtil.toJson(sendMessage));
        Logger.api(GsonUtil.toJson(sendMessage));
    }

    public void sendTyping(){
        // Typing signals carry an empty body with the SYSTEM sender and type pair.
        sendMessage("", ActionType.TYPING, MessageType.SYSTEM);
    }

    public void sendTypingRemove(){
        sendMessage("", ActionType.TYPING_REMOVE, MessageType.SYSTEM);
    }

    public void sendText(String text){
        sendMessage(text, ActionType.MESSAGE, MessageType.SELF_TEXT);
    }

    /**
     * The image is first uploaded over HTTP. Only after a successful upload is its returned file
     * name sent as a photo message, from the HTTP callback thread.
     */
    public void sendImage(String fileBase64, String mimeTypeId){
        PostAPI.getInstance().photoUpload(mCustomerService, fileBase64, mimeTypeId, new ApiCallback(((Activity) null), APItype.photoUpload) {
            @Override
            public void onValidResponse(Object response) {
                PhotoUpload photoUpload = (PhotoUpload) response;
                sendMessage(photoUpload.getFileName(), ActionType.PHOTO, MessageType.SELF_IMAGE);
            }

            @Override
            public boolean isToUiThread() {
                return false;
            }

        });
    }

    /**
     * Same two-step flow as sendImage: upload the bytes, then send the returned file name as a
     * video message.
     */
    public void sendVideo(byte[] byteArray, String fileType, String mimeType){
        PostAPI.getInstance().videoUpload(byteArray, mCustomerService, fileType, mimeType, new ApiCallback(((Activity)null), APItype.videoUpload) {
            @Override
            public void onValidResponse(Object response) {
                VideoUpload videoUpload = (VideoUpload) response;
                sendMessage(videoUpload.getFileName(), ActionType.VIDEO, MessageType.SELF_VIDEO);
            }

            @Override
            public boolean isToUiThread() {
                return false;
            }

        });
    }

    public void sendContinue(String text){
        // MessageType.NULL makes sender and type empty strings in the outgoing JSON.
        sendMessage(text, ActionType.CONTINUE, MessageType.NULL);
    }

    /**
     * The first 32 hex characters become the 16-byte IV and the remaining hex is the ciphertext.
     * The key is the secret's bytes in the platform default charset, and the output is decoded as
     * UTF-8. For example, a frame of 32 + 2n hex characters yields n ciphertext bytes.
     */
    private String decrypt(String message){
        byte[] iv = ConvertUtil.toByte(message.substring(0, IV_LENGTH * 2));
        byte[] secret = mCustomerService.getSecret().getBytes();
        byte[] encodedMessage = ConvertUtil.toByte(message.substring(IV_LENGTH * 2));
        return new String(AesUtil.decryptAES(iv, secret, encodedMessage, AesUtil.AesTransformation.CFB), StandardCharsets.UTF_8);
    }

    /**
     * A fresh random IV is generated for each message and prefixed as hex, matching the layout
     * decrypt expects on incoming frames.
     */
    private String encrypt(String message){
        SecureRandom random = new SecureRandom();
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] byteMsg = message.getBytes();
        byte[] encryptByteArray = AesUtil.encryptAES(iv, mCustomerService.getSecret().getBytes(), byteMsg, AesUtil.AesTransformation.CFB);
        return ConvertUtil.toHexString(iv) + ConvertUtil.toHexString(encryptByteArray);
    }

    /**
     * When the countdown completes, the wrapper installed by setCountdownTimeCallback closes the
     * socket with the system code.
     */
    public void countdownCloseWebSocket() {
        mCountdownTimeManager.start();
    }

    /**
     * The replacement manager is created without a callback or service, so
     * setCountdownTimeCallback must be called again before the next countdownCloseWebSocket.
     */
    public void cancelCountdownClose() {
        mCountdownTimeManager.stop();
        mCountdownTimeManager = new CountdownTimeManager();
    }

    /**
     * Captures mCustomerService as it is at call time and wraps the caller's callback, forwarding
     * every hook. On completion it also closes the socket.
     */
    public void setCountdownTimeCallback(CountdownTimeManager.CountdownTimeCallback countdownTimeCallback) {
        mCountdownTimeManager.setCustomerService(mCustomerService)
                .setCountdownTimeCallback(new CountdownTimeManager.CountdownTimeCallback(countdownTimeCallback.getActivity(), countdownTimeCallback.getFragment()) {
                    @Override
                    public void onUpdateToUi(MilliSecondFormatter milliSecondFormatter) {
                        countdownTimeCallback.onUpdateToUi(milliSecondFormatter);
                    }

                    @Override
                    public void onStopToUi() {
                        countdownTimeCallback.onStopToUi();
                    }

                    @Override
                    public void onCompletionToUi(CustomerService customerService) {
                        countdownTimeCallback.onCompletionToUi(customerService);
                        closeWebSocket();
                    }

                }
                );
    }

    /**
     * UI hooks for socket events. The manager calls only the final do* methods, and each of them
     * routes its hook through the inherited toUi.
     */
    public abstract static class Callback extends BaseCallback {

        public Callback(Activity activity){ super(activity); }

        public Callback(Fragment fragment){ super(fragment); }

        public abstract void onDisconnectionToUi();

        public abstract void onOpenToUi();

        public abstract void typing();

        public abstract void typing_remove();

        public abstract void onUpdateToUi();

        public abstract void onFinishRoomToUi();

        public abstract void onShowImportantInformationToUi(String title, String message);

        public final void doOnTypingToUi(){
            toUi(this::typing);
        }

        public final void doOnTypingRemoveToUi(){
            toUi(this::typing_remove);
        }

        public final void doOnOpenToUi(){
            toUi(this::onOpenToUi);
        }

        public final void doOnUpdateToUi(){
            toUi(this::onUpdateToUi);
        }

        public final void doOnDisconnectionToUi() { toUi(this::onDisconnectionToUi);}

        public final void doOnFinishRoomToUi(){
            toUi(this::onFinishRoomToUi);
        }

        public final void doOnShowImportantInformationToUi(String title, String message){
            toUi(() -> onShowImportantInformationToUi(title, message));
        }

    }

    /**
     * Outgoing envelope: "message" is the encrypted JSON of the message, and "length" is the
     * plaintext JSON's byte count as a decimal string. For example, a 120-byte JSON body gives
     * "120". It is an inner class because encrypt needs this manager's mCustomerService.
     */
    public class SendMessage {
        @SerializedName("message")
        private String mMessage;
        @SerializedName("length")
        private String mLength;

        public SendMessage(CustomerTypeMessage customerTypeMessage){
            String body = GsonUtil.toJson(customerTypeMessage);
            mMessage = encrypt(body);
            mLength = body.getBytes().length + "";
        }
    }

}
