/*
 * Checks a seller's license against a remote service and keeps the last answer in private shared
 * preferences. Each call first derives an anonymous subject hash from the seller's INN or seller
 * id. check() posts that hash with the product name, parses the status and expiry, stores them
 * under the hash and returns them. cached() reads the stored copy back without any network, and
 * permitsAfterTemporaryFailure() decides whether such a copy may still be used when a check fails.
 */
package ru.bratador.wbfbs

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject

class LicenseClient(context: Context, private val product: String) {
    private val prefs: SharedPreferences = context.getSharedPreferences("afz_fbs_license_v1", Context.MODE_PRIVATE)

    fun subject(sellerId: String, inn: String): String {
        // Only 10 to 12 digits count as an INN once non-digits are stripped, e.g. "77 0123-4567"
        // becomes "7701234567"; anything else falls back to product and seller id, so the hash and
        // cache key change once a valid INN is added.
        val normalizedInn = inn.filter(Char::isDigit).takeIf { it.length in 10..12 }
        val stable = normalizedInn ?: "$product|$sellerId"
        return MessageDigest.getInstance("SHA-256")
            .digest("afz-fbs-v1|$stable".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun cached(sellerId: String, inn: String): LicenseState? {
        // A missing or unparsable entry yields null rather than an exception.
        val json = prefs.getString(subject(sellerId, inn), null) ?: return null
        return runCatching {
            val value = JSONObject(json)
            LicenseState(
                status = value.getString("status"),
                expiresAt = value.getLong("expiresAt"),
                checkedAt = value.getLong("checkedAt"),
            )
        }.getOrNull()
    }

    fun check(sellerId: String, inn: String): LicenseState {
        val hash = subject(sellerId, inn)
        // Runs after hashing and before the connection is built, so if it throws, no request is
        // sent.
        DemoNetworkGate.requireLive()
        val connection = (URL(System.getProperty("wbfbs.license", "https://license.example") + "/fbs-api/v1/license/check").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        val body = JSONObject().put("product", product).put("subject_hash", hash)
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val response = stream?.use { it.readBytes() } ?: ByteArray(0)
        // The body is read and its stream closed before this throws an IllegalStateException for
        // any non-2xx status.
        if (status !in 200..299) error("Сервер лицензий временно недоступен (HTTP $status).")
        val value = JSONObject(response.toString(Charsets.UTF_8))
        // checkedAt comes from the device clock, and expires_at must be an ISO-8601 instant or
        // Instant.parse throws.
        val state = LicenseState(
            status = value.getString("status"),
            expiresAt = Instant.parse(value.getString("expires_at")).toEpochMilli(),
            checkedAt = System.currentTimeMillis()
        )
        prefs.edit().putString(hash, JSONObject()
            .put("status", state.status)
            .put("expiresAt", state.expiresAt)
            .put("checkedAt", state.checkedAt)
            .toString()).apply()
        return state
    }

    fun permitsAfterTemporaryFailure(state: LicenseState?, now: Long = System.currentTimeMillis()): Boolean {
        // 72 hours is 259,200,000 ms; an unexpired trial or active state that was last checked 80
        // hours ago is refused, and a null state gives false.
        val maxOfflineGraceMillis = ChronoUnit.HOURS.duration.toMillis() * 72
        return state?.permitsNewAssembly(now) == true && state.checkedAt >= now - maxOfflineGraceMillis
    }
}
