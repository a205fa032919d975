/*
 * Base for the activity tests: it acts as the result listener and stores whatever result arrives.
 * launch registers it with the hub and builds the activity from an intent carrying the extras an
 * app would pass. The helpers read and click views and run the main looper so that posted or
 * delayed work runs before assertions.
 */
package `in`.torvenor.sdk.kyc

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import `in`.torvenor.sdk.kyc.OKYC.callback.TorvenorKYCConnectorCallbacks
import `in`.torvenor.sdk.kyc.OKYC.new_flow.TorvenorOKYCActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

/** Starts the activity as an app does and plays the UIDAI pages through its web view. */
@RunWith(RobolectricTestRunner::class)
abstract class KycTestBase : TorvenorKYCConnectorCallbacks.TorvenorKYCResultListener {
    /**
     * Set only by the result callbacks and null until one arrives; tests reset errorCode before
     * launching again.
     */
    var errorCode: Int? = null
    var errorMessage: String? = null
    var zipFile: File? = null
    var shareCode: String? = null
    /**
     * Assigned in launch before any lifecycle step runs; webView and page are always read through
     * the current activity.
     */
    lateinit var activity: TorvenorOKYCActivity
    val webView: WebView get() = activity.webView
    val page: ShadowWebView get() = shadowOf(webView)

    override fun onExternalWebViewError(errorCode: Int, message: String) {
        this.errorCode = errorCode
        errorMessage = message
    }

    override fun onPhysicalKycDownloadSuccess(zipFile: File, shareCode: String, base64Data: String) {
        this.zipFile = zipFile
        this.shareCode = shareCode
    }

    fun launch(sessionType: String = "web_session", baseUrl: String = "", clientId: String = "acme", secret: String = "secret"):
            ActivityController<TorvenorOKYCActivity> {
        // Registered again at every launch, which replaces the previous listener in the shared
        // hub.
        TorvenorKYCConnectorCallbacks.getInstance().registerResultListener(this)
        // An empty base_url is the default; tests that talk to the backend stub pass its URL.
        val intent = Intent(RuntimeEnvironment.getApplication(), TorvenorOKYCActivity::class.java)
            .putExtra("url", HOME).putExtra("client_id", clientId).putExtra("client_secret", secret)
            .putExtra("session_type", sessionType).putExtra("base_url", baseUrl)
        // buildActivity only constructs the activity; callers then run create() or setup()
        // themselves.
        return Robolectric.buildActivity(TorvenorOKYCActivity::class.java, intent).also { activity = it.get() }
    }

    fun dropNetwork() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    /**
     * Advances the paused main looper by millis, running every task due by then; 0 runs only what
     * is already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun view(id: Int): View = activity.findViewById(id)
    fun text(id: Int) = (view(id) as TextView).text.toString()
    fun type(id: Int, value: String) = (view(id) as EditText).setText(value)
    /**
     * Idles after the click so the resulting hub calls and UI updates are finished.
     */
    fun click(id: Int) {
        view(id).performClick()
        idle()
    }

    /** The login page has loaded, as the web view reports it. */
    fun loginPageLoaded() {
        // Reports the login page as finished, then advances 2 s so work the activity delays after
        // that event has run.
        page.webViewClient.onPageFinished(webView, LOGIN)
        idle(2000)
    }

    companion object {
        /**
         * HOME is what launch passes as "url"; LOGIN is the page the client lets the web view load
         * itself.
         */
        const val HOME = "https://myaadhaar.uidai.gov.in/"
        const val LOGIN = "https://tathya.uidai.gov.in/login"
    }
}
