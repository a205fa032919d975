/*
 * Fetches the KYC requester's details from the backend over HTTP on a new background thread, then
 * hands the outcome to the listener on the activity's main thread. A 2xx answer passes the raw
 * body to requestDetailerResponse. Any other status, or no answer at all, goes to
 * requestDetailerFailure with a code and a reason. Of the listener's callbacks, only these two are
 * called in this file.
 */
package `in`.torvenor.sdk.kyc.APIs

import android.app.Activity
import android.graphics.Bitmap
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The listener is fixed at construction, and every result from this repository goes to it.
 */
class TorvenorNetworkRepository(private val listener: OnAPIResponseListener) {

    interface OnAPIResponseListener {
        fun onOfflineKYCSuccess(response: String)
        fun onCaptchaLoad(bitmap: Bitmap)
        fun onIDCardAnalysisSuccess(message: String?, responseCode: Int, responseType: String?)
        fun onFaceMatchResult(message: String?, responseCode: Int, responseType: String?)
        fun onIDCardsAnalysisFailure(errorCode: Int, errorMessage: String?, responseType: String?)
        fun onOTPVerify(response: String, errorCode: Int, message: String)
        fun onCaptchaLoadFailure()
        fun requestDetailerResponse(response: String?)
        fun requestDetailerFailure(responseCode: Int, message: String)
        fun onZipFileDownloadSuccess(inputStream: InputStream)
    }

    /** Asks the backend at [baseUrl] who requests the KYC, off the main thread; the answer comes on the main thread. */
    fun torvenorRequesterDetails(token: String, kycType: String, baseUrl: String, activity: Activity) {
        Thread {
            // code and message are assigned on both the try path and the catch path, so both are
            // set by the time the UI block reads them; body stays null when nothing was read.
            var code: Int
            var body: String? = null
            var message: String
            try {
                // The type is URL-encoded so characters such as spaces or '&' cannot break the
                // query; "AADHAAR_OFFLINE_KYC" passes through unchanged.
                val query = "kyc_type=" + URLEncoder.encode(kycType, "UTF-8")
                val connection = URL("${baseUrl.trimEnd('/')}/requester-details?$query").openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Authorization", "Bearer $token")
                // Reading responseCode sends the request; an unreachable host or a timeout throws
                // IOException here and lands in the catch block.
                code = connection.responseCode
                message = connection.responseMessage.orEmpty()
                // Statuses below 400 are read from inputStream and the others from errorStream.
                // errorStream may be null, which leaves body null.
                body = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
                connection.disconnect()
            } catch (e: IOException) {
                // With no HTTP answer, the public ERROR_NO_ANSWER code stands in for a status.
                code = ERROR_NO_ANSWER
                message = "Could not reach the Torvenor server"
            }
            activity.runOnUiThread {
                // Only 200 to 299 counts as success; every other code, including ERROR_NO_ANSWER,
                // takes the failure branch.
                if (code in 200..299) {
                    listener.requestDetailerResponse(body)
                } else {
                    // The body's JSON "message" wins over the HTTP reason phrase. If the body is
                    // null, is not JSON or lacks the key, the reason falls back to message.
                    // Example: 401 with {"message":"Invalid client credentials"} gives
                    // requestDetailerFailure(401, "Invalid client credentials").
                    val reason = body?.let { runCatching { JSONObject(it).getString("message") }.getOrNull() } ?: message
                    listener.requestDetailerFailure(code, reason)
                }
            }
        }.start()
    }

    companion object {
        const val ERROR_NO_ANSWER = 10024
        /**
         * Applied to both connecting and reading, so a silent server fails after 15 s at most per
         * phase.
         */
        private const val TIMEOUT_MS = 15000
    }
}
