/*
 * Turns one decrypted chat JSON message into a typed object and classifies it in two ways.
 * newInstance first reads the message as the base CustomerType only to get its "action". It then
 * parses the same JSON again into the subclass that ActionType pairs with that action. Callers use
 * getActionType to decide how to handle the message and getMessageType, built from action, sender
 * and type, to decide how it is listed. Objects built by hand are assembled through chained
 * setters that return the object itself.
 */
package net.soldevel.Helper;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.soldevel.Utils.GsonUtil;
import net.soldevel.Utils.Logger;

public class CustomerServiceFactory {

    /**
     * Each constant pairs a sender value with a content type value, both as they appear in the
     * JSON. NULL holds two empty strings and is the result whenever no other case applies.
     */
    public enum MessageType {
        NULL("", ""),
        SYSTEM("sys", "text"),
        OTHER_TEXT("cs", "text"),
        SELF_TEXT("cust", "text"),
        OTHER_IMAGE("cs", "photo"),
        SELF_IMAGE("cust", "photo"),
        SELF_VIDEO("cust", "video");

        private String mIdentity;
        private String mType;

        MessageType(String identity, String type){
            mIdentity = identity;
            mType = type;
        }

        /**
         * Action wins over the pair: "newcs" always gives OTHER_TEXT, and "participate" or "leave"
         * always gives SYSTEM, whatever sender and type say. Otherwise the first constant whose
         * identity and type both equal the arguments is returned. For example, sender "cs" with
         * type "photo" gives OTHER_IMAGE, while "cs" with "video" matches nothing and gives NULL.
         */
        public static MessageType getInstance(String action, String identity, String type){
            if (ActionType.NEW.getAction().equals(action))
                return OTHER_TEXT;
            if (ActionType.PARTICIPATE.getAction().equals(action) || ActionType.LEAVE.getAction().equals(action))
                return SYSTEM;
            // A null identity or type never matches here because String.equals(null) is false, so
            // it falls through to NULL.
            for (MessageType messageType : values()){
                if (messageType.getIdentity().equals(identity) && messageType.getType().equals(type))
                    return messageType;
            }
            return NULL;
        }

        public String getType(){
            return mType;
        }

        public String getIdentity(){
            return mIdentity;
        }

    }

    /**
     * Maps each wire action string to the class that newInstance deserializes the full message
     * into. An unknown or empty action resolves to NULL and so to the plain CustomerType.
     */
    public enum ActionType {
        NULL("", CustomerType.class),
        UN_SEND("unsend", CustomerTypeUnSend.class),
        NEW("newcs", CustomerTypeAvatar.class),
        PARTICIPATE("participate", CustomerTypeAvatar.class),
        LEAVE("leave", CustomerTypeMessage.class),
        MESSAGE("message", CustomerTypeMessage.class),
        HTML_MSG("html_msg", CustomerTypeMessage.class),
        PHOTO("photo", CustomerTypeImage.class),
        VIDEO("video", CustomerTypeMessage.class),
        TYPING("typing", CustomerType.class),
        TYPING_REMOVE("typing_remove", CustomerType.class),
        CONTINUE("continue", CustomerType.class),
        FINISH_ROOM("finish_room", CustomerType.class);

        private String mAction;
        private Class mClassName;

        ActionType(String action, Class className){
            mAction = action;
            mClassName = className;
        }

        public String getAction(){
            return mAction;
        }

        public Class<? extends CustomerType> getClassName(){
            return mClassName;
        }

    }

    /**
     * Header fields shared by every message, read from the JSON keys in the annotations. Each
     * setter returns this as the base type so calls can be chained.
     */
    public static class CustomerType {
        @SerializedName("action")
        private String mAction;
        @SerializedName("room_id")
        private String mRoomId;
        @SerializedName("sender")
        private String mSender;
        @SerializedName("sender_id")
        private String mSenderId;
        @SerializedName("sender_name")
        private String mSenderName;
        @SerializedName("type")
        private String mType;
        @SerializedName("_id")
        private String mDialogId;

        /**
         * Set from the device clock when the object is constructed, that is, when a message is
         * parsed or built here.
         */
        private Date mCreateDate = Calendar.getInstance().getTime();

        /**
         * Sender-id-to-bitmap map supplied by the caller. The manager passes the same map instance
         * to every message, so avatars registered later are still visible through older messages.
         */
        private Map<String, Bitmap> mAvatar;

        protected String getAction(){
            return mAction;
        }

        public String getRoomId() { return mRoomId; }

        public String getSender() { return mSender; }

        public String getSenderId() { return mSenderId; }

        public String getSenderName() { return mSenderName; }

        public String getType() { return mType; }

        public Date getCreateDate() { return mCreateDate; }

        public CustomerType setAction(String action){
            mAction = action;
            return this;
        }

        public CustomerType setRoomId(String roomId){
            mRoomId = roomId;
            return this;
        }

        public CustomerType setSender(String sender){
            mSender = sender;
            return this;
        }

        public CustomerType setSenderId(String senderId){
            mSenderId = senderId;
            return this;
        }

        public CustomerType setSenderName(String senderName){
            mSenderName = senderName;
            return this;
        }

        public CustomerType setType(String type){
            mType = type;
            return this;
        }

        public MessageType getMessageType(){
            return MessageType.getInstance(getAction(), getSender(), getType());
        }

        /**
         * Linear lookup by action string, returning NULL when nothing matches, including when the
         * action is null. For example, "typing_remove" returns TYPING_REMOVE and not TYPING,
         * because the comparison is exact equality.
         */
        public ActionType getActionType(){
            for (ActionType actionType : ActionType.values()){
                if (actionType.getAction().equals(getAction()))
                    return actionType;
            }
            return ActionType.NULL;
        }

        /**
         * Looks up this message's sender id in the attached map. It requires setAvatar to have
         * been called and returns null for a sender with no stored bitmap.
         */
        public Bitmap getAvatarBitmap(){
            return mAvatar.get(getSenderId());
        }

        protected Map<String, Bitmap> getAvatar() { return mAvatar; }

        public CustomerType setAvatar(Map<String, Bitmap> avatar){
            mAvatar = avatar;
            return this;
        }

        public String getDialogId() { return  mDialogId; }

        public String getData() { return null; }

    }

    public static class CustomerTypeMessage extends CustomerType {
        @SerializedName("body")
        private String mBody;

        public CustomerTypeMessage setBody(String body){
            mBody = body;
            return this;
        }

        public String getBody(){
            return mBody;
        }

    }

    public static class CustomerTypeImage extends CustomerTypeMessage {
        private String mBase64Image; // base64 image data loaded from the photo preview

        public String getBase64Image(){
            return mBase64Image;
        }

        public CustomerTypeImage setBase64Image(String base64Image){
            mBase64Image = base64Image;
            return this;
        }
        
    }

    /**
     * The "body" here is a nested object: icon, then system_message, which holds csWelcome and
     * csImportantInformation with isEnabled, title and message. Each getter walks that chain and
     * assumes every level was present in the JSON.
     */
    public static class CustomerTypeAvatar extends CustomerType {
        @SerializedName("body")
        private Body mBody;

        public String getBase64Avatar(){
            return mBody.getIcon();
        }

        public String getCsWelcome(){
            return mBody.getCsWelcome();
        }

        public Boolean isEnableToShowImportantInformationDialog(){
            return mBody.getIsEnable();
        }

        public String getImportantInformationTitle(){
            return mBody.getTitle();
        }

        public String getImportantInformationMessage(){
            return mBody.getMessage();
        }

        /**
         * setBody is called first because it is the only setter that returns CustomerTypeMessage;
         * the later ones return the base type, which is why the result is cast back. The copy gets
         * a new create date and no dialog id, since neither has a setter here. The avatar map is
         * shared, not duplicated.
         */
        public CustomerTypeMessage convertToCustomerTypeMessage(String body){
            return (CustomerTypeMessage) new CustomerTypeMessage()
                    .setBody(body)
                    .setAction(getAction())
                    .setRoomId(getRoomId())
                    .setSender(getSender())
                    .setSenderId(getSenderId())
                    .setSenderName(getSenderName())
                    .setType(getType())
                    .setAvatar(getAvatar());
        }

        private class Body {
            @SerializedName("icon")
            private String mIcon;
            @SerializedName("system_message")
            private SystemMessage mSystemMessage;

            public String getIcon(){
                return mIcon;
            }

            public String getCsWelcome(){
                return mSystemMessage.getCsWelcome();
            }

            public Boolean getIsEnable(){
                return mSystemMessage.getIsEnable();
            }

            public String getTitle(){
                return mSystemMessage.getTitle();
            }

            public String getMessage(){
                return mSystemMessage.getMessage();
            }

        }

        private class SystemMessage {
            @SerializedName("csWelcome")
            private String mCsWelcome;
            @SerializedName("csImportantInformation")
            private ImportantInformation mImportantInformation;


            public String getCsWelcome(){
                return mCsWelcome;
            }

            public Boolean getIsEnable(){
                return mImportantInformation.mIsEnable;
            }

            public String getTitle(){
                return mImportantInformation.mTitle;
            }

            public String getMessage(){
                return mImportantInformation.mMessage;
            }

        }

        public class ImportantInformation {
            @SerializedName("isEnabled")
            private Boolean mIsEnable;
            @SerializedName("title")
            private String mTitle;
            @SerializedName("message")
            private String mMessage;
        }
        
    }

    /**
     * Deserialized for "unsend" actions. getDialogId reads body.dialog_id instead of the top-level
     * _id, so the manager gets the id of the message to remove, not of this notice.
     */
    public static class CustomerTypeUnSend extends CustomerType {
        @SerializedName("body")
        private Body mBody;

        @Override
        public String getDialogId(){
            return mBody.getDialogId();
        }

        private class Body {
            @SerializedName("dialog_id")
            private String mDialogId;

            public String getDialogId(){
                return mDialogId;
            }

        }

    }

    /**
     * Parses twice: once into CustomerType to read the action, then into the mapped class. For
     * example, {"action":"photo",...} produces a CustomerTypeImage, and an unrecognised action
     * produces a plain CustomerType. The raw JSON is logged before parsing.
     */
    public static CustomerType newInstance(String jsonMessage){
        Logger.api(jsonMessage);
        CustomerType customerType = GsonUtil.fromJson(CustomerType.class, jsonMessage);
        Class actionClass = customerType.getActionType().getClassName();
        return (CustomerType) GsonUtil.fromJson(actionClass, jsonMessage);
    }

}
