/*
 * Drives the UIDAI offline eKYC pages inside a WebView by injecting JavaScript, while a native
 * TorvenorOKYCScreen fragment collects the Aadhaar number, captcha, OTP and share code and
 * exchanges them through the TorvenorKYCConnectorCallbacks singleton. onCreate reads the intent
 * extras, registers this activity for callback events and loads the start URL. Page events from
 * the two client classes then fire scripts that click through the site, read the captcha and
 * scrape error or toast text, and the page calls back through the "UIDAIListener" bridge. The flow
 * ends in one of two ways: the download listener decodes the returned data URL into a gzip file,
 * or closeAndRevertError reports a code and finishes. Boolean fields shared by all these paths
 * decide which scripts run, and the fragment is only added once onPostResume allows it.
 */
package `in`.torvenor.sdk.kyc.OKYC.new_flow

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import `in`.torvenor.sdk.kyc.APIs.TorvenorNetworkRepository
import `in`.torvenor.sdk.kyc.OKYC.callback.TorvenorKYCConnectorCallbacks
import `in`.torvenor.sdk.kyc.R
import `in`.torvenor.sdk.kyc.sdk_utils.TorvenorNetworkUtil
import `in`.torvenor.sdk.kyc.sdk_utils.TorvenorUtil

import org.json.JSONObject

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Acts as network listener, receiver of injection events from the native screen and target of
 * close requests. It is also exposed to page scripts as the JavaScript object UIDAIListener.
 */
class TorvenorOKYCActivity : AppCompatActivity(), TorvenorNetworkRepository.OnAPIResponseListener,
    TorvenorKYCConnectorCallbacks.TorvenorEventsToInjectWebviewListener,
    TorvenorKYCConnectorCallbacks.TorvenorEventToCloseScreenListener {
    lateinit var webView: WebView
    lateinit var dg_main_layout: FrameLayout
    /**
     * Kept so that a pending startOKYC reuses the same fragment instance instead of building a new
     * one.
     */
    private var torvenorOKYCFragment: TorvenorOKYCScreen? = null
    /**
     * Set when the page requests an OTP. validateHtmlErrorMessage clears it after one extra scrape
     * on an empty message, so an empty result triggers only one retry.
     */
    var isOTPGenerateCalled = false
    private var url: String? = null
    private var clientSecret: String? = null
    private var clientId: String? = null
    lateinit var mActivity: AppCompatActivity
    /**
     * Set when the login page finishes loading and cleared on session expiry. It allows the
     * OTP-success branch and the second delayed captcha reload.
     */
    private var isLoginPageLoaded: Boolean = false
    /**
     * Becomes true once any /auth/ page has finished. After that, reaching the root page at full
     * progress clicks the service card.
     */
    private var isCardListLoaded: Boolean = false

    /**
     * Guards against stacking a second retry dialog while one is already posted or showing.
     */
    var isShowCancelVisible: Boolean = false
    /**
     * True from the download click until a toast is read, the download succeeds, the share code
     * screen reappears or the activity is destroyed. While it stays true, both the toast polling
     * and the 60 s countdown keep running.
     */
    private var isDownloadKYCPressed: Boolean = false
    /**
     * True from the first initWebView until onDestroy. Most script injections check it so they
     * never touch a destroyed WebView.
     */
    private var isWebviewRunning: Boolean = false
    private var sessionType: String? = null
    private var baseurl: String? = null
    private var shareCode: String? = null
    /**
     * Set by loginAadhaar and cleared by showAadhaarEvent. While true, requests to myaadhaar and
     * reloads of the login page trigger toast and error checks.
     */
    private var isAadhaarAgreeProceedClicked = false

    /**
     * True only between onPostResume and onPause, the window in which startOKYC may commit a
     * fragment transaction.
     */
    private var isTransactionSafeNewKYC: Boolean = false
    /**
     * Records that startOKYC ran outside that window, so onPostResume must replay it.
     */
    private var isTransactionPendingNewKYC: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.okyc_layout_bottomsheet)
        mActivity = this
        // Pins the activity to whatever orientation it starts in, so later rotation does not
        // switch it.
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Must run before checkSessionFlow, because loading and the requester call read url,
        // sessionType, baseurl and the client credentials.
        getBundleData()
        webView = findViewById(R.id.dg_fl_webview)
        dg_main_layout = findViewById(R.id.dg_main_layout)
        TorvenorKYCConnectorCallbacks.getInstance().registerWebviewListener(this)
        TorvenorKYCConnectorCallbacks.getInstance().registerEventToClose(this)
        checkSessionFlow()
        // Still inside onCreate, isTransactionSafeNewKYC is false, so this call only marks the
        // fragment as pending. onPostResume then adds it.
        startOKYC()
    }

    /**
     * A plain commit after the state is saved would throw IllegalStateException. The transaction
     * is therefore only committed while the flag is set and is otherwise deferred.
     */
    private fun startOKYC() {
        if (isTransactionSafeNewKYC) {
            if (torvenorOKYCFragment == null) {
                torvenorOKYCFragment = TorvenorOKYCScreen.newInstance("", "", "", "", "")
            }
            val ftransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            ftransaction.replace(R.id.dg_fl_container, torvenorOKYCFragment!!, "")
            ftransaction.commit()
            isTransactionPendingNewKYC = false
        } else {
            isTransactionPendingNewKYC = true;
        }

    }

    /**
     * commitAllowingStateLoss lets the removal go through even after state has been saved. The
     * field is then nulled so a later startOKYC creates a new screen.
     */
    private fun removeKYCFragment() {
        if (torvenorOKYCFragment != null) {
            val ftransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            ftransaction.detach(torvenorOKYCFragment!!)
            ftransaction.remove(torvenorOKYCFragment!!)
            ftransaction.commitAllowingStateLoss()
            torvenorOKYCFragment = null
        }
    }

    /**
     * Loads the UIDAI page whenever the network is up. Only "native_session" additionally fetches
     * requester details. With no network it reports 1004 and finishes.
     */
    fun checkSessionFlow() {
        if (TorvenorNetworkUtil.isNetworkAvailable(this)) {
            initWebView(getString(R.string.dg_aadhaar_loading_msg))
            if (sessionType == "native_session") {
                callRequesterDetails()
            }
        } else {
            closeAndRevertError(1004, "Network not available")
            TorvenorUtil.showToast(this, "Please check your internet")
        }
    }

    /**
     * The bearer token is built from the intent's client id and secret. The answer comes back
     * through requestDetailerResponse or requestDetailerFailure.
     */
    private fun callRequesterDetails() {
        val torvenorNetworkRepository = TorvenorNetworkRepository(this)
        val strToken = TorvenorNetworkUtil.generateBearerToken(clientId, clientSecret)
        torvenorNetworkRepository.torvenorRequesterDetails(
            strToken, "AADHAAR_OFFLINE_KYC",
            baseurl.toString(), mActivity
        )
    }

    override fun onOfflineKYCSuccess(response: String) {
        TODO("Not yet implemented")
    }

    override fun onCaptchaLoad(bitmap: Bitmap) {
        TODO("Not yet implemented")
    }

    override fun onIDCardAnalysisSuccess(message: String?, responseCode: Int, responseType: String?) {
        TODO("Not yet implemented")
    }

    override fun onFaceMatchResult(message: String?, responseCode: Int, responseType: String?) {
        TODO("Not yet implemented")
    }

    override fun onIDCardsAnalysisFailure(errorCode: Int, errorMessage: String?, responseType: String?) {
        TODO("Not yet implemented")
    }

    override fun onOTPVerify(response: String, errorCode: Int, message: String) {
        TODO("Not yet implemented")
    }

    override fun onCaptchaLoadFailure() {
        TODO("Not yet implemented")
    }

    /**
     * The launching intent must carry extras. If it has none, each !! throws NullPointerException
     * inside onCreate. Missing individual keys simply leave the fields null.
     */
    fun getBundleData() {
        url = intent.extras!!.getString("url")
        clientSecret = intent.extras!!.getString("client_secret")
        clientId = intent.extras!!.getString("client_id")
        sessionType = intent.extras!!.getString("session_type")
        baseurl = intent.extras!!.getString("base_url")
    }

    /**
     * Every call wipes form data, cache and history, so a retry or session reload starts from a
     * fresh page state. It is used for the first load, the retry dialog and session expiry.
     */
    fun initWebView(message: String) {
        showProgress(message)
        isWebviewRunning = true
        webView.clearFormData()
        webView.clearCache(true)
        webView.clearHistory()
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        WebView.setWebContentsDebuggingEnabled(false)
        // This name must match the UIDAIListener object the injected scripts call. Only methods
        // marked @JavascriptInterface can be reached from the page.
        webView.addJavascriptInterface(this, "UIDAIListener")
        settings.javaScriptCanOpenWindowsAutomatically = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW;
        }
        webView.requestFocus(View.FOCUS_DOWN)
        webView.webChromeClient = TorvenorWebChromeClient()
        webView.webViewClient = TorvenorViewClient()
        // The first listener argument is the download URL, which the page delivers as a base64
        // data URL rather than a network address.
        webView.setDownloadListener { downlaodedZip, _, _, _, _ -> handleDownloadedResponse(downlaodedZip) }
        loadUrl()
    }

    fun loadUrl() {
        webView.loadUrl(url.toString())
    }

    /**
     * Progress is not shown here. The visible state belongs to whoever listens on
     * TorvenorKYCConnectorCallbacks.
     */
    fun showProgress(message: String) {
        TorvenorKYCConnectorCallbacks.getInstance().showProgressBarEvent(true, message)
    }

    fun hideProgress() {
        TorvenorKYCConnectorCallbacks.getInstance().showProgressBarEvent(false, "")
    }

    inner class TorvenorWebChromeClient : WebChromeClient() {
        override fun onPermissionRequest(request: PermissionRequest?) {
            request?.grant(request.resources)
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // A progress value above 99 means the offline-ekyc page is fully loaded. The flow then
            // stops waiting for a download and hands control to the native share code screen.
            if (view.url != null && view.url == "https://myaadhaar.uidai.gov.in/offline-ekyc" && newProgress > 99) {
                hideProgress()
                disableClick()
                isDownloadKYCPressed = false
                TorvenorKYCConnectorCallbacks.getInstance().showShareCodeScreen(true)
            }
            // Only after an /auth/ page has loaded does reaching the root page at full progress
            // open the offline XML card.
            if (view.url != null && view.url == "https://myaadhaar.uidai.gov.in/" && isCardListLoaded) {
                if (newProgress > 99) {
                    clickCardForOfflineXML()
                }
            }
            if (view.url != null && view.url!!.startsWith("https://tathya.uidai.gov.in/login")) {
            }
        }
    }

    /**
     * If the share code input does not report focus, the script calls back into setFocus to retry
     * focusing it.
     */
    fun checkShareCodeFocus() {
        webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\"shareCode\"]');if(!inputElement.hasFocus()){UIDAIListener.setFocus()};}) ();")
    }

    /**
     * Waits 100 ms, then clicks the service card at index 7. The call is posted to the main looper
     * because shouldInterceptRequest, which also calls this, runs off the UI thread.
     */
    fun clickCardForOfflineXML() {
        Handler(Looper.getMainLooper()).postDelayed({
            webView.loadUrl("javascript:window.onload = (function(){var card = document.querySelectorAll('.service-card')[7];card.click();}) ();")
        }, 100)
    }

    /**
     * Switches the share code input to numeric entry, focuses it, attaches the keyup listener and
     * checks focus again. It then asks the native side to draw its own cursor.
     */
    fun requestHTMLFocus() {
        webView.requestFocus(View.FOCUS_DOWN)
        webView.isFocusable = true
        webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\"shareCode\"]');inputElement.setAttribute('pattern','[0-9]*');inputElement.setAttribute('inputmode','numeric');inputElement.focus();inputElement.click();}) ();")
        initJavaScriptEvent()
        checkShareCodeFocus()
        TorvenorKYCConnectorCallbacks.getInstance().enableDummyCursor(true)
    }

    /**
     * Page scripts invoke this on a background bridge thread. The WebView work is therefore posted
     * to the main looper and delayed 200 ms.
     */
    @JavascriptInterface
    fun setFocus() {
        Handler(Looper.getMainLooper()).postDelayed({
            webView.requestFocus(View.FOCUS_DOWN)
            webView.isFocusable = true
            webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('input[name=\"shareCode\"]');inputElement.setAttribute('pattern','[0-9]*');inputElement.setAttribute('inputmode','numeric');inputElement.focus();inputElement.click();}) ();")
        }, 200)

    }

    /**
     * Focus and the broadcast happen at 300 ms. At 400 ms, pointer events are switched off on the
     * breadcrumbs, the header bar and the first matching button, so taps on them no longer reach
     * the page.
     */
    fun disableClick() {
        Handler(Looper.getMainLooper()).postDelayed({
            TorvenorUtil.sendBroadcastMessage(mActivity, "SHARE_CODE_SCREEN")
            requestHTMLFocus()}, 300)
        Handler(Looper.getMainLooper()).postDelayed({
            webView.loadUrl("javascript:(function(){document.querySelectorAll(\".header__nav-breadcrumbs\")[0].style.pointerEvents = \"none\";document.querySelectorAll(\".header__bar-content-wrapper\")[0].style.pointerEvents = \"none\";document.querySelectorAll(\"button[class='button_btn__1dRFj']\")[0].style.pointerEvents = \"none\";}) ();")
        }, 400)

    }

    /**
     * Clicks the second matching button, at index 1, after 500 ms, then starts toast polling and
     * the 60 s timeout. Both stop once isDownloadKYCPressed goes false.
     */
    fun downlaodXmlUIDAI() {
        Handler(Looper.getMainLooper()).postDelayed({
            webView.loadUrl("javascript:(function(){var shareCode = document.querySelectorAll(\"button[class='button_btn__1dRFj']\")[1].click();}) ();")
            isDownloadKYCPressed = true
            readJSToastMessageContinuosly()
            startCountDown()
        }, 500)
    }

    /**
     * Each round schedules a toast read 300 ms later and a new round 1000 ms later. If no toast
     * element exists, the script throws before calling back, so polling carries on.
     */
    private fun readJSToastMessageContinuosly() {
        if (isDownloadKYCPressed) {
            readToastMessage()
            Handler(Looper.getMainLooper()).postDelayed({
                if (isDownloadKYCPressed) {
                    readJSToastMessageContinuosly()
                }
            }, 1000)
        }
    }

    /**
     * The timer runs for 60000 ms in 1000 ms ticks. Any tick that sees the flag cleared cancels
     * it, so onFinish reports 10022 only when the download is still pending after a full minute.
     */
    private fun startCountDown() {
        val countDownTimer: CountDownTimer =
            object : CountDownTimer(60000L * 1, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (!isDownloadKYCPressed) {
                        cancel()
                    }
                }

                override fun onFinish() {
                    TorvenorUtil.sendBroadcastMessage(mActivity, "AADHAAR_FETCHING_TIME_OUT")
                    closeAndRevertError(
                        10022,
                        "Due to a technical issue, Aadhaar details could not be fetched. Please try again."
                    )
                }
            }
        countDownTimer.start()
    }

    override fun closeScreen() {
        finish()
    }

    inner class TorvenorViewClient : WebViewClient() {

        /**
         * Runs on a WebView background thread. It only watches request URLs and always hands the
         * actual loading back to the default behaviour.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest
        ): WebResourceResponse? {

            // OTP and captcha generation requests both schedule an error scrape 2 s later. Only
            // the OTP request sets the flag that allows one retry on an empty message.
            if (request.url.toString() == "https://tathya.uidai.gov.in/generateOTPForOAuth") {
                showUIDAIError()
                isOTPGenerateCalled = true
            } else if (request.url.toString() == "https://tathya.uidai.gov.in/generateCaptcha") {
                showUIDAIError()
            }

            val url = request.url.toString()
            if (url.contains("statusDetail")) {
                clickCardForOfflineXML()
            }
            if (url.contains("manifest.json")) {
                readToastMessage()
            }
            if (url.contains("https://myaadhaar.uidai.gov.in/")) {
                if (isAadhaarAgreeProceedClicked) {
                    readToastMessage()
                }
            }
            return super.shouldInterceptRequest(view, request)
        }

        /**
         * Navigation stays inside the WebView only for the two UIDAI hosts. Returning true cancels
         * any other navigation. A null request becomes the text "null", which matches neither
         * prefix and is therefore blocked.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val url = request?.url.toString()
            if (url.startsWith("https://tathya.uidai.gov.in/") ||
                url.startsWith("https://myaadhaar.uidai.gov.in/")
            ) {
                return false
            } else {
                return true
            }
        }

        /**
         * These checks are independent rather than else-if. A login page reload after the proceed
         * click runs both the captcha refresh branch and the error check.
         */
        override fun onPageFinished(view: WebView?, url: String) {
            if (url.startsWith("https://myaadhaar.uidai.gov.in/auth/")) {
                isCardListLoaded = true;
            }
            if (url.equals("https://myaadhaar.uidai.gov.in/", true)) {
                clickLoginUIDAI()
            }
            if (url.equals("https://tathya.uidai.gov.in/login", true)) {
                hideProgress()
                isLoginPageLoaded = true
                refreshCaptcha()
            }
            if (url.startsWith("https://tathya.uidai.gov.in/access")) {
                evaluateErrorInHtmlAndProceed()
            }
            if (url.equals("https://tathya.uidai.gov.in/invalidsession", true)) {
                readInvalidSessionTag()
            }

            if (url.equals("https://tathya.uidai.gov.in/login", true) && isAadhaarAgreeProceedClicked) {
                evaluateErrorInHtmlAndProceed()
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Errors on subresources such as images or scripts are ignored. Only failures of the
            // main document reach the handling below.
            if (request?.isForMainFrame == false) return
            // For the page itself: connection, host lookup and timeout errors offer a retry; anything else closes the flow
            if (error == null || error.errorCode != ERROR_CONNECT) {
                // Worked cases: ERROR_CONNECT skips this block and ERROR_TIMEOUT fails the inner
                // test, so both reach the retry dialog. ERROR_FILE_NOT_FOUND passes both tests and
                // closes with 404.
                if (error!!.errorCode != ERROR_HOST_LOOKUP && error.errorCode != ERROR_TIMEOUT) {
                    TorvenorUtil.sendBroadcastMessage(mActivity, "UIDAI_LOADING_ERROR")
                    closeAndRevertError(404, "UIDAI Website could not be loaded")
                    return
                }
            }
            TorvenorUtil.sendBroadcastMessage(mActivity, "ERROR_CONNECTION_REST_POPUP_UIDAI")
            showCancelDialog(error.description.toString(), error.errorCode);
        }
    }

    /**
     * Any visible text in the page's first pre element is treated as an upstream error and ends
     * the flow. When no such element exists, the callback gets null text, which lets the flow
     * continue.
     */
    private fun evaluateErrorInHtmlAndProceed() {
        setCurrentPageHtml(object : TorvenorHtmlListener {
            override fun onHtmlSet(value: String?) {
                if (value != null && !(value.equals("null")) && value.trim().isNotEmpty()) {
                    TorvenorUtil.sendBroadcastMessage(
                        mActivity,
                        "UPSTREAM_CONNECT_ERROR_UIDAI"
                    )
                    closeAndRevertError(404, "UIDAI Website could not be loaded")
                }
            }
        })
    }

    /**
     * The flag blocks duplicate dialogs. Retry clears the HTTP error state, resets the Aadhaar
     * screen and rebuilds the WebView. Cancel reports 10017 and finishes.
     */
    private fun showCancelDialog(errorMessage: String, errorCode: Int) {
        try {
            if (!isShowCancelVisible) {
                isShowCancelVisible = true
                Handler(Looper.getMainLooper()).post {
                    TorvenorUtil.showCancelDialog(mActivity, "$errorMessage $errorCode", "Retry", "Cancel",
                        { dialog, i ->
                            dialog.dismiss()
                            isShowCancelVisible = false
                            closeHttpError(false)
                            TorvenorUtil.sendBroadcastMessage(mActivity, "RETRY_CLICKED_TO_LOAD_UIDAI")
                            val msg = getString(R.string.dg_aadhaar_loading_msg)
                            showAadhaarEvent(msg,false)
                            initWebView(getString(R.string.dg_aadhaar_loading_msg))
                        },
                        { dialog, i ->
                            dialog.dismiss()
                            isShowCancelVisible = false
                            TorvenorUtil.sendBroadcastMessage(mActivity, "CANCELLED_BY_USER_UIDAI_NOT_LOADED")
                            closeAndRevertError(10017, "$errorMessage cancelled by user")
                        })
                }
                // Runs right after the dialog is posted, so listeners learn of the error before
                // the dialog actually appears.
                closeHttpError(true)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun closeHttpError( isvisible: Boolean) {
        TorvenorKYCConnectorCallbacks.getInstance().onHttpNetworkError(isvisible)

    }

    /**
     * Clearing the proceed flag stops later myaadhaar requests and login reloads from triggering
     * toast reads and error checks.
     */
    fun showAadhaarEvent(message: String, isInvalid: Boolean) {
        isAadhaarAgreeProceedClicked = false
        TorvenorKYCConnectorCallbacks.getInstance().showAadhaarScreen(isInvalid, message)
    }

    /**
     * Called from the share code script on the bridge thread. The value is kept for the download
     * success callback and forwarded immediately.
     */
    @JavascriptInterface
    fun shareCodeValue(password: String) {
        this.shareCode = password
        TorvenorKYCConnectorCallbacks.getInstance().fetchShareCode(password)
    }

    /**
     * Clicks the first matching button, then checks 100 ms later whether the page shows upstream
     * error text instead.
     */
    fun clickLoginUIDAI() {
        Handler(Looper.getMainLooper()).post {
            webView.loadUrl("javascript:window.onload = (function(){var inputElement = document.querySelector('button[class=\"button_btn__1dRFj\"]');inputElement.click();}) ();")
        }
        Handler(Looper.getMainLooper()).postDelayed({ evaluateErrorInHtmlAndProceed() }, 100)
    }


    /**
     * Clearing the pending flag keeps onPostResume from adding the fragment during shutdown. Every
     * fatal path ends here, so listeners get exactly the code passed in.
     */
    fun closeAndRevertError(errorCode: Int, message: String) {
        TorvenorKYCConnectorCallbacks.getInstance().onExternalWebViewError(errorCode, message)
        isTransactionPendingNewKYC = false
        mActivity.finish()
    }


    /**
     * Receives scraped page text. Matching trims it and ignores case. Messages that match no
     * branch are only logged and leave the flow unchanged.
     */
    @JavascriptInterface
    fun validateHtmlErrorMessage(errorMessage: String) {
        Log.e("Torvenor_UIDAI_ERROR", "validateHtmlErrorMessage " + errorMessage)
        if (errorMessage.trim().isEmpty()) {
            // Empty text after an OTP request schedules one more scrape. Clearing the flag first
            // means a second empty result stops there.
            if (isOTPGenerateCalled) {
                isOTPGenerateCalled = false
                showUIDAIError()
            }
        } else {
            if (isLoginPageLoaded) {
                // "OTP Generation Successful" only opens the OTP screen after the login page has
                // loaded. Otherwise the text falls through to the checks below.
                if (errorMessage.trim().equals("OTP Generation Successful", true)) {
                    TorvenorKYCConnectorCallbacks.getInstance().showOTPScreen(true)
                    return
                }
            }
            when {
                errorMessage.trim().equals("Captcha value doesn't match", true) -> {
                    TorvenorKYCConnectorCallbacks.getInstance().postUIDAIPageError(errorMessage)
                    return
                }
                errorMessage.trim()
                    .equals("Internal Server Error during Captcha Validation", true) -> {
                    TorvenorKYCConnectorCallbacks.getInstance().postUIDAIPageError(errorMessage)
                    return
                }
                errorMessage.trim().equals("Internal Server Error during OTP Generation", true) -> {
                    TorvenorKYCConnectorCallbacks.getInstance().postUIDAIPageError(errorMessage)
                    return
                }
                errorMessage.trim().equals("Invalid OTP", true) -> {
                    showAadhaarEvent(errorMessage,true)
                    return
                }
                errorMessage.trim().equals("Session Expired. Please Login Again", true) ||
                errorMessage.trim().equals("Invalid or Expired Session. Please login again", true) -> {
                    isLoginPageLoaded = false
                    showAadhaarEvent("Session expired reloading UIDAI",false)
                    // Reloading is posted to the main looper because this method runs on the
                    // bridge thread, and WebView calls must happen on the UI thread.
                    Handler(Looper.getMainLooper()).post { initWebView(getString(R.string.dg_session_expire_msg)) }
                    return
                }
                errorMessage.trim().equals("Internal Server Error", true) -> {
                    showAadhaarEvent("${errorMessage.trim()} at UIDAI",false)
                    Handler(Looper.getMainLooper()).post {
                        TorvenorUtil.showToast(mActivity, "Something went wrong. Please try again")
                    }
                    return
                }
                errorMessage.trim()
                    .equals("Internal Server Error during Authentication", true) -> {
                    Handler(Looper.getMainLooper()).post {
                        TorvenorUtil.sendBroadcastMessage(mActivity, errorMessage.trim())
                        closeAndRevertError(10021, "${errorMessage.trim()}. Please try again")
                    }
                    return
                }

                else -> {
                    TorvenorUtil.showLog("Torvenor_UIDAI", "validate--> $errorMessage")
                }
            }
        }
    }


    /**
     * Splitting on the jpeg data URL prefix gives an empty first part and the base64 payload
     * second. A src without that prefix leaves no index 1 and throws.
     */
    @JavascriptInterface
    fun setCaptcha(elem: String) {
        val dataUrlParts = elem.split("data:image/jpeg;base64,").toTypedArray()
        val decodedBytes = Base64.decode(dataUrlParts[1], Base64.DEFAULT)
        val decodeImage = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        TorvenorKYCConnectorCallbacks.getInstance().updateCaptchaEvent(decodeImage)
    }

    /**
     * The argument is not used. Whether the captcha refreshes depends only on the network check.
     */
    override fun refreshCaptcha(loadCaptcha: Boolean) {
        if (TorvenorNetworkUtil.isNetworkAvailable(this))
            refreshCaptcha()
        else {
            TorvenorUtil.showToast(this, getString(R.string.network_error))
        }
    }

    /**
     * A null or empty body closes with 10025. Any other text goes on to the native screen
     * unchanged.
     */
    override fun requestDetailerResponse(response: String?) {
        if ("" == response || response == null) {
            closeAndRevertError(10025, "Something went wrong. Please try again.")
            return
        }
        TorvenorKYCConnectorCallbacks.getInstance().requestDetailerResponse(response)
    }

    override fun requestDetailerFailure(responseCode: Int, message: String) {
        closeAndRevertError(
            responseCode,
            message
        )
    }

    /**
     * Resending simply clicks the same submit button that first requested the OTP.
     */
    override fun resendOTP(isResend: Boolean) {
        TorvenorUtil.sendBroadcastMessage(mActivity, "UIDAI_RESEND_OTP_CLICKED")
        triggerSendOTP()
    }

    private fun triggerSendOTP() {
        webView.loadUrl("javascript:(function(){document.getElementById('submit-btn').click();})();")
    }

    /**
     * "Do not Cancel" only closes the dialog. "Cancel" reports -1000 and finishes.
     */
    private fun showCancelDialog() {
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(this, R.style.TorvenorAlertDialogTheme).setMessage(
                "You have not completed all the required KYC steps. Cancel anyway?"
            ).setPositiveButton(
                "Do not Cancel"
            ) { _, _ ->
            }.setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                dialog.dismiss()
                TorvenorUtil.sendBroadcastMessage(this@TorvenorOKYCActivity, "CANCELLED_BY_USER")
                closeAndRevertError(-1000, "User cancelled before completion.")
            }.show()
        }
    }

    /**
     * super is never called, so back always goes through the confirmation dialog instead of
     * finishing directly.
     */
    override fun onBackPressed() {
        showCancelDialog()
    }

    @JavascriptInterface
    fun validateJSToastError(error: String) {
        // Clearing this first stops both the polling loop and the countdown, whatever the toast
        // says.
        isDownloadKYCPressed = false
        Handler(Looper.getMainLooper()).post {
            // Only this exact backend message closes with 500. Every other toast is forwarded and
            // broadcast as raw text, and the flow stays open.
            if (error.equals("We couldn't complete your request due to temporary errors in accessing our backend services.", true)) {
                TorvenorUtil.sendBroadcastMessage(mActivity, "UIDAI_TEMPORARY_ERROR")
                closeAndRevertError(500, "We couldn't complete your request due to temporary error at UIDAI end.")
            } else {
                TorvenorKYCConnectorCallbacks.getInstance().validateJSToastError(error)
                Log.e("Torvenor_UIDAI", "ToastError-->  " + error)
                TorvenorUtil.sendBroadcastMessage(mActivity, error)
            }
        }
    }

    /**
     * Reloads immediately. Once the login page has loaded, it reloads a second time 200 ms later,
     * and each reload schedules its own captcha read 1 s after.
     */
    private fun refreshCaptcha() {
        if (isLoginPageLoaded)
            Handler(Looper.getMainLooper()).postDelayed({ reLoadCaptcha() }, 200)
        reLoadCaptcha()
    }

    /**
     * The read runs even when the click is skipped. readCaptcha applies the same running check
     * itself.
     */
    fun reLoadCaptcha() {
        if (isWebviewRunning) {
            webView.loadUrl("javascript:window.onload = (function(){var finalCaptcha = document.querySelectorAll('button[class=\"fa fa-refresh icon-style\"]')[0].click();}) ();")
        }
        readCaptcha()
    }

    /**
     * The src is read 1 s after the refresh click that precedes it. The value comes back through
     * setCaptcha.
     */
    fun readCaptcha() {
        if (isWebviewRunning) {
            Handler(Looper.getMainLooper()).postDelayed({
                webView.loadUrl("javascript:window.onload = (function(){var finalCaptcha = document.getElementById('captcha_block').firstChild.getAttribute('src');if(UIDAIListener){UIDAIListener.setCaptcha(finalCaptcha);}}) ();")
            }, 1000)
        }
    }

    /**
     * Sends the #message text to validateHtmlErrorMessage, where the session-expiry texts trigger
     * a fresh load.
     */
    fun readInvalidSessionTag() {
        webView.loadUrl("javascript: (function(){var mainMessage = document.getElementById('message').innerText;UIDAIListener.validateHtmlErrorMessage(mainMessage);}) ();")
    }

    /**
     * webView.postDelayed moves the work onto the UI thread, which matters because
     * shouldInterceptRequest calls this from a background thread. Empty messages are skipped by
     * the script's own checks.
     */
    fun showUIDAIError() {
        webView.postDelayed({
            webView.loadUrl("javascript: (function(){var mainMessage = document.getElementById('main-message').innerHTML;var otpMessage = document.getElementById('otp-message').innerHTML;if(mainMessage){UIDAIListener.validateHtmlErrorMessage(mainMessage);}if(otpMessage){UIDAIListener.validateHtmlErrorMessage(otpMessage);}}) ();")
        }, 2000)
    }

    /**
     * Fired from the keyup listener on each keystroke. It posts a script that reads the input and
     * returns the value through shareCodeValue.
     */
    @JavascriptInterface
    fun readShareCode() {
        Handler(Looper.getMainLooper()).post {
            webView.loadUrl("javascript:(function(){var shareCode = document.querySelector('input[name=\"shareCode\"]').value;if(UIDAIListener){UIDAIListener.shareCodeValue(shareCode);}}) ();")
        }
    }

    override fun readShareCode(isRead: Boolean) {
        readShareCode()
        // readShareCode posts straight away while the download click waits 500 ms, so the share
        // code is captured before the download starts.
        downlaodXmlUIDAI()
    }

    override fun readCaptcha(readOnly: Boolean) {
        readCaptcha()
    }

    override fun injectOTP(otp: String?) {
        injectAadhaarOTP(otp.toString())
    }

    /**
     * Fills uid and captcha through posted scripts, then clicks submit after 1000 ms. The
     * resulting OTP request is what shouldInterceptRequest picks up.
     */
    override fun injectAadhaarCaptcha(aadhaarNumber: String?, captcha: String?) {
        if (isWebviewRunning) {
            injectAadhaar(aadhaarNumber.toString())
            injectCaptcha(captcha.toString())
            Handler(Looper.getMainLooper()).postDelayed({
                TorvenorUtil.sendBroadcastMessage(mActivity, "UIDAI_OTP_GENERATED_CLICKED")
                triggerSendOTP()
            }, 1000)

        }
    }

    /**
     * JSONObject.quote turns input into a JavaScript string literal. For example, 12345 becomes
     * "12345", so quotes or backslashes cannot break out of the script.
     */
    fun injectAadhaarOTP(otp: String) {
        if (isWebviewRunning) {
            webView.evaluateJavascript("window.onload = (function(){var inputElement = document.getElementById('otp');if(inputElement){inputElement.value = ${JSONObject.quote(otp)};}inputElement.dispatchEvent(new KeyboardEvent('keyup',{'key':'ENTER'}));}) ();", null)
            loginAadhaar()
        }
    }

    private fun injectAadhaar(aadhaar_no: String) {
        Handler(Looper.getMainLooper()).post {
            webView.evaluateJavascript("window.onload = (function(){var inputElement = document.getElementById('uid');if(inputElement){inputElement.value = ${JSONObject.quote(aadhaar_no)};}}) ();", null)

        }
    }

    private fun injectCaptcha(captchaCode: String) {
        Handler(Looper.getMainLooper()).post {
            webView.evaluateJavascript("window.onload = (function(){var inputElement = document.getElementById('captcha');if(inputElement){inputElement.value = ${JSONObject.quote(captchaCode)};}}) ();", null)
        }
    }

    /**
     * Setting the flag before the click lets the following myaadhaar requests trigger toast reads.
     */
    fun loginAadhaar() {
        isAadhaarAgreeProceedClicked = true
        webView.loadUrl("javascript:(function(){document.querySelectorAll('button[id=\"submit\"]')[0].click();})();")
        readToastMessage()
    }

    /**
     * Reads the first toast body 300 ms later and hands it to validateJSToastError.
     */
    fun readToastMessage() {
        if (isWebviewRunning) {
            Handler(Looper.getMainLooper()).postDelayed({
                webView.loadUrl("javascript:(function(){var toastMessage = document.querySelectorAll('.Toastify__toast-body')[0].innerHTML;UIDAIListener.validateJSToastError(toastMessage);}) ();")
            }, 300)

        }
    }

    /**
     * Picks the pdf prefix when present and the plain text prefix otherwise. Part 1 is the base64
     * payload, which is decoded and written through createGZip.
     */
    private fun handleDownloadedResponse(downlaodedZip: String) {
        val dataUrlParts: Array<String>
        if (downlaodedZip.contains("data:application/pdf;base64,")) {
            dataUrlParts = downlaodedZip.split("data:application/pdf;base64,").toTypedArray()
        } else {
            dataUrlParts = downlaodedZip.split("data:text/plain;base64,").toTypedArray()
        }
        try {
            val decodedBytes = Base64.decode(dataUrlParts[1], Base64.DEFAULT)
            val inputStream: InputStream = ByteArrayInputStream(decodedBytes)
            val file = TorvenorUtil.createZipFile(mActivity)
            TorvenorUtil.createGZip(inputStream, file)
            // Clearing both flags stops the polling and timeout and keeps onPostResume from adding
            // the fragment again.
            isDownloadKYCPressed = false
            isTransactionPendingNewKYC = false
            TorvenorKYCConnectorCallbacks.getInstance()
                .onPhysicalKycDownloadSuccess(file, shareCode.toString(), dataUrlParts[1])
        } catch (e: Exception) {
            e.printStackTrace()
            closeAndRevertError(10022, "Due to a technical issue, Aadhaar details could not be fetched. Please try again.")
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground fetches a new captcha, since the one shown before may no
        // longer be accepted.
        refreshCaptcha()
    }

    override fun onDestroy() {
        // Clearing this makes the next countdown tick cancel the timer and ends toast polling.
        isDownloadKYCPressed = false
        torvenorOKYCFragment = null
        if (webView != null) {
            webView.onPause()
            // The WebView is detached from its parent before destroy. The flag then stops any
            // delayed scripts still queued from reaching it.
            dg_main_layout.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
            isWebviewRunning = false
        }
        super.onDestroy()
    }

    override fun setFocusONwebScript(isSet: Boolean) {
        initJavaScriptEvent()
        setFocus()
    }

    /**
     * Each call attaches one more keyup listener. Listeners added earlier stay, so after two calls
     * a single keystroke triggers two share code reads.
     */
    fun initJavaScriptEvent() {
        webView.loadUrl("javascript:(function() {" +
                "var inputElement = document.querySelector('input[name=\"shareCode\"]');" +
                "inputElement.addEventListener (" +
                "        'keyup'," +
                "        function(event) {" +
                "            UIDAIListener.readShareCode();" +
                "        });" +
                "})()");
    }

    override fun onZipFileDownloadSuccess(inputStream: InputStream) {
        TODO("Not yet implemented")
    }

    /**
     * Receives the plain text that setCurrentPageHtml extracts from the current page.
     */
    interface TorvenorHtmlListener {
        fun onHtmlSet(value: String?)
    }

    /**
     * Wraps the first pre element's content in html tags and converts it to plain text. When the
     * WebView is not running, the listener is never called.
     */
    private fun setCurrentPageHtml(htmlListener: TorvenorHtmlListener) {
        if (isWebviewRunning) {
            webView.evaluateJavascript(
                "(function() { return ('<html>'+document.getElementsByTagName('pre')[0].innerHTML+'</html>'); })();"
            ) { html ->
                htmlListener.onHtmlSet(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(
                            html,
                            Html.FROM_HTML_MODE_COMPACT
                        ).toString()
                    } else {
                        Html.fromHtml(html).toString()
                    }
                )
            }
        }
    }

    override fun onPause() {
        // Cleared before super.onPause, so any startOKYC from this point on is deferred instead of
        // committed.
        isTransactionSafeNewKYC = false;
        super.onPause()
    }

    override fun onPostResume() {
        super.onPostResume()
        // onPostResume comes after state restoration, so a deferred fragment commit is allowed
        // here.
        isTransactionSafeNewKYC = true
        if (isTransactionPendingNewKYC) {
            startOKYC()
        }
    }
}
