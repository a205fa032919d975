/*
 * Shows one of three sections (Aadhaar with captcha, OTP, or share code) and turns button presses
 * into hub calls that the web view acts on. In onViewCreated it looks up its views, wires the
 * buttons, registers itself as the hub's screen listener and then asks for the captcha. Hub events
 * later arrive on any thread, and onScreen applies them on the main thread. The share-code text is
 * rebuilt from shareCode and showCursor whenever either one changes.
 */
package `in`.torvenor.sdk.kyc.OKYC.new_flow

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import `in`.torvenor.sdk.kyc.OKYC.callback.TorvenorKYCConnectorCallbacks
import `in`.torvenor.sdk.kyc.R
import org.json.JSONObject

/** The native screen of the offline KYC: shows what the web flow reports and sends the person's input back to it. */
class TorvenorOKYCScreen : Fragment(R.layout.okyc_screen), TorvenorKYCConnectorCallbacks.TorvenorScreenEventsListener {
    /**
     * The same singleton the activity uses, so screen events and web-view requests meet here.
     */
    private val hub = TorvenorKYCConnectorCallbacks.getInstance()
    /**
     * Set first in onViewCreated. Registration happens later in that method, so hub events only
     * reach this screen once root and the section lists exist.
     */
    private lateinit var root: View
    private lateinit var aadhaarViews: List<View>
    private lateinit var otpViews: List<View>
    private lateinit var shareCodeViews: List<View>
    /**
     * Together with showCursor, this is the state showShareCode renders; it starts empty with no
     * cursor.
     */
    private var shareCode = ""
    private var showCursor = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        root = view
        // Each section is a plain list of views; showSection shows one list and hides the other
        // two.
        aadhaarViews = views(R.id.dg_iv_captcha, R.id.dg_btn_refresh_captcha, R.id.dg_et_aadhaar, R.id.dg_et_captcha, R.id.dg_btn_get_otp)
        otpViews = views(R.id.dg_et_otp, R.id.dg_btn_verify_otp, R.id.dg_btn_resend_otp)
        shareCodeViews = views(R.id.dg_tv_share_code, R.id.dg_btn_download)
        click(R.id.dg_btn_refresh_captcha) { hub.refreshCaptcha(true) }
        click(R.id.dg_btn_get_otp) {
            // The destructured values follow the field order, so aadhaar is the first field's
            // trimmed text and captcha the second's.
            sendIfFilled(R.string.dg_empty_aadhaar_error, R.id.dg_et_aadhaar, R.id.dg_et_captcha) { (aadhaar, captcha) ->
                hub.injectAadhaarCaptcha(aadhaar, captcha)
            }
        }
        click(R.id.dg_btn_verify_otp) {
            sendIfFilled(R.string.dg_empty_otp_error, R.id.dg_et_otp) { (otp) -> hub.injectOTP(otp) }
        }
        click(R.id.dg_btn_resend_otp) { hub.resendOTP(true) }
        click(R.id.dg_tv_share_code) { hub.setFocusONwebScript(true) }
        click(R.id.dg_btn_download) { hub.readShareCode(true) }
        // Registering before readCaptcha means the captcha that the request produces can already
        // reach this screen.
        hub.registerScreenListener(this)
        hub.readCaptcha(true)
    }

    private fun views(vararg ids: Int) = ids.map { root.findViewById<View>(it) }

    private fun click(id: Int, action: () -> Unit) = root.findViewById<View>(id).setOnClickListener { action() }

    /**
     * Trimmed, so a field holding only spaces counts as empty.
     */
    private fun text(id: Int) = root.findViewById<EditText>(id).text.toString().trim()

    /** Sends the fields' values when none is empty; otherwise shows the error and sends nothing. */
    private fun sendIfFilled(emptyError: Int, vararg fieldIds: Int, send: (List<String>) -> Unit) {
        // Every field is read first. Example: aadhaar "123412341234" with captcha "" shows the
        // dg_empty_aadhaar_error text and sends nothing; once both are filled, the old error is
        // cleared before sending.
        val values = fieldIds.map { text(it) }
        if (values.any { it.isEmpty() }) {
            showError(getString(emptyError))
        } else {
            showError("")
            send(values)
        }
    }

    private fun textView(id: Int) = root.findViewById<TextView>(id)

    /** Web-view events may come from the page's JavaScript thread: views change on the main thread only. */
    private fun onScreen(update: () -> Unit) {
        // While the fragment has no activity, activity is null and the update is dropped.
        activity?.runOnUiThread(update)
    }

    private fun showError(message: String) {
        textView(R.id.dg_tv_error).text = message
    }

    private fun showSection(section: List<View>) {
        // Every view of the three lists is visited, so exactly the chosen section ends up VISIBLE
        // and every other section view ends up GONE.
        for (view in aadhaarViews + otpViews + shareCodeViews) {
            view.visibility = if (view in section) View.VISIBLE else View.GONE
        }
    }

    /**
     * The bar and its text share one visibility; the message is written even when hiding.
     */
    override fun showProgressBarEvent(show: Boolean, message: String) = onScreen {
        val visibility = if (show) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.dg_pb_progress).visibility = visibility
        textView(R.id.dg_tv_progress).visibility = visibility
        textView(R.id.dg_tv_progress).text = message
    }

    override fun updateCaptchaEvent(captcha: Bitmap?) = onScreen {
        root.findViewById<ImageView>(R.id.dg_iv_captcha).setImageBitmap(captcha)
    }

    override fun showAadhaarScreen(isInvalid: Boolean, message: String) = onScreen {
        showSection(aadhaarViews)
        // The message is shown only for an invalid entry; otherwise any earlier error is cleared.
        showError(if (isInvalid) message else "")
    }

    override fun showOTPScreen(show: Boolean) = onScreen {
        // show = false falls back to the Aadhaar section rather than hiding everything.
        showSection(if (show) otpViews else aadhaarViews)
        showError("")
    }

    override fun showShareCodeScreen(show: Boolean) = onScreen {
        // Unlike the OTP switch, this leaves the error text as it is.
        showSection(if (show) shareCodeViews else aadhaarViews)
    }

    override fun enableDummyCursor(enable: Boolean) = onScreen {
        showCursor = enable
        showShareCode()
    }

    override fun fetchShareCode(shareCode: String) = onScreen {
        this.shareCode = shareCode
        showShareCode()
    }

    private fun showShareCode() {
        // The cursor is a trailing "|": shareCode "1234" with showCursor gives "1234|", and an
        // empty code gives "|".
        textView(R.id.dg_tv_share_code).text = if (showCursor) "$shareCode|" else shareCode
    }

    override fun postUIDAIPageError(message: String) = onScreen { showError(message) }

    override fun validateJSToastError(message: String) = onScreen { showError(message) }

    override fun onHttpNetworkError(isVisible: Boolean) = onScreen {
        // A visible network error shows the network_error text; hiding it clears the error line.
        showError(if (isVisible) getString(R.string.network_error) else "")
    }

    override fun requestDetailerResponse(response: String) = onScreen {
        // response must be a JSON object with "requester_name"; {"requester_name":"Acme Lending"}
        // fills the dg_requester_msg format, which the tests read as "Acme Lending requests your
        // Aadhaar KYC".
        textView(R.id.dg_tv_requester).text =
            getString(R.string.dg_requester_msg, JSONObject(response).getString("requester_name"))
    }

    companion object {
        /** The activity passes five strings; the screen takes what it shows from the hub's events. */
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: String, param4: String, param5: String) =
            TorvenorOKYCScreen()
    }
}
