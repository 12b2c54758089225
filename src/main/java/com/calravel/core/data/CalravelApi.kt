package com.calravel.core.data

import android.content.Context
import android.os.Build
import com.calravel.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Klijent API-ja usluge (BuildConfig.API_BASE). Roditelj i dijete šalju svoj
 * `settings.apiToken` kao Bearer token. Svi pozivi su blokirajući (pozivati s IO dispatchera).
 */
object CalravelApi {

    sealed class Res<out T> {
        data class Ok<T>(val value: T) : Res<T>()
        /** "network" kad zahtjev nije stigao do poslužitelja, inače kod greške poslužitelja. */
        data class Err(val code: String) : Res<Nothing>()
    }

    data class App(val label: String, val pkg: String)
    data class Loc(val lat: Double, val lon: Double, val accuracy: Float, val at: Long)
    data class Action(val id: Long, val type: String, val arg: String, val createdAt: Long, val done: Boolean)
    data class Place(
        val id: Long, val name: String, val lat: Double, val lon: Double,
        val radius: Int, val notifyEnter: Boolean, val notifyExit: Boolean,
    )
    data class Paired(val familyId: String, val token: String)
    data class Family(val familyId: String, val token: String, val code: String, val codeExpiresAt: Long, val createdAt: Long)
    data class PairCode(val code: String, val expiresAt: Long)

    /** Djetetove postavke kako ih drži poslužitelj (JSON), s popisima koje ekrani čitaju. */
    class ChildSettings(json: String = "{}") : JSONObject(json) {
        val allowlist: List<String> get() = strings(optJSONArray("allowlist"))
        val blocklist: List<String> get() = strings(optJSONArray("blocklist"))
        val excludedApps: List<String> get() = strings(optJSONArray("excludedApps"))
    }

    data class ChildStatus(
        val deviceId: String,
        val name: String,
        val device: String,
        val categories: Map<String, Boolean>,
        val blockedApps: List<String>,
        val apps: List<App>,
        val settings: ChildSettings,
        val protection: Boolean,
        val blockedToday: Long,
        val battery: Int,
        /** Vrijeme zadnjeg javljanja (ms); 0 = nikad. */
        val lastSeen: Long,
        val report: JSONObject?,
        val loc: Loc?,
        val actions: List<Action>,
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ───── Roditelj: obitelj i kod za uparivanje ─────

    fun createFamily(ctx: Context): Res<Family> =
        call(ctx, "POST", "/family", JSONObject(), auth = false).map {
            Family(it.getString("familyId"), it.getString("token"), it.getString("code"),
                it.optLong("codeExpiresAt"), it.optLong("createdAt"))
        }

    fun newCode(ctx: Context): Res<PairCode> =
        call(ctx, "POST", "/family/code", JSONObject()).map { PairCode(it.getString("code"), it.optLong("codeExpiresAt")) }

    // ───── Dijete: uparivanje ─────

    fun pair(ctx: Context, code: String, name: String): Res<Paired> {
        val body = JSONObject()
            .put("code", code)
            .put("name", name.trim())
            .put("deviceId", SettingsRepository(ctx).deviceId)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        return call(ctx, "POST", "/pair", body, auth = false).map { Paired(it.getString("familyId"), it.getString("token")) }
    }

    // ───── Roditelj: djeca ─────

    fun children(ctx: Context): Res<List<ChildStatus>> =
        call(ctx, "GET", "/children").map { o ->
            val arr = o.optJSONArray("children") ?: JSONArray()
            (0 until arr.length()).map { childStatus(arr.getJSONObject(it)) }
        }

    /** Spaja poslano s onim što poslužitelj već drži; izostavljeno ostaje kako je. */
    fun updateChild(ctx: Context, deviceId: String, blocked: List<String>? = null, settings: JSONObject? = null): Res<Unit> {
        val body = JSONObject()
        if (blocked != null) body.put("blocked", JSONArray(blocked))
        if (settings != null) body.put("settings", settings)
        return call(ctx, "POST", "/children/${deviceId}", body).map { }
    }

    fun setChildCategories(ctx: Context, deviceId: String, categories: Map<String, Boolean>): Res<Unit> =
        call(ctx, "POST", "/children/${deviceId}", JSONObject().put("categories", JSONObject(categories))).map { }

    fun unpairChild(ctx: Context, child: ChildStatus): Boolean =
        call(ctx, "DELETE", "/children/${child.deviceId}") is Res.Ok

    fun queueAction(ctx: Context, deviceId: String, type: String, arg: String = ""): Res<Long> =
        call(ctx, "POST", "/children/${deviceId}/actions", JSONObject().put("type", type).put("arg", arg))
            .map { it.getLong("id") }

    fun locations(ctx: Context, deviceId: String, sinceMs: Long): Res<List<Loc>> =
        call(ctx, "GET", "/children/${deviceId}/locations?since=$sinceMs").map { o ->
            val arr = o.optJSONArray("locations") ?: JSONArray()
            (0 until arr.length()).map { loc(arr.getJSONObject(it)) }
        }

    // ───── Mjesta (obitelj) ─────

    fun places(ctx: Context): Res<List<Place>> =
        call(ctx, "GET", "/places").map { o ->
            val arr = o.optJSONArray("places") ?: JSONArray()
            (0 until arr.length()).map { place(arr.getJSONObject(it)) }
        }

    /** [id] null stvara novo mjesto. */
    fun savePlace(
        ctx: Context, id: Long?, name: String, lat: Double, lon: Double,
        radius: Int, notifyEnter: Boolean, notifyExit: Boolean,
    ): Res<Place> {
        val body = JSONObject().put("name", name).put("lat", lat).put("lon", lon).put("radius", radius)
            .put("notifyEnter", notifyEnter).put("notifyExit", notifyExit)
        if (id != null) body.put("id", id)
        return call(ctx, "POST", "/places", body).map { place(it.getJSONObject("place")) }
    }

    fun deletePlace(ctx: Context, id: Long): Res<Unit> = call(ctx, "DELETE", "/places/$id").map { }

    // ───── Dijete: javljanje, radnje, lokacija ─────

    /** Odgovor: {"config":{sig,familyId,categories,blockedApps,settings},"actions":[{id,type,arg}]}. */
    fun heartbeat(ctx: Context, report: JSONObject): Res<JSONObject> =
        call(ctx, "POST", "/heartbeat", report, extraHeader = "X-Heartbeat-Key" to BuildConfig.HEARTBEAT_KEY)

    fun actionDone(ctx: Context, id: Long): Res<Unit> = call(ctx, "POST", "/actions/$id/done", JSONObject()).map { }

    fun reportLocation(ctx: Context, loc: Loc): Res<Unit> =
        call(ctx, "POST", "/location", JSONObject().put("lat", loc.lat).put("lon", loc.lon)
            .put("accuracy", loc.accuracy.toDouble()).put("at", loc.at)).map { }

    // ───── ─────

    private fun call(
        ctx: Context, method: String, path: String, body: JSONObject? = null,
        auth: Boolean = true, extraHeader: Pair<String, String>? = null,
    ): Res<JSONObject> {
        val request = Request.Builder()
            .url(BuildConfig.API_BASE + path)
            .method(method, body?.toString()?.toRequestBody(jsonType))
        if (auth) request.header("Authorization", "Bearer " + SettingsRepository(ctx).apiToken)
        extraHeader?.let { request.header(it.first, it.second) }
        return try {
            client.newCall(request.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val json = try { JSONObject(raw.ifBlank { "{}" }) } catch (e: Exception) { null }
                when {
                    response.isSuccessful && json != null -> Res.Ok(json)
                    else -> Res.Err(json?.optString("error").takeUnless { it.isNullOrEmpty() } ?: "http_${response.code}")
                }
            }
        } catch (e: IOException) {
            Res.Err("network")
        }
    }

    private inline fun <T> Res<JSONObject>.map(f: (JSONObject) -> T): Res<T> = when (this) {
        is Res.Ok -> try { Res.Ok(f(value)) } catch (e: Exception) { Res.Err("bad_answer") }
        is Res.Err -> this
    }

    private fun strings(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.optString(it) }

    private fun loc(o: JSONObject) =
        Loc(o.getDouble("lat"), o.getDouble("lon"), o.optDouble("accuracy", 0.0).toFloat(), o.optLong("at"))

    private fun place(o: JSONObject) = Place(
        o.getLong("id"), o.optString("name"), o.getDouble("lat"), o.getDouble("lon"),
        o.optInt("radius", 150), o.optBoolean("notifyEnter", true), o.optBoolean("notifyExit", true),
    )

    private fun childStatus(o: JSONObject): ChildStatus {
        val cats = o.optJSONObject("categories") ?: JSONObject()
        val apps = o.optJSONArray("apps") ?: JSONArray()
        val actions = o.optJSONArray("actions") ?: JSONArray()
        return ChildStatus(
            deviceId = o.getString("deviceId"),
            name = o.optString("name"),
            device = o.optString("device"),
            categories = cats.keys().asSequence().associateWith { cats.optBoolean(it) },
            blockedApps = strings(o.optJSONArray("blockedApps")),
            apps = (0 until apps.length()).map { apps.getJSONObject(it) }
                .map { App(it.optString("label", it.optString("pkg")), it.optString("pkg")) },
            settings = ChildSettings((o.optJSONObject("settings") ?: JSONObject()).toString()),
            protection = o.optBoolean("protection"),
            blockedToday = o.optLong("blockedToday"),
            battery = o.optInt("battery", -1),
            lastSeen = o.optLong("lastSeen"),
            report = o.optJSONObject("report"),
            loc = o.optJSONObject("loc")?.let { loc(it) },
            actions = (0 until actions.length()).map { actions.getJSONObject(it) }.map {
                Action(it.getLong("id"), it.optString("type"), it.optString("arg"), it.optLong("createdAt"), it.optBoolean("done"))
            },
        )
    }
}
