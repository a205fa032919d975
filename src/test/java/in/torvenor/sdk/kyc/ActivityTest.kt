/*
 * Robolectric tests of how TorvenorOKYCActivity starts, handles load failures and cancels. Each
 * test launches through KycTestBase, then drives the web view's client by hand with fake requests
 * and errors and presses dialog buttons. The checks cover what the result listener received, the
 * screen's texts, and whether the activity is finishing. The asserted codes are what the app sees:
 * 1004 for no network, 10017 for cancelling after a connection error, 404 for a failed main-frame
 * load or an upstream error page, and -1000 for a cancel through Back.
 */
package `in`.torvenor.sdk.kyc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import `in`.torvenor.sdk.kyc.OKYC.new_flow.TorvenorOKYCScreen
import `in`.torvenor.sdk.kyc.sdk_utils.TorvenorUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ActivityTest : KycTestBase() {
    /**
     * Clicks a button of the newest dialog, then runs the main looper so the work that the click
     * posts takes effect before the test checks it.
     */
    private fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /**
     * A minimal request; only the URL and the main-frame flag vary between calls.
     */
    private fun request(url: String = HOME, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Simulates a failed load of HOME with the given WebViewClient error code, delivered through
     * the activity's own client.
     */
    private fun loadError(code: Int, mainFrame: Boolean = true) = page.webViewClient.onReceivedError(webView, request(HOME, mainFrame), object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "net error"
    })

    @Test
    fun startLoadsUidaiAndAttachesTheScreen() {
        val controller = launch().create()
        assertEquals(HOME, page.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // false means the web view itself loads the UIDAI login URL, while an outside URL such as
        // example.com is intercepted.
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(webView, request(LOGIN)))
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        // The remaining lifecycle steps are needed before the fragment sits in its container and
        // shows the loading progress.
        controller.start().postCreate(null).resume().postResume().visible()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dg_fl_container) is TorvenorOKYCScreen)
        assertEquals(View.VISIBLE, view(R.id.dg_pb_progress).visibility)
        assertEquals(activity.getString(R.string.dg_aadhaar_loading_msg), text(R.id.dg_tv_progress))
        assertEquals(null, errorCode)
    }

    @Test
    fun withoutNetworkTheAppGets1004AndTheScreenCloses() {
        // Dropped before launch, so the connectivity check fails during creation.
        dropNetwork()
        launch().setup()
        assertEquals(1004, errorCode)
        assertEquals("Network not available", errorMessage)
        assertEquals("Please check your internet", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun connectionErrorsAskRetryOrCancel() {
        launch().setup()
        // A host-lookup failure shows the network error on the screen; the test idles so the retry
        // dialog appears.
        loadError(WebViewClient.ERROR_HOST_LOOKUP)
        idle()
        assertEquals(activity.getString(R.string.network_error), text(R.id.dg_tv_error))
        press(DialogInterface.BUTTON_POSITIVE)
        // Retry reloads HOME and clears the error line.
        assertEquals(HOME, page.lastLoadedUrl)
        assertEquals("", text(R.id.dg_tv_error))
        loadError(WebViewClient.ERROR_TIMEOUT)
        idle()
        press(DialogInterface.BUTTON_NEGATIVE)
        // Cancelling the retry dialog after a timeout reports 10017 and finishes the activity.
        assertEquals(10017, errorCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherLoadErrorsAndUpstreamErrorPagesClose404() {
        launch().setup()
        // A failed sub-resource, not the main frame, is ignored: nothing is reported and the
        // activity stays open.
        loadError(WebViewClient.ERROR_FILE_NOT_FOUND, mainFrame = false)
        assertEquals(null, errorCode)
        assertFalse(activity.isFinishing)
        loadError(WebViewClient.ERROR_FILE_NOT_FOUND)
        assertEquals(404, errorCode)
        // Reset so the next launch's result can be seen; launch also registers this instance
        // again.
        errorCode = null
        launch().setup()
        page.webViewClient.onPageFinished(webView, "https://tathya.uidai.gov.in/access")
        // evaluateJavascript hands back a JSON-quoted string, so the page's HTML arrives in
        // quotes; an upstream error page ends the flow with 404.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"<html>no healthy upstream</html>\"")
        assertEquals(404, errorCode)
    }

    @Test
    fun backAsksBeforeCancelling() {
        launch().setup()
        activity.onBackPressed()
        idle()
        // Positive on the Back dialog keeps the KYC running.
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        idle()
        press(DialogInterface.BUTTON_NEGATIVE)
        // Negative cancels: -1000 with a fixed message, then the activity finishes.
        assertEquals(-1000, errorCode)
        assertEquals("User cancelled before completion.", errorMessage)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stepMessagesReachTheAppsReceiver() {
        val received = mutableListOf<String?>()
        // Registered as not exported, which still receives the broadcast because TorvenorUtil
        // restricts it to this package.
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent.getStringExtra(TorvenorUtil.EXTRA_EVENT_MESSAGE)
            }
        }, IntentFilter(TorvenorUtil.ACTION_OKYC_EVENT), Context.RECEIVER_NOT_EXPORTED)
        launch().setup()
        loadError(WebViewClient.ERROR_FILE_NOT_FOUND)
        idle()
        // Exactly one step message is sent for the main-frame load error.
        assertEquals(listOf("UIDAI_LOADING_ERROR"), received)
    }
}
