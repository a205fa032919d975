package `in`.torvenor.sdk.kyc

import android.view.View
import `in`.torvenor.sdk.kyc.OKYC.new_flow.TorvenorOKYCScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class StartTest : KycTestBase() {
    @Test
    fun startLoadsUidaiAndAttachesTheScreen() {
        start()
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dg_fl_container) is TorvenorOKYCScreen)
        assertEquals(View.VISIBLE, view(R.id.dg_pb_progress).visibility)
        assertEquals(activity.getString(R.string.dg_aadhaar_loading_msg), text(R.id.dg_tv_progress))
        idle(1000)
        assertTrue(page.lastLoadedUrl.contains("captcha_block"))
        assertEquals(null, errorCode)
    }

    @Test
    fun withoutNetworkTheAppGets1004AndTheScreenCloses() {
        setNetwork(false)
        start()
        assertEquals(1004, errorCode)
        assertEquals("Network not available", errorMessage)
        assertEquals("Please check your internet", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
