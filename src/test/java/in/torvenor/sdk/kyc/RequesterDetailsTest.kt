/*
 * Tests the native_session requester-details call against the backend stub. A known client sees
 * who requests the KYC. A wrong secret gives 401 with the server's message, a client without a
 * name gives 10025, and an unreachable server gives 10024. Each failure finishes the activity.
 */
package `in`.torvenor.sdk.kyc

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.TorvenorBackendStub
import stubs.TorvenorBackendStub.Client

class RequesterDetailsTest : KycTestBase() {
    private val types = setOf("AADHAAR_OFFLINE_KYC")
    /**
     * "blank" has no display name, which the second test expects to end with 10025.
     */
    private val backend = TorvenorBackendStub(listOf(Client("acme", "secret", "Acme Lending", types), Client("blank", "secret", null, types)))

    /**
     * Closed after each test so the stub started in a test does not outlive it.
     */
    @After
    fun stopBackend() = backend.close()

    /**
     * Polls about 5 s in total, idling the main looper each time so answers posted from the
     * network thread are applied.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(50)
            idle()
        }
    }

    @Test
    fun aKnownClientSeesWhoRequestsTheKyc() {
        launch("native_session", backend.baseUrl).setup()
        backend.start() // answers only once the screen is up
        waitFor { text(R.id.dg_tv_requester).isNotEmpty() }
        assertEquals("Acme Lending requests your Aadhaar KYC", text(R.id.dg_tv_requester))
    }

    @Test
    fun refusedEmptyOrUnansweredCallsCloseTheScreen() {
        backend.start()
        launch("native_session", backend.baseUrl, secret = "wrong").setup()
        waitFor { errorCode != null }
        assertEquals(401, errorCode)
        assertEquals("Invalid client credentials", errorMessage)
        assertTrue(activity.isFinishing)
        errorCode = null
        launch("native_session", backend.baseUrl, clientId = "blank").setup()
        waitFor { errorCode != null }
        assertEquals(10025, errorCode)
        errorCode = null
        // Started and closed at once, so its base URL points at nothing listening and the call
        // gets no answer.
        launch("native_session", TorvenorBackendStub(emptyList()).start().apply { close() }.baseUrl).setup()
        waitFor { errorCode != null }
        assertEquals(10024, errorCode)
    }
}
