/*
 * Relays events between three parties through one process-wide instance. The native screen's
 * actions go to the web-view listener, the web side's reports go to the screen listener, and the
 * final outcome goes to the app's result listener. Each of the four listener slots holds at most
 * one listener; registering again replaces the previous one. Every relay method uses a safe call,
 * so an event sent while its slot is empty is dropped without error. A successful download is
 * handed to the result listener first, and only then is the close listener asked to close the
 * screen.
 */
package `in`.torvenor.sdk.kyc.OKYC.callback

import android.graphics.Bitmap
import java.io.File

/** The event hub between the activity's web view, the native screen and the app that started the KYC. */
class TorvenorKYCConnectorCallbacks private constructor() {

    /** What the native screen's actions ask of the web view. */
    interface TorvenorEventsToInjectWebviewListener {
        fun refreshCaptcha(loadCaptcha: Boolean)
        fun resendOTP(isResend: Boolean)
        fun readShareCode(isRead: Boolean)
        fun readCaptcha(readOnly: Boolean)
        fun injectOTP(otp: String?)
        fun injectAadhaarCaptcha(aadhaarNumber: String?, captcha: String?)
        fun setFocusONwebScript(isSet: Boolean)
    }

    /**
     * Kept apart from the screen listener so that closing can be wired by whoever owns the screen.
     */
    interface TorvenorEventToCloseScreenListener {
        fun closeScreen()
    }

    /** What the web flow shows on the native screen. */
    interface TorvenorScreenEventsListener {
        fun showProgressBarEvent(show: Boolean, message: String)
        fun updateCaptchaEvent(captcha: Bitmap?)
        fun showAadhaarScreen(isInvalid: Boolean, message: String)
        fun showOTPScreen(show: Boolean)
        fun showShareCodeScreen(show: Boolean)
        fun enableDummyCursor(enable: Boolean)
        fun fetchShareCode(shareCode: String)
        fun postUIDAIPageError(message: String)
        fun validateJSToastError(message: String)
        fun onHttpNetworkError(isVisible: Boolean)
        fun requestDetailerResponse(response: String)
    }

    /** The result the app that started the KYC receives. */
    interface TorvenorKYCResultListener {
        fun onExternalWebViewError(errorCode: Int, message: String)
        fun onPhysicalKycDownloadSuccess(zipFile: File, shareCode: String, base64Data: String)
    }

    /**
     * Each slot starts empty. No method in this class sets a slot back to null, so a listener
     * stays reachable from the singleton until it is replaced.
     */
    private var webviewListener: TorvenorEventsToInjectWebviewListener? = null
    private var closeListener: TorvenorEventToCloseScreenListener? = null
    private var screenListener: TorvenorScreenEventsListener? = null
    private var resultListener: TorvenorKYCResultListener? = null

    /**
     * Later registration replaces an earlier one; tests rely on this by registering a fresh result
     * listener at each launch.
     */
    fun registerWebviewListener(listener: TorvenorEventsToInjectWebviewListener) { webviewListener = listener }
    fun registerEventToClose(listener: TorvenorEventToCloseScreenListener) { closeListener = listener }
    fun registerScreenListener(listener: TorvenorScreenEventsListener) { screenListener = listener }
    fun registerResultListener(listener: TorvenorKYCResultListener) { resultListener = listener }

    /**
     * Calls in this group go to the web-view listener; they run on the caller's thread, and
     * nothing is done while no web-view listener is registered.
     */
    fun refreshCaptcha(loadCaptcha: Boolean) { webviewListener?.refreshCaptcha(loadCaptcha) }
    fun resendOTP(isResend: Boolean) { webviewListener?.resendOTP(isResend) }
    fun readShareCode(isRead: Boolean) { webviewListener?.readShareCode(isRead) }
    fun readCaptcha(readOnly: Boolean) { webviewListener?.readCaptcha(readOnly) }
    fun injectOTP(otp: String?) { webviewListener?.injectOTP(otp) }
    fun injectAadhaarCaptcha(aadhaarNumber: String?, captcha: String?) {
        webviewListener?.injectAadhaarCaptcha(aadhaarNumber, captcha)
    }
    fun setFocusONwebScript(isSet: Boolean) { webviewListener?.setFocusONwebScript(isSet) }

    /**
     * Calls in this group go to the screen listener on whatever thread the caller uses;
     * TorvenorOKYCScreen moves each one onto the main thread itself.
     */
    fun showProgressBarEvent(show: Boolean, message: String) { screenListener?.showProgressBarEvent(show, message) }
    fun updateCaptchaEvent(captcha: Bitmap?) { screenListener?.updateCaptchaEvent(captcha) }
    fun showAadhaarScreen(isInvalid: Boolean, message: String) { screenListener?.showAadhaarScreen(isInvalid, message) }
    fun showOTPScreen(show: Boolean) { screenListener?.showOTPScreen(show) }
    fun showShareCodeScreen(show: Boolean) { screenListener?.showShareCodeScreen(show) }
    fun enableDummyCursor(enable: Boolean) { screenListener?.enableDummyCursor(enable) }
    fun fetchShareCode(shareCode: String) { screenListener?.fetchShareCode(shareCode) }
    fun postUIDAIPageError(message: String) { screenListener?.postUIDAIPageError(message) }
    fun validateJSToastError(message: String) { screenListener?.validateJSToastError(message) }
    fun onHttpNetworkError(isVisible: Boolean) { screenListener?.onHttpNetworkError(isVisible) }
    fun requestDetailerResponse(response: String) { screenListener?.requestDetailerResponse(response) }

    fun onExternalWebViewError(errorCode: Int, message: String) {
        resultListener?.onExternalWebViewError(errorCode, message)
    }

    /**
     * Order matters: the app receives the zip and share code before the screen is asked to close.
     */
    fun onPhysicalKycDownloadSuccess(zipFile: File, shareCode: String, base64Data: String) {
        resultListener?.onPhysicalKycDownloadSuccess(zipFile, shareCode, base64Data)
        closeListener?.closeScreen()
    }

    companion object {
        /**
         * Created eagerly, and the private constructor prevents any other instance, so every
         * caller shares the same listener slots.
         */
        private val instance = TorvenorKYCConnectorCallbacks()

        @JvmStatic
        fun getInstance(): TorvenorKYCConnectorCallbacks = instance
    }
}
