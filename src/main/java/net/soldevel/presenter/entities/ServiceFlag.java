/*
 * Reports maintenance from a list of status messages. The service counts as under maintenance when
 * any message matches Message.isMaintenanceService. Each getter walks mMessage from the front, so
 * the list must be present. With no matching message, the times are empty strings.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceFlag extends ExtraResponse {

    @SerializedName("message")
    private List<Message> mMessage;

    public boolean isMaintenanceService() {
        for (Message message : mMessage)
            if (message.isMaintenanceService())
                return true;
        return false;
    }

    /**
     * Uses the same first-match rule as isMaintenanceService, so the start and end times always
     * come from the same message.
     */
    public String getStartTime() {
        for (Message message : mMessage)
            if (message.isMaintenanceService())
                return message.getStartTime();
        return "";
    }

    public String getEndTime() {
        for (Message message : mMessage)
            if (message.isMaintenanceService())
                return message.getEndTime();
        return "";
    }

    private class Message {

        @SerializedName("flag")
        private int mFlag;

        @SerializedName("starttime")
        private String mStartTime;

        @SerializedName("endtime")
        private String mEndTime;

        public int getFlag() {
            return mFlag;
        }

        public String getStartTime() {
            return mStartTime;
        }

        public String getEndTime() {
            return mEndTime;
        }

        // A flag of 0 marks the service as under maintenance
        public boolean isMaintenanceService() {
            return getFlag() == 0;
        }

    }

}
