/*
 * Runs one app-like session under Robolectric and prints each step message, the requester text and
 * the final result. It registers a printing broadcast receiver and result listener, then starts
 * the activity in native_session mode against the backend stub's URL. The stub is started only
 * after setup, and the loop waits for the requester text. Pressing Back and choosing the negative
 * button then cancels the KYC, which prints the error result.
 */
package `in`.torvenor.sdk.kyc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import `in`.torvenor.sdk.kyc.OKYC.callback.TorvenorKYCConnectorCallbacks
import `in`.torvenor.sdk.kyc.OKYC.new_flow.TorvenorOKYCActivity
import `in`.torvenor.sdk.kyc.sdk_utils.TorvenorUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.TorvenorBackendStub
import java.io.File

/** Plays an app that starts the offline KYC against the backend stand-in, then cancels it: prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class OKYCExample {
    @Test
    fun run() {
        // The third argument is the name the screen later shows for this client.
        val client = TorvenorBackendStub.Client("acme", "acme-secret", "Acme Lending", setOf("AADHAAR_OFFLINE_KYC"))
        // use closes the stub when the block ends, even if a step throws.
        TorvenorBackendStub(listOf(client)).use { backend ->
            val app = RuntimeEnvironment.getApplication()
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) =
                    println("event: " + intent.getStringExtra(TorvenorUtil.EXTRA_EVENT_MESSAGE))
            }, IntentFilter(TorvenorUtil.ACTION_OKYC_EVENT), Context.RECEIVER_NOT_EXPORTED)
            TorvenorKYCConnectorCallbacks.getInstance().registerResultListener(
                object : TorvenorKYCConnectorCallbacks.TorvenorKYCResultListener {
                    override fun onExternalWebViewError(errorCode: Int, message: String) =
                        println("result: error $errorCode $message")
                    override fun onPhysicalKycDownloadSuccess(zipFile: File, shareCode: String, base64Data: String) =
                        println("result: KYC zip $zipFile, share code $shareCode")
                })
            val intent = Intent(app, TorvenorOKYCActivity::class.java)
                .putExtra("url", "https://myaadhaar.uidai.gov.in/").putExtra("session_type", "native_session")
                .putExtra("client_id", client.id).putExtra("client_secret", client.secret)
                .putExtra("base_url", backend.baseUrl)
            val activity = Robolectric.buildActivity(TorvenorOKYCActivity::class.java, intent).setup().get()
            // Started after setup(), so the screen already exists when the requester-details
            // answer comes back.
            backend.start()
            val requester = activity.findViewById<TextView>(R.id.dg_tv_requester)
            // Up to 100 polls of 50 ms, about 5 s: sleeping gives the network thread time, and
            // idling runs the main-thread update it posted.
            for (i in 1..100) {
                if (requester.text.isNotEmpty()) break
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("screen: " + requester.text)
            // Back opens the confirmation dialog; the negative button cancels, and the listener
            // prints the error result.
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
