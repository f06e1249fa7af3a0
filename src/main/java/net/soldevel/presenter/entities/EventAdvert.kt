/*
 * Advert record mapped from "resourceUploadID", "URL" and "sequenceOrder"; the order is held as a
 * string, so comparing it compares text.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class EventAdvert(@SerializedName("resourceUploadID")
                       val mResourceUploadID: String,
                       @SerializedName("URL")
                       val mUrl: String,
                       @SerializedName("sequenceOrder")
                       val mSequenceOrder: String)
