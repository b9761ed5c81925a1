/*
 * Checks LicenseClient under Robolectric with StubServers. It covers how the license subject is
 * derived, what the cached result of a check holds, and how long access is kept after a failed
 * check.
 */
package ru.bratador.wbfbs

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseClientTest {
    @get:Rule
    val servers = StubServers()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val client = LicenseClient(app, "wb_fbs")

    @Test
    fun subjectIsTheInnWhenItHasTenToTwelveDigitsElseProductAndSeller() {
        // A 10-digit INN gives the same subject for any product and seller, with dashes and spaces
        // removed. An empty INN gives 64 lowercase hex characters. A 3- or 13-digit value makes
        // the subject depend on seller or product.
        assertEquals(client.subject("1", "7701234567"), LicenseClient(app, "other").subject("2", "77-01 234567"))
        assertTrue(client.subject("1", "").matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(client.subject("1", "123"), client.subject("2", "123"))
        assertNotEquals(client.subject("1", "1234567890123"), LicenseClient(app, "other").subject("1", "1234567890123"))
    }

    @Test
    fun cachedReturnsTheLastCheckAndNothingForMissingOrBrokenEntries() {
        // The gate is switched off first so that check may reach the server.
        DemoNetworkGate.setActive(false)
        assertNull(client.cached("1", "7701234567"))
        val checked = client.check("1", "7701234567")
        assertEquals("expired", checked.status)
        // Seller 9 reads the entry stored after seller 1's check, because the cache is keyed by
        // the INN-based subject.
        assertEquals(checked, client.cached("9", "7701234567"))
        app.getSharedPreferences("afz_fbs_license_v1", Context.MODE_PRIVATE).edit()
            .putString(client.subject("1", "7701234567"), """{"status":"active","expiresAt":5}""").commit()
        assertNull(client.cached("1", "7701234567"))
    }

    @Test
    fun graceAfterAFailedCheckLastsSeventyTwoHoursOfAPermittingState() {
        val now = 1_000_000_000_000L
        val hours72 = 72 * 3_600_000L
        // Grace holds when the last check is exactly 72 hours old and ends one millisecond later.
        // An expired state, or no state at all, never permits.
        assertTrue(client.permitsAfterTemporaryFailure(LicenseState("active", now + 1, now - hours72), now))
        assertFalse(client.permitsAfterTemporaryFailure(LicenseState("active", now + 1, now - hours72 - 1), now))
        assertFalse(client.permitsAfterTemporaryFailure(LicenseState("expired", now + 1, now), now))
        assertFalse(client.permitsAfterTemporaryFailure(null, now))
    }
}
