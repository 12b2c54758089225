/*
 * Keeps the app's small settings in one private SharedPreferences file. Each property reads its
 * key with a default on every get and writes through apply() on every set, so nothing is cached in
 * the object and a missing key simply yields the default. Pairing, role, license, consent, DNS and
 * list-sync values are independent keys. The device ID is created on its first read and then
 * reused. The daily blocked counter resets itself whenever blockedToday or addBlocked finds that
 * the stored day stamp differs from today's.
 */
package com.calravel.core.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.Calendar
import java.util.UUID

/**
 * Küçük ayarlar: sayaçlar + ebeveyn–çocuk rol/aile/bağlantı.
 */
class SettingsRepository(context: Context) {

    /**
     * All settings in this class share the single private "calravel" prefs file.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("calravel", Context.MODE_PRIVATE)
    /**
     * Used only by stableDeviceId to reach the ContentResolver; the application context outlives
     * any Activity passed to the constructor.
     */
    private val appContext: Context = context.applicationContext

    // ───── Rol / aile / bağlantı (ebeveyn–çocuk senkron) ─────

    var role: String
        get() = prefs.getString(KEY_ROLE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ROLE, v).apply()   // ROLE_PARENT | ROLE_CHILD | ""

    /**
     * An empty role, or any string other than the two constants, makes both isParent and isChild
     * false.
     */
    val isParent: Boolean get() = role == ROLE_PARENT
    val isChild: Boolean get() = role == ROLE_CHILD

    /**
     * An empty string means no family is stored; isPaired depends on this.
     */
    var familyId: String
        get() = prefs.getString(KEY_FAMILY_ID, "") ?: ""
        set(v) = prefs.edit().putString(KEY_FAMILY_ID, v).apply()

    /**
     * Like familyId, this reads as empty after clearPairing.
     */
    var apiToken: String
        get() = prefs.getString(KEY_API_TOKEN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_API_TOKEN, v).apply()

    /**
     * Both values must be non-empty, so a family ID without a token still counts as unpaired.
     */
    val isPaired: Boolean get() = familyId.isNotEmpty() && apiToken.isNotEmpty()

    // Bu cihazın (çocuk) adı; kırpılarak saklanır.
    var childName: String
        get() = prefs.getString(KEY_CHILD_NAME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_CHILD_NAME, v.trim()).apply()

    // Uzaktan ayar parmak izi.
    var remoteConfigSig: String
        get() = prefs.getString(KEY_REMOTE_CFG_SIG, "") ?: ""
        set(v) = prefs.edit().putString(KEY_REMOTE_CFG_SIG, v).apply()

    // Servis PIN'i; kırpılarak saklanır.
    var servicePin: String
        get() = prefs.getString(KEY_SERVICE_PIN, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SERVICE_PIN, v.trim()).apply()

    // Son görülen sunucu engel-listesi hash'i.
    var serverAppsHash: String
        get() = prefs.getString(KEY_SERVER_APPS_HASH, "") ?: ""
        set(v) = prefs.edit().putString(KEY_SERVER_APPS_HASH, v).apply()

    // Son tetiklenen güncellemenin sürüm kodu.
    var updateTriggeredCode: Int
        get() = prefs.getInt(KEY_UPD_CODE, 0)
        set(v) = prefs.edit().putInt(KEY_UPD_CODE, v).apply()

    // O tetiğin zaman damgası.
    var updateTriggeredAt: Long
        get() = prefs.getLong(KEY_UPD_AT, 0L)
        set(v) = prefs.edit().putLong(KEY_UPD_AT, v).apply()

    // Son uygulanan ayarın zaman damgası.
    var cfgAppliedAt: Long
        get() = prefs.getLong(KEY_CFG_APPLIED_AT, 0L)
        set(v) = prefs.edit().putLong(KEY_CFG_APPLIED_AT, v).apply()

    // Uzak ayar uygulanamadığında son hata.
    var cfgLastError: String
        get() = prefs.getString(KEY_CFG_ERROR, "") ?: ""
        set(v) = prefs.edit().putString(KEY_CFG_ERROR, v).apply()

    // Ek olarak engellenecek uygulama paketleri.
    var blockedAppsExtra: Set<String>
        get() = prefs.getStringSet(KEY_BLOCKED_APPS, emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet(KEY_BLOCKED_APPS, v.toSet()).apply()

    // Uygulama engelleme kümülatif sayacı.
    var appBlockedCount: Int
        get() = prefs.getInt(KEY_APPBLOCK_COUNT, 0)
        set(v) = prefs.edit().putInt(KEY_APPBLOCK_COUNT, v).apply()

    /**
     * Reads the current count through the getter and writes it back plus one. apply() updates the
     * in-memory preferences at once, so the next read already sees the new value.
     */
    fun addAppBlocked() { prefs.edit().putInt(KEY_APPBLOCK_COUNT, appBlockedCount + 1).apply() }

    /** Eşleşmeyi ve uygulanmış ayar parmak izini siler. Rol cihazda kalır. */
    fun clearPairing() {
        // Only these three keys are removed. The role, childName, servicePin and serverAppsHash
        // survive, while isPaired turns false and remoteConfigSig reads as empty.
        prefs.edit()
            .remove(KEY_FAMILY_ID).remove(KEY_API_TOKEN).remove(KEY_REMOTE_CFG_SIG)
            .apply()
    }

    // ───── Genel ayarlar ─────

    var protectionEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_ENABLED, v).apply()

    // Geçici duraklatma bitişi (0 = yok).
    var pausedUntil: Long
        get() = prefs.getLong(KEY_PAUSED_UNTIL, 0L)
        set(v) = prefs.edit().putLong(KEY_PAUSED_UNTIL, v).apply()

    // İlk açılış karşılama/onboarding tamamlandı mı.
    var onboardingDone: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING, false)
        set(v) = prefs.edit().putBoolean(KEY_ONBOARDING, v).apply()

    // Tema modu (varsayılan 0).
    var themeMode: Int
        get() = prefs.getInt(KEY_THEME, 0)
        set(v) = prefs.edit().putInt(KEY_THEME, v).apply()

    // Otomatik güncelleme aç/kapa (varsayılan açık).
    var autoUpdate: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE, true)
        set(v) = prefs.edit().putBoolean(KEY_AUTO_UPDATE, v).apply()

    // Sağlık (telemetri) gönderimi aç/kapa (varsayılan açık).
    var heartbeatEnabled: Boolean
        get() = prefs.getBoolean(KEY_HEARTBEAT, true)
        set(v) = prefs.edit().putBoolean(KEY_HEARTBEAT, v).apply()

    // Genel DNS yakalama aç/kapa (varsayılan açık).
    var interceptPublicDns: Boolean
        get() = prefs.getBoolean(KEY_INTERCEPT_DNS, true)
        set(v) = prefs.edit().putBoolean(KEY_INTERCEPT_DNS, v).apply()

    // Kategori toggle'ları. Dokunulmadıysa verilen varsayılan geçer.
    fun categoryEnabled(key: String, default: Boolean): Boolean =
        prefs.getBoolean("cat_$key", default)

    /**
     * Category flags share the prefs file under a "cat_" prefix, so key "x" is stored as "cat_x".
     * Until this is called, categoryEnabled returns whatever default its caller passes.
     */
    fun setCategoryEnabled(key: String, enabled: Boolean) {
        prefs.edit().putBoolean("cat_$key", enabled).apply()
    }

    // Kayıt bilgileri; kırpılarak saklanır.
    var ownerEmail: String
        get() = prefs.getString(KEY_EMAIL, "") ?: ""
        set(v) = prefs.edit().putString(KEY_EMAIL, v.trim()).apply()

    /**
     * Trimmed on write like ownerEmail, so " x " is stored as "x".
     */
    var ownerFirstName: String
        get() = prefs.getString(KEY_FNAME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_FNAME, v.trim()).apply()

    var ownerLastName: String
        get() = prefs.getString(KEY_LNAME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LNAME, v.trim()).apply()

    // Pazarlama rızası. Varsayılan kapalı. Açıkken zaman damgası da tutulur.
    var marketingConsent: Boolean
        get() = prefs.getBoolean(KEY_CONSENT, false)
        set(v) = prefs.edit().putBoolean(KEY_CONSENT, v)
            .putLong(KEY_CONSENT_AT, if (v) System.currentTimeMillis() else 0L).apply()

    /**
     * Written in the same edit as marketingConsent, so it is 0 whenever consent is off or was
     * never given, and it holds the time of the last switch to true otherwise.
     */
    val consentAt: Long get() = prefs.getLong(KEY_CONSENT_AT, 0L)

    // Rıza sorusu gösterildi mi.
    var consentAsked: Boolean
        get() = prefs.getBoolean(KEY_CONSENT_ASKED, false)
        set(v) = prefs.edit().putBoolean(KEY_CONSENT_ASKED, v).apply()

    // ───── Lisans ─────

    var licenseKey: String
        get() = prefs.getString(KEY_LIC_KEY, "") ?: ""
        set(v) = prefs.edit().putString(KEY_LIC_KEY, v.trim().uppercase()).apply()

    /**
     * Stored separately from licenseKey; nothing here links this flag to the stored key. The key
     * itself is saved trimmed and uppercased, so " ab-12 " becomes "AB-12".
     */
    var licenseActivated: Boolean
        get() = prefs.getBoolean(KEY_LIC_ACTIVE, false)
        set(v) = prefs.edit().putBoolean(KEY_LIC_ACTIVE, v).apply()

    /**
     * Defaults to 0 until a check time is written.
     */
    var licenseCheckedAt: Long
        get() = prefs.getLong(KEY_LIC_CHECKED, 0L)
        set(v) = prefs.edit().putLong(KEY_LIC_CHECKED, v).apply()

    /**
     * Defaults to 0 when no expiry has been stored.
     */
    var licenseExpiresAt: Long
        get() = prefs.getLong(KEY_LIC_EXPIRES, 0L)
        set(v) = prefs.edit().putLong(KEY_LIC_EXPIRES, v).apply()

    /** Ailenin oluşturulma anı (0 = bilinmiyor). */
    var familyCreatedAt: Long
        get() = prefs.getLong(KEY_FAMILY_CREATED, 0L)
        set(v) = prefs.edit().putLong(KEY_FAMILY_CREATED, v).apply()

    // Kurtarma seçenekleri.
    var recoveryFmm: Boolean
        get() = prefs.getBoolean(KEY_REC_FMM, false)
        set(v) = prefs.edit().putBoolean(KEY_REC_FMM, v).apply()

    /**
     * This and the other recovery flags default to false and are independent keys.
     */
    var recoveryFind: Boolean
        get() = prefs.getBoolean(KEY_REC_FIND, false)
        set(v) = prefs.edit().putBoolean(KEY_REC_FIND, v).apply()

    var recoverySmart: Boolean
        get() = prefs.getBoolean(KEY_REC_SMART, false)
        set(v) = prefs.edit().putBoolean(KEY_REC_SMART, v).apply()

    var recoveryFinger: Boolean
        get() = prefs.getBoolean(KEY_REC_FINGER, false)
        set(v) = prefs.edit().putBoolean(KEY_REC_FINGER, v).apply()

    // ───── Cihaz kimliği + gelişmiş ayarlar ─────

    // Bu cihazın kararlı kimliği — ilk erişimde türetilip saklanır. ANDROID_ID uygunsa
    // "and-" önekiyle o, değilse rastgele UUID parçası.
    val deviceId: String get() = prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotEmpty() }
        ?: stableDeviceId().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    /**
     * Returns "and-" plus up to 20 letters and digits taken from ANDROID_ID. If that value is
     * unusable, it returns the first 12 characters of a random UUID, which are 8 hex digits, a
     * hyphen and 3 more hex digits. Because the fallback changes on every call, deviceId stores
     * the first result and later reads return that stored value.
     */
    private fun stableDeviceId(): String {
        val aid = try {
            // Any exception from the settings provider becomes null, which sends the code to the
            // UUID fallback.
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) { null }
        // The length check runs both before and after filtering. An ID of 8 characters that
        // contains punctuation can therefore still fall back to a UUID.
        if (!aid.isNullOrBlank() && aid.length >= 8 && aid != "9774d56d682e549c") {
            // Bilinen hatalı ANDROID_ID değeri dışlanır; yalnız harf/rakam tutulur.
            val clean = aid.filter { char -> char.isLetterOrDigit() }
            // take(20) caps the tail, so a 16-character ID gives a 20-character result and a
            // 30-character ID is cut to 20 after the prefix.
            if (clean.length >= 8) return "and-" + clean.take(20)
        }
        // Reached when ANDROID_ID is null, blank, too short or the excluded value, or when too few
        // letters and digits remain after filtering.
        return UUID.randomUUID().toString().substring(0, 12)
    }

    // Kullanıcı seçimli DoH sunucusu (varsayılan Quad9).
    var dohUpstream: String
        get() = prefs.getString(KEY_UPSTREAM, null) ?: "https://dns.quad9.net/dns-query"
        set(v) = prefs.edit().putString(KEY_UPSTREAM, v).apply()

    // Bildirim izleme aç/kapa — varsayılan kapalı.
    var notifMonitorEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIF_ON, false)
        set(v) = prefs.edit().putBoolean(KEY_NOTIF_ON, v).apply()

    // Engellenen bildirim sayacı.
    var notifBlockedCount: Int
        get() = prefs.getInt(KEY_NOTIF_COUNT, 0)
        set(v) = prefs.edit().putInt(KEY_NOTIF_COUNT, v).apply()

    /**
     * Same read-then-increment pattern as addAppBlocked, applied to the notification counter.
     */
    fun addNotifBlocked() { prefs.edit().putInt(KEY_NOTIF_COUNT, notifBlockedCount + 1).apply() }

    // Uzak liste ETag'i, güncelleme anı ve kayıt sayısı.
    var listEtag: String?
        get() = prefs.getString(KEY_LIST_ETAG, null)
        set(v) = prefs.edit().putString(KEY_LIST_ETAG, v).apply()

    /**
     * Defaults to 0 until a list update has been recorded.
     */
    var listUpdatedAt: Long
        get() = prefs.getLong(KEY_LIST_UPDATED, 0L)
        set(v) = prefs.edit().putLong(KEY_LIST_UPDATED, v).apply()

    /**
     * Defaults to 0 until a list count has been recorded.
     */
    var listRemoteCount: Int
        get() = prefs.getInt(KEY_LIST_COUNT, 0)
        set(v) = prefs.edit().putInt(KEY_LIST_COUNT, v).apply()

    // ───── Engellenen sayaçları ─────

    val blockedTotal: Long get() = prefs.getLong(KEY_TOTAL, 0L)

    /**
     * This getter has a side effect: on a new day it first writes today's stamp and resets the
     * daily count to 0.
     */
    val blockedToday: Long get() { rolloverIfNewDay(); return prefs.getLong(KEY_TODAY, 0L) }

    /**
     * Zero or negative counts are ignored. Rolling over first keeps yesterday's count from being
     * added to today's total.
     */
    fun addBlocked(count: Int) {
        if (count <= 0) return
        rolloverIfNewDay()
        // The rollover's apply() has already reset the in-memory today value, so this read starts
        // from 0 on a new day. Both counters change in one edit.
        prefs.edit()
            .putLong(KEY_TOTAL, prefs.getLong(KEY_TOTAL, 0L) + count)
            .putLong(KEY_TODAY, prefs.getLong(KEY_TODAY, 0L) + count)
            .apply()
    }

    private fun rolloverIfNewDay() {
        val day = dayStamp()
        // The default of -1 never matches a real stamp, so the first call always initialises the
        // day and clears the daily count.
        if (prefs.getInt(KEY_DAY, -1) != day) {
            prefs.edit().putInt(KEY_DAY, day).putLong(KEY_TODAY, 0L).apply()
        }
    }

    private fun dayStamp(): Int {
        val c = Calendar.getInstance()
        // Uses the device's current time zone. Day 45 of year Y gives Y*1000+45, and because
        // DAY_OF_YEAR is at most 366 each day has its own stamp. A clock or time-zone change that
        // alters the local day also triggers a reset.
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * These strings are the names stored on disk. Changing one makes previously saved values
     * unreadable, and each property falls back to its default. ROLE_PARENT and ROLE_CHILD are
     * public so that callers can set role.
     */
    companion object {
        private const val KEY_ENABLED = "protection_enabled"
        private const val KEY_TOTAL = "blocked_total"
        private const val KEY_TODAY = "blocked_today"
        private const val KEY_DAY = "blocked_day"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_ROLE = "role"
        private const val KEY_FAMILY_ID = "family_id"
        private const val KEY_API_TOKEN = "api_token"
        private const val KEY_REMOTE_CFG_SIG = "remote_cfg_sig"
        private const val KEY_SERVICE_PIN = "service_pin"
        private const val KEY_SERVER_APPS_HASH = "server_apps_hash"
        private const val KEY_UPD_CODE = "upd_triggered_code"
        private const val KEY_UPD_AT = "upd_triggered_at"
        private const val KEY_CFG_APPLIED_AT = "cfg_applied_at"
        private const val KEY_CFG_ERROR = "cfg_error"
        private const val KEY_CHILD_NAME = "child_name"
        private const val KEY_BLOCKED_APPS = "blocked_apps_extra"
        private const val KEY_APPBLOCK_COUNT = "appblock_count"
        private const val KEY_PAUSED_UNTIL = "paused_until"
        private const val KEY_ONBOARDING = "onboarding_done"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_UPSTREAM = "doh_upstream"
        private const val KEY_INTERCEPT_DNS = "intercept_public_dns"
        private const val KEY_NOTIF_ON = "notif_monitor"
        private const val KEY_NOTIF_COUNT = "notif_blocked_count"
        private const val KEY_LIST_ETAG = "list_etag"
        private const val KEY_LIST_UPDATED = "list_updated_at"
        private const val KEY_LIST_COUNT = "list_remote_count"
        private const val KEY_AUTO_UPDATE = "auto_update"
        private const val KEY_HEARTBEAT = "heartbeat_enabled"
        /**
         * Declared here but read by the heartbeat properties below the companion.
         */
        private const val KEY_HB_LAST_JSON = "hb_last_json"
        private const val KEY_HB_LAST_AT = "hb_last_at"
        private const val KEY_EMAIL = "owner_email"
        private const val KEY_FNAME = "owner_fname"
        private const val KEY_LNAME = "owner_lname"
        private const val KEY_CONSENT = "marketing_consent"
        private const val KEY_CONSENT_AT = "marketing_consent_at"
        private const val KEY_CONSENT_ASKED = "marketing_consent_asked"
        private const val KEY_LIC_KEY = "license_key"
        private const val KEY_LIC_ACTIVE = "license_activated"
        private const val KEY_LIC_CHECKED = "license_checked_at"
        private const val KEY_LIC_EXPIRES = "license_expires_at"
        private const val KEY_FAMILY_CREATED = "family_created_at"
        private const val KEY_REC_FMM = "rec_fmm"
        private const val KEY_REC_FIND = "rec_find"
        private const val KEY_REC_SMART = "rec_smart"
        private const val KEY_REC_FINGER = "rec_finger"
        const val ROLE_PARENT = "parent"
        const val ROLE_CHILD = "child"
    }

    // ───── Son sağlık (telemetri) kaydı ─────
    var lastHeartbeatJson: String
        get() = prefs.getString(KEY_HB_LAST_JSON, "") ?: ""
        set(v) = prefs.edit().putString(KEY_HB_LAST_JSON, v).apply()
    /**
     * Defaults to 0 until a heartbeat time has been saved.
     */
    var lastHeartbeatAt: Long
        get() = prefs.getLong(KEY_HB_LAST_AT, 0L)
        set(v) = prefs.edit().putLong(KEY_HB_LAST_AT, v).apply()

}
