/*
 * Maps a response whose 'datas' object holds a 'data_url' string. getBase64Image reaches through
 * the private Datas class to return that string, so 'datas' must be present.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class PhotoPreview extends ExtraResponse {

    @SerializedName("datas")
    private Datas mDatas;

    private Datas getDatas() {
        return mDatas;
    }

    public String getBase64Image() {
        return getDatas().getDataUrl();
    }

    private class Datas {

        @SerializedName("data_url")
        private String mDataUrl;

        public String getDataUrl() {
            return mDataUrl;
        }
    }
}
