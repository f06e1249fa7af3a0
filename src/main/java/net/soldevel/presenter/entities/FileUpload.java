/*
 * Response returning the fileID string beside the error code and message inherited from
 * ExtraResponse.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class FileUpload extends ExtraResponse {

    @SerializedName("fileID")
    private String mFileId;

    public String getFileId() {
        return mFileId;
    }
}
