package com.calravel.feature.appblock

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

import com.calravel.core.data.SettingsRepository

/**
 * Pravila blokiranja aplikacija: što je blokirano i je li naša usluga pristupačnosti uključena.
 */
object AppBlockRules {

    /** Društvene mreže (kategorija "social"): dok je kategorija uključena, blokirane su. */
    val SOCIAL_PACKAGES: Set<String> = setOf(
        "com.zhiliaoapp.musically",      // TikTok
        "com.ss.android.ugc.trill",      // TikTok (Azija)
        "com.zhiliaoapp.musically.go",   // TikTok Lite
        "com.instagram.android",
        "com.instagram.lite",
        "com.snapchat.android",
        "com.facebook.katana",
        "com.facebook.lite",
        "com.twitter.android",           // X
    )

    /** Ključ kategorije društvenih mreža u BlocklistCategories (zadano uključena). */
    private const val SOCIAL_KEY = "social"

    /** Roditelj ga je blokirao, ili je društvena mreža dok je kategorija uključena. */
    fun isBlocked(settings: SettingsRepository, pkg: String): Boolean =
        pkg in settings.blockedAppsExtra ||
            (pkg in SOCIAL_PACKAGES && settings.categoryEnabled(SOCIAL_KEY, true))

    /** Je li [AppBlockService] uključen u postavkama pristupačnosti. */
    fun isServiceEnabled(context: Context): Boolean {
        val ours = ComponentName(context, AppBlockService::class.java)
        val raw = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        return raw.split(':').any { ComponentName.unflattenFromString(it.trim()) == ours }
    }
}
