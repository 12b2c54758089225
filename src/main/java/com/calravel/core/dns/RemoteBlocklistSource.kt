/*
 * Downloads each configured list URL, keeps a per-URL copy plus its Last-Modified value on disk,
 * and parses every usable copy into one shared set via EmbeddedBlocklistSource.parseInto. refresh
 * visits the URLs in order, and a URL whose request fails still contributes its disk copy if that
 * copy parses. The merged set is then saved through UserListsRepository, with count and time
 * stored in SettingsRepository, unless nothing was downloaded and the size is unchanged.
 */
package com.calravel.core.dns

import android.content.Context
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.UserListsRepository
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Skida javne blokirajuće liste i spaja ih u jedan skup domena.
 * Koristi If-Modified-Since — kad se ništa nije promenilo, ne skida ništa ponovo.
 * Ako skidanje padne (nema mreže), ostaju keširane (poslednje dobre) liste.
 */
class RemoteBlocklistSource(
    context: Context,
    private val urls: List<String>,
    private val settings: SettingsRepository,
    private val userLists: UserListsRepository,
) {
    private val appContext = context.applicationContext
    /**
     * Created at construction; each URL maps to a .txt body and a .lm header file named by hash.
     */
    private val cacheDir = File(appContext.filesDir, "listcache").apply { mkdirs() }

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    sealed class Result {
        data class Updated(val count: Int) : Result()
        object NotModified : Result()
        data class Failed(val reason: String) : Result()
    }

    fun refresh(): Result {
        // With no URLs the stored remote list is cleared and Updated(0) is returned without any
        // network call.
        if (urls.isEmpty()) {
            userLists.saveRemote(emptyList())
            settings.listRemoteCount = 0
            settings.listUpdatedAt = System.currentTimeMillis()
            return Result.Updated(0)
        }

        val union = HashSet<String>(250_000)
        var anySuccessFetch = false
        var anyNetworkChange = false
        var lastError = ""

        for (url in urls) {
            val cacheFile = File(cacheDir, "l_" + hash(url) + ".txt")
            val metaFile = File(cacheDir, "l_" + hash(url) + ".lm")
            try {
                val req = Request.Builder().url(url).get()
                // The conditional header is sent only when both files exist; an empty .lm (server
                // gave no Last-Modified) means a full download every time.
                if (cacheFile.exists() && metaFile.exists()) {
                    val lm = metaFile.readText().trim()
                    if (lm.isNotEmpty()) req.header("If-Modified-Since", lm)
                }
                client.newCall(req.build()).execute().use { resp ->
                    if (resp.code == 304 && cacheFile.exists()) {
                        cacheFile.bufferedReader().use { EmbeddedBlocklistSource.parseInto(it, union) }
                    } else if (resp.isSuccessful) {
                        // The body goes to a .tmp file first, so a failed or short download never
                        // overwrites the last good copy.
                        val tmp = File(cacheDir, cacheFile.name + ".tmp")
                        resp.body?.byteStream()?.use { tmp.outputStream().use { out -> it.copyTo(out) } }
                        // A body under 100 bytes is rejected; the throw lands in the catch below,
                        // which reuses the older cached copy.
                        if (tmp.length() < 100) { tmp.delete(); throw IllegalStateException("prazan odgovor") }
                        if (!tmp.renameTo(cacheFile)) { tmp.copyTo(cacheFile, overwrite = true); tmp.delete() }
                        metaFile.writeText(resp.header("Last-Modified") ?: "")
                        cacheFile.bufferedReader().use { EmbeddedBlocklistSource.parseInto(it, union) }
                        anyNetworkChange = true
                    } else {
                        throw IllegalStateException("HTTP ${resp.code}")
                    }
                }
                // Reached only when the response block finished without throwing.
                anySuccessFetch = true
            } catch (e: Exception) {
                // Only the last failing URL's message survives into Failed.
                lastError = e.message ?: "greška"
                // sačuvaj ono što je već keširano (ako postoji)
                if (cacheFile.exists()) {
                    try {
                        cacheFile.bufferedReader().use { EmbeddedBlocklistSource.parseInto(it, union) }
                        anySuccessFetch = true
                    } catch (_: Exception) {
                    }
                }
            }
        }

        if (!anySuccessFetch) return Result.Failed(lastError.ifEmpty { "nedostupno" })

        // Example: every URL answers 304, union has 120000 entries, stored count is 120000 and the
        // remote file exists, so only the timestamp changes. Cache fallbacks after errors also
        // leave anyNetworkChange false.
        if (!anyNetworkChange && union.size == settings.listRemoteCount && userLists.remoteFilePath.exists()) {
            settings.listUpdatedAt = System.currentTimeMillis()
            return Result.NotModified
        }
        userLists.saveRemote(union)
        settings.listRemoteCount = union.size
        settings.listUpdatedAt = System.currentTimeMillis()
        return Result.Updated(union.size)
    }

    private fun hash(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        // The first 6 digest bytes become 12 hex characters.
        return md.digest(s.toByteArray()).take(6).joinToString("") { "%02x".format(it) }
    }
}
