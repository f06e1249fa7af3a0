package net.soldevel.Utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

import net.soldevel.presenter.entities.Ping

class PingUtil {
    companion object {
        @JvmStatic
        fun getPingLog(): Ping {
            return Ping()
                .setChina(getPingResultForList("114.114.114.114"))
                .setLicenseServer(getPingResultForList(PostAPI.DomainUrl.LICENSE_SERVER.pureUrl))
                .setKeyServer(getPingResultForList(PostAPI.DomainUrl.KEY_SERVER.pureUrl))
        }

        private fun getPingResult(url: String): String {
            var ret = ""
            var process: Process? = null
            try {
                process = Runtime.getRuntime()
                    .exec("/system/bin/ping -c 6 $url")
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var read = 0
                val output = CharArray(4096)
                val sb = StringBuilder()
                while (reader.read(output).also { read = it } > 0) {
                    sb.append(output, 0, read)
                }
                reader.close()
                ret = sb.toString()
            } catch (e: IOException) {
                Logger.exception(e)
            } finally {
                // destroy runs on both success and failure, so the child process is not left
                // running after an error.
                process?.destroy()
            }
            return ret
        }

        private fun getPingResultForList(url: String): List<String> {
            return getPingResult(url.replace("https://", "")).split("\n")

        }
    }
}
