/*
 * Activates and rechecks a license key against a remote verify endpoint, and answers license and
 * trial questions offline from SettingsRepository. activate and revalidate both go through call,
 * which posts key and deviceId and maps the JSON reply, or any failure, into Result. They then
 * write the stored license key, activation flag, expiry and check time. isLicensed and
 * trialDaysLeft only read stored values and the clock. Both network methods block the calling
 * thread for up to the 20-second call timeout.
 */
package com.calravel.core.data

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/** Licenca se provjerava na poslužitelju. */
object LicenseManager {

    const val BUY_URL = "https://licenca.example/proizvod/calravel"
    const val TRIAL_DAYS = 14

    /**
     * expiresAt is in epoch seconds, and 0 means no expiry, which is how isLicensed reads it.
     * reason holds codes such as "empty", "network" or whatever the server returns.
     */
    data class Result(val ok: Boolean, val message: String, val reason: String = "", val expiresAt: Long = 0)

    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()

    /** Korisnik upiše ključ. Na uspjeh zapiše activated + rok valjanosti. */
    fun activate(context: Context, key: String): Result {
        val settings = SettingsRepository(context)
        /**
         * Turns " ab cd-12 " into "ABCD-12". Only spaces are removed, so dashes and other
         * separators are sent as typed.
         */
        val cleaned = key.trim().uppercase().replace(" ", "")
        if (cleaned.isEmpty()) {
            return Result(false, "Upišite licencni ključ.", "empty")
        }
        /**
         * Nothing is stored on failure, so a rejected key leaves any earlier activation untouched.
         */
        val res = call(cleaned, settings.deviceId)
        if (res.ok) {
            settings.licenseKey = cleaned
            settings.licenseActivated = true
            settings.licenseExpiresAt = res.expiresAt
            settings.licenseCheckedAt = System.currentTimeMillis()
        }
        return res
    }

    /** Periodična revalidacija aktivirane licence. */
    fun revalidate(context: Context) {
        val settings = SettingsRepository(context)
        if (!settings.licenseActivated) return
        val key = settings.licenseKey
        if (key.isEmpty()) return
        val res = call(key, settings.deviceId)
        // The check time is stamped on every attempt, including network failures.
        settings.licenseCheckedAt = System.currentTimeMillis()
        if (res.ok) {
            settings.licenseExpiresAt = res.expiresAt
        } else if (res.reason == "revoked" || res.reason == "not_found" || res.reason == "expired") {
            // Trajno nevažeće / ugašeno — zaključaj. Ostali razlozi (npr. "network") ne mijenjaju stanje.
            settings.licenseActivated = false
            // Expiry is overwritten only for "expired" with a positive value, so a "revoked"
            // answer keeps the previously stored date.
            if (res.reason == "expired" && res.expiresAt > 0) settings.licenseExpiresAt = res.expiresAt
        }
    }

    /** Je li licenca aktivna (i nije istekla)? expiresAt u sekundama; 0 = bez isteka. */
    fun isLicensed(settings: SettingsRepository): Boolean {
        if (!settings.licenseActivated) return false
        val exp = settings.licenseExpiresAt
        // expiresAt is in seconds and is converted to milliseconds before the comparison; an
        // expiry equal to the current time already counts as expired.
        return exp == 0L || exp * 1000 > System.currentTimeMillis()
    }

    /** Preostali probni dani (zaokruženo gore), -1 ako probni rok još nije pokrenut. */
    fun trialDaysLeft(settings: SettingsRepository): Int {
        val created = settings.familyCreatedAt
        if (created <= 0) return -1
        // familyCreatedAt is treated as seconds, and the trial ends 14 × 86,400 = 1,209,600 s
        // after it.
        val ends = created + TRIAL_DAYS * 86400L
        val now = System.currentTimeMillis() / 1000
        val left = ends - now
        if (left <= 0) return 0
        // Rounds up, so 86,401 s left gives 2 and 86,400 s gives 1. Any non-positive remainder
        // returned 0 above instead of a negative value.
        return ((left + 86399) / 86400).toInt()
    }

    private fun call(key: String, device: String): Result {
        return try {
            val body = FormBody.Builder()
                .add("key", key)
                .add("device", device)
                .build()
            val request = Request.Builder()
                .url("https://licenca.example/api/license/verify")
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // An empty body gives a "network" result whatever the HTTP status. A non-JSON body
                // throws in JSONObject and also ends as "network" through the catch.
                if (raw.isBlank()) return Result(false, "Nema odgovora poslužitelja. Provjerite internet.", "network")
                val json = JSONObject(raw)
                val ok = json.optBoolean("ok", false)
                val msg = json.optString("message", if (ok) "Licenca je važeća." else "Ključ nije prihvaćen.")
                val reason = json.optString("reason", "")
                // Missing fields fall back to ok=false, a message matching ok, an empty reason and
                // expiresAt 0, which isLicensed reads as no expiry.
                val expires = json.optLong("expiresAt", 0)
                Result(ok, msg, reason, expires)
            }
        } catch (e: Exception) {
            Result(false, "Ne mogu provjeriti ključ (nema interneta?). Pokušajte ponovno.", "network")
        }
    }
}
