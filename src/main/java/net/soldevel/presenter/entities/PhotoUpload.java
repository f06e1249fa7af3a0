/*
 * Maps an upload response whose 'datas' object carries a 'filename'. getFileName reads through it,
 * so 'datas' must be present.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class PhotoUpload extends ExtraResponse {

    @SerializedName("datas")
    private Datas mDatas;

    public String getFileName() {
        return mDatas.getFileName();
    }

    private class Datas {

        @SerializedName("filename")
        private String mFileName;

        public String getFileName() {
            return mFileName;
        }

    }

}
