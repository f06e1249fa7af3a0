/*
 * Keeps a local log of API calls and uploads it to a log server. Each entry is a tab-separated
 * line, and lines are appended to a cache-folder file named after the current five-minute slot.
 * Uploads take the slot files in ascending order, one at a time; each file is deleted once the
 * server accepts it. A shared isUploading flag stops overlapping upload chains, and logging a
 * failure starts an upload that also includes the current slot.
 */
package net.soldevel.Utils.manager

import android.text.TextUtils

import java.io.File
import java.util.Date

import kotlin.jvm.JvmStatic

import net.soldevel.MainApplication
import net.soldevel.Type.APItype
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.FileUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.NetworkUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.SharedPreferencesManager
import net.soldevel.presenter.Callback.ApiCallback

import okhttp3.Response

object LogServerManager {

    private val FOLDER_PATH:String by lazy{
        MainApplication.getAppContext().cacheDir.path + "log/"
    }

    private var isUploading = false

    @JvmStatic
    fun uploadLogFile(){
        uploadLogFile(true)
    }


    @Synchronized
    fun uploadLogFile(isExcludeRecent : Boolean){
        if(isUploading)
            return
        if(TextUtils.isEmpty(PostAPI.DomainUrl.LOG.pureUrl))
            return
        uploadLogFile(getUploadFiles(isExcludeRecent),0)
    }

    // Uploads the files one after another, deleting each after a successful upload
    fun uploadLogFile(files : List<File>, now:Int){
        isUploading = true
        if(files.size <= now){
            isUploading = false
            return
        }
        PostAPI.getInstance().uploadLog(FileUtil.toBytesContent(files[now].path),
            object : ApiCallback(APItype.uploadLog){

                override fun onValidResponse(obj: Any) {
                    deleteLogFile(files[now].path)
                    uploadLogFile(files, now +1 )
                }

                override fun onInvalidResponse() {
                    super.onInvalidResponse()
                    isUploading = false
                }

                override fun isDismissProgressDialog(): Boolean {
                    return false
                }

                override fun isToUiThread(): Boolean {
                    return false
                }
            })
    }

    fun deleteLogFile(path: String?){
        FileUtil.deleteFile(path)
    }

    @JvmStatic
    fun saveSuccessLog(response: Response) {
        saveLogToFile("url:${response.request.url}")
    }

    @JvmStatic
    fun saveFailLog(response: Response, data: String) {
        saveFailLog("url:${response.request.url.toString()}   state:${response.code}   response:$data")
    }

    @JvmStatic
    fun saveFailLog(data: String) {
        saveLogToFile(
            data,
            if (!data.contains("${PostAPI.DomainUrl.LOG.pureUrl}/upload")) Runnable { uploadLogFile(false) } else null
        )
    }

    @JvmStatic
    private fun saveLogToFile(data: String, runnable: Runnable? = null) {
        FileUtil.saveStringToFile(FOLDER_PATH, getFileName(), getLogFormatInfo(data), runnable)
    }

    @JvmStatic
    private fun getLogFormatInfo(data: String): String {
        return "${DateFormatterUtil.getFormatterDate(Date(), DateFormatterUtil.Formatter.DATE_TIME_MILLISECOND_DASH)}\tandroid\tgb\t" +
                "3.11.0\tprd\t" +
                "${SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.getInstance().KEY_UUID)}\t" +
                "${GlobalVars.account}\t${GlobalVars.ip}\t" +
                "${NetworkUtil.getNetWorkMode()}\t${NetworkUtil.getNetworkOperatorName()}\t" +
                "${data}\r\n"
    }


    // One log file per five-minute slot
    private fun getFileName(): String {
        // Epoch milliseconds divided by 300000, e.g. 600000 ms gives "2", so all entries in the
        // same slot share one file.
        return (Date().getTime() / 300000).toString()
    }

    private fun getUploadFiles(isExcludeRecent:Boolean): MutableList<File>{
        val uploadFiles = FileUtil.getFileList(FOLDER_PATH).toMutableList()
        if (uploadFiles.size > 1)
            // Names are slot numbers, so sorting numerically puts the newest slot last.
            uploadFiles.sortBy { Integer.parseInt(FileUtil.getFileName(it)) }
        if(isExcludeRecent && uploadFiles.size > 0){
            // With exclusion, a lone file from an earlier slot is still uploaded. Otherwise the
            // last (newest) file is dropped, e.g. files 100 and 101 upload only 100, and a lone
            // 101 in slot 101 uploads nothing.
            if(uploadFiles.size == 1 && uploadFiles[0].name != getFileName())
                return uploadFiles
            uploadFiles.removeAt(uploadFiles.size - 1)
        }

        return uploadFiles
    }

}
