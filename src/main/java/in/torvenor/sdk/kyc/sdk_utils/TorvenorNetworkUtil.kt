/*
 * Two stateless helpers: a connectivity check and the Base64 encoding of client credentials.
 */
package `in`.torvenor.sdk.kyc.sdk_utils

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64

object TorvenorNetworkUtil {
    /**
     * activeNetworkInfo is a deprecated API; the annotation only silences that warning.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives a null here and so false; a network that exists but is not
        // connected is also false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /** "client_id:client_secret" in Base64, the form in which the Torvenor backend checks it. */
    fun generateBearerToken(clientId: String?, clientSecret: String?): String =
        Base64.encodeToString("$clientId:$clientSecret".toByteArray(), Base64.NO_WRAP)
}
