package com.calravel.feature.appblock

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

import com.calravel.core.data.SettingsRepository

/**
 * Usluga pristupačnosti (appblock_service_label / appblock_service_desc): kad blokirana aplikacija
 * dođe u prvi plan, vraća korisnika na početni zaslon i broji blokadu.
 */
class AppBlockService : AccessibilityService() {

    private val settings by lazy { SettingsRepository(this) }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        if (AppBlockRules.isBlocked(settings, pkg)) {
            performGlobalAction(GLOBAL_ACTION_HOME)
            settings.addAppBlocked()
        }
    }

    override fun onInterrupt() {}
}
