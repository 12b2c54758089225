package com.calravel.core.data

import android.content.Context
import com.calravel.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Provjera nove verzije na usluzi: GET [UPDATE_URL] vraca
 * {"versionCode":int,"versionName":str,"apkUrl":str,...}; novija je ako je versionCode veci od
 * [BuildConfig.VERSION_CODE].
 */
object UpdateChecker {

    private const val UPDATE_URL = "${BuildConfig.API_BASE}/update"

    sealed class Result {
        object UpToDate : Result()
        data class Failed(val reason: String) : Result()
        data class Available(val versionCode: Int, val versionName: String, val apkUrl: String) : Result()
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun check(context: Context): Result = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(UPDATE_URL).get().build()
        try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.Failed("HTTP ${resp.code}")
                val json = JSONObject(resp.body?.string().orEmpty())
                val code = json.getInt("versionCode")
                if (code <= BuildConfig.VERSION_CODE) Result.UpToDate
                else Result.Available(code, json.optString("versionName"), json.optString("apkUrl"))
            }
        } catch (e: Exception) {
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
    }
}
