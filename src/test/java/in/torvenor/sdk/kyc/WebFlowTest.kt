/*
 * Drives the UIDAI page steps without real pages. The test calls the activity's JavaScript-facing
 * methods (setCaptcha, validateHtmlErrorMessage, shareCodeValue, validateJSToastError) directly,
 * presses the native buttons, and fires web-view client and download events. Checks look at which
 * screen section is visible, at the error and progress texts, and at the scripts the web view
 * received through lastLoadedUrl and lastEvaluatedJavascript. Delays are advanced with
 * idle(millis), so the timings asserted here (400, 500 and 2000 ms, and the download timeout after
 * 60 s) are part of what is tested.
 */
package `in`.torvenor.sdk.kyc

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

class WebFlowTest : KycTestBase() {
    private fun visible(id: Int) = view(id).visibility == View.VISIBLE

    @Test
    fun theCaptchaIsShownAndRefreshed() {
        launch().setup()
        loginPageLoaded()
        // After the login page finishes and 2 s pass, the loading progress is hidden.
        assertEquals(View.GONE, view(R.id.dg_pb_progress).visibility)
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        // A 4×2 bitmap sent as a JPEG data URL; reading width 4 back from the ImageView shows it
        // was decoded and displayed.
        activity.setCaptcha("data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT))
        assertEquals(4, ((view(R.id.dg_iv_captcha) as ImageView).drawable as BitmapDrawable).bitmap.width)
        click(R.id.dg_btn_refresh_captcha)
        // The refresh reaches the page as a loaded script that targets the refresh icon.
        assertTrue(page.lastLoadedUrl.contains("fa fa-refresh"))
        dropNetwork()
        click(R.id.dg_btn_refresh_captcha)
        // Without network, refresh shows a toast instead of reaching the page.
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aadhaarAndCaptchaRequestTheOtp() {
        launch().setup()
        loginPageLoaded()
        click(R.id.dg_btn_get_otp)
        assertEquals(activity.getString(R.string.dg_empty_aadhaar_error), text(R.id.dg_tv_error))
        // Empty fields show the error and evaluate no script at all.
        assertEquals(null, page.lastEvaluatedJavascript)
        type(R.id.dg_et_aadhaar, "123412341234")
        type(R.id.dg_et_captcha, "x7Kp2")
        click(R.id.dg_btn_get_otp)
        // The captcha appears quoted inside the evaluated script.
        assertTrue(page.lastEvaluatedJavascript.contains("\"x7Kp2\""))
        idle(1000)
        // About 1 s later a second script presses the page's submit button.
        assertTrue(page.lastLoadedUrl.contains("submit-btn"))
        activity.validateHtmlErrorMessage("OTP Generation Successful")
        // The success message switches the screen from the Aadhaar section to the OTP section.
        assertTrue(visible(R.id.dg_et_otp) && !visible(R.id.dg_et_aadhaar))
    }

    @Test
    fun theOtpIsSubmittedResentOrRefused() {
        launch().setup()
        loginPageLoaded()
        activity.validateHtmlErrorMessage("OTP Generation Successful")
        click(R.id.dg_btn_verify_otp)
        assertEquals(activity.getString(R.string.dg_empty_otp_error), text(R.id.dg_tv_error))
        type(R.id.dg_et_otp, "481516")
        click(R.id.dg_btn_verify_otp)
        assertTrue(page.lastEvaluatedJavascript.contains("\"481516\""))
        assertTrue(page.lastLoadedUrl.contains("button[id=\"submit\"]"))
        click(R.id.dg_btn_resend_otp)
        assertTrue(page.lastLoadedUrl.contains("submit-btn"))
        activity.validateHtmlErrorMessage("Invalid OTP")
        // "Invalid OTP" sends the person back to the Aadhaar section, with the message shown as
        // the error.
        assertTrue(visible(R.id.dg_et_aadhaar) && !visible(R.id.dg_et_otp))
        assertEquals("Invalid OTP", text(R.id.dg_tv_error))
    }

    @Test
    fun uidaiMessagesShowReloadOrClose() {
        launch().setup()
        loginPageLoaded()
        activity.validateHtmlErrorMessage("Captcha value doesn't match")
        assertEquals("Captcha value doesn't match", text(R.id.dg_tv_error))
        activity.validateHtmlErrorMessage("Session Expired. Please Login Again")
        idle()
        assertEquals(activity.getString(R.string.dg_session_expire_msg), text(R.id.dg_tv_progress))
        // Session expiry shows the session-expired progress text and reloads HOME.
        assertEquals(HOME, page.lastLoadedUrl)
        activity.validateHtmlErrorMessage("Internal Server Error")
        idle()
        // A plain internal server error only toasts, while the authentication variant below ends
        // the flow with 10021.
        assertEquals("Something went wrong. Please try again", ShadowToast.getTextOfLatestToast())
        activity.validateHtmlErrorMessage("Internal Server Error during Authentication")
        idle()
        assertEquals(10021, errorCode)
    }

    @Test
    fun theShareCodeIsTypedAndTheKycDownloaded() {
        launch().setup()
        page.pushEntryToHistory("https://myaadhaar.uidai.gov.in/offline-ekyc")
        // A share-code page in history plus 100% progress shows the share-code section after 400
        // ms, with the cursor alone as "|".
        page.webChromeClient.onProgressChanged(webView, 100)
        idle(400)
        assertTrue(visible(R.id.dg_tv_share_code) && visible(R.id.dg_btn_download))
        assertEquals("|", text(R.id.dg_tv_share_code))
        activity.shareCodeValue("1234")
        assertEquals("1234|", text(R.id.dg_tv_share_code))
        click(R.id.dg_tv_share_code)
        idle(200)
        // Tapping the code focuses the page's input field after 200 ms.
        assertTrue(page.lastLoadedUrl.contains("inputElement.focus()"))
        click(R.id.dg_btn_download)
        assertTrue(page.lastLoadedUrl.contains("UIDAIListener.shareCodeValue"))
        idle(500)
        // Download first asks the page for the share code, then clicks the second matching button
        // 500 ms later.
        assertTrue(page.lastLoadedUrl.contains("[1].click()"))
        val zip = byteArrayOf(0x50, 0x4b, 3, 4, 20, 0)
        // The data URL's bytes are written to the file unchanged; the result carries the last
        // share code and closes the activity.
        page.downloadListener.onDownloadStart("data:text/plain;base64," + Base64.encodeToString(zip, Base64.NO_WRAP), "", "", "", 0)
        assertArrayEquals(zip, zipFile!!.readBytes())
        assertEquals("1234", shareCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadToastsShowOrCloseAndTheDownloadTimesOut() {
        launch().setup()
        click(R.id.dg_btn_download)
        idle(500)
        activity.validateJSToastError("Invalid share code")
        idle()
        assertEquals("Invalid share code", text(R.id.dg_tv_error))
        idle(2000)
        click(R.id.dg_btn_download)
        // The download gives up after more than 60 s and no later than 61 s from the click,
        // reporting 10022.
        idle(60_000)
        assertEquals(null, errorCode)
        idle(1000)
        assertEquals(10022, errorCode)
        launch().setup()
        click(R.id.dg_btn_download)
        idle(500)
        activity.validateJSToastError("We couldn't complete your request due to temporary errors in accessing our backend services.")
        idle()
        // The backend-services toast ends the flow with 500 instead of showing an error line.
        assertEquals(500, errorCode)
    }
}
