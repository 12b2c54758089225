/*
 * Posts the owner's name, email and consent fields, plus device model and app version, as JSON to
 * a registration endpoint. enqueue schedules RegistrationWorker as unique work named "register"
 * that runs only on a connected network. The worker calls send and retries whenever it returns
 * false, so send reports true when there is no usable email yet, letting the job finish instead of
 * retrying endlessly.
 */
package com.calravel.core.data

import android.content.Context
import android.os.Build

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.calravel.BuildConfig

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Javlja serveru podatke o vlasniku Čuvara (ime, e-mail, privolu). Šalje se
 * preko Androidovog WorkManager-a, kad je mreža dostupna.
 */
object Registration {

    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val json = "application/json; charset=utf-8".toMediaType()

    /** Šalje registraciju; vraća true i kad još nema valjanog e-maila. */
    fun send(context: Context): Boolean {
        val settings = SettingsRepository(context)
        val email = settings.ownerEmail.trim()
        // Any non-blank string containing "@" passes, so "a@" counts as an email. Returning true
        // here marks the job as done.
        if (email.isBlank() || !email.contains("@")) return true  // nema se još za koga slati

        return try {
            val body = JSONObject().apply {
                put("deviceId", settings.deviceId)
                put("email", email)
                put("firstName", settings.ownerFirstName)
                put("lastName", settings.ownerLastName)
                put("marketingConsent", settings.marketingConsent)
                put("consentAt", settings.consentAt)
                put("versionName", BuildConfig.VERSION_NAME)
                put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            }.toString()

            val request = Request.Builder()
                .url("https://registracija.example/calravel/api/register.php")
                .header("X-Calravel-Key", "YOUR_API_KEY")
                .post(body.toRequestBody(json))
                .build()

            // Any non-2xx status gives false, which makes the worker retry. The response body is
            // ignored.
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            // Network or serialisation errors also give false, so they are retried once
            // connectivity constraints are met again.
            false
        }
    }

    /** Zakazuje javljanje za trenutak kad je mreža spojena. */
    fun enqueue(context: Context) {
        val request = OneTimeWorkRequest.Builder(RegistrationWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // REPLACE cancels any pending or running "register" job and starts this one, so repeated
        // calls leave at most one queued job.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "register",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
