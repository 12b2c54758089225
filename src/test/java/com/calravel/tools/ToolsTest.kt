package com.calravel.tools

import android.app.Notification
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.feature.appblock.AppBlockService
import com.calravel.feature.main.MainActivity
import com.calravel.feature.main.ThemeState
import com.calravel.feature.notif.NotifMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App blocking, notification monitor, app scan and the service menu's tools. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun settings() = SettingsRepository(rule.activity)
    private fun click(id: Int) = rule.onAllNodes(hasText(s(id)) and hasClickAction()).onFirst()
        .also { runCatching { it.performScrollTo() } }.performClick()
    private fun shows(text: String) = rule.onAllNodesWithText(text).onFirst().assertExists()
    private fun back() = rule.onNodeWithContentDescription(s(R.string.action_back)).performClick()
    private fun started() = shadowOf(rule.activity).nextStartedActivity
    private fun secure(key: String, v: String) = Settings.Secure.putString(rule.activity.contentResolver, key, v)
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun childMain() {
        settings().apply { role = "child"; onboardingDone = true }
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    /** Main screen → PIN → service menu → [tile]. */
    private fun serviceTile(tile: Int) {
        childMain()
        click(R.string.svc_title)
        rule.onNode(hasSetTextAction()).performTextInput("2301")
        click(R.string.svc_pin_ok)
        click(tile)
    }

    private fun installAdApp() {
        val info = PackageInfo().apply {
            packageName = "com.cleanmaster.mguard"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.cleanmaster.mguard"; nonLocalizedLabel = "Clean Master"
            }
        }
        shadowOf(rule.activity.packageManager).installPackage(info)
    }

    @Test fun appBlockGuideStateCountAndServiceSendsBlockedAppsHome() {
        childMain()
        click(R.string.appblock_warn_child)
        click(R.string.onb_appblock_open)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)

        secure(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${rule.activity.packageName}/${AppBlockService::class.java.name}")
        settings().blockedAppsExtra = setOf("com.example.game")
        val service = Robolectric.setupService(AppBlockService::class.java)
        fun front(pkg: String) = service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        front("com.example.game")          // parent's list
        front("com.instagram.android")     // social, category on by default
        front("com.example.notes")         // allowed
        settings().setCategoryEnabled("social", false)
        front("com.instagram.android")     // social category off: allowed
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME,
            android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(service).globalActionsPerformed)
        assertEquals(2, settings().appBlockedCount)

        back()                              // main screen re-reads the service state
        click(R.string.appblock_ok_child)
        shows(s(R.string.appblock_ok))
        shows(s(R.string.appblock_count, 2))
    }

    @Test fun notifMonitorSwitchAccessPageAndRemovesBlockedNotifications() {
        settings().blockedAppsExtra = setOf("com.example.game")
        val service = Robolectric.setupService(NotifMonitorService::class.java)
        fun post(pkg: String): StatusBarNotification {
            val sbn = StatusBarNotification(pkg, pkg, 1, null, 0, 0, Notification(), Process.myUserHandle(), null, 0L)
            shadowOf(service).addActiveNotification(sbn)
            service.onNotificationPosted(sbn)
            return sbn
        }
        post("com.example.game")            // monitor still off: kept
        assertEquals(1, service.activeNotifications.size)

        serviceTile(R.string.svc_tile_notif)
        shows(s(R.string.notifmon_status_off))
        rule.onNode(isToggleable()).performClick()
        assertTrue(settings().notifMonitorEnabled)
        click(R.string.notifmon_open_settings)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)

        service.onNotificationPosted(service.activeNotifications[0])
        post("com.example.notes")           // not blocked: kept
        assertEquals(listOf("com.example.notes"), service.activeNotifications.map { it.packageName })
        assertEquals(1, settings().notifBlockedCount)

        secure("enabled_notification_listeners", "${rule.activity.packageName}/${NotifMonitorService::class.java.name}")
        back(); click(R.string.svc_tile_notif)
        shows(s(R.string.notifmon_status_on))
        shows(s(R.string.notifmon_counts, 1))
    }

    @Test fun appScanListsInstalledAdApps() {
        installAdApp()
        serviceTile(R.string.svc_tile_appscan)
        waitFor("Clean Master")
        shows("com.cleanmaster.mguard")
    }

    @Test fun securityFlagsAppsWithRemoveAndOpensPermissionPages() {
        installAdApp()
        serviceTile(R.string.svc_tile_security)
        waitFor("Clean Master")
        click(R.string.sec_apps_remove)
        started().let {
            assertEquals(Intent.ACTION_DELETE, it.action); assertEquals("package:com.cleanmaster.mguard", it.dataString)
        }
        click(R.string.sec_open_settings)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        shows(s(R.string.sec_net_enable))
        shows(s(R.string.sec_playprotect))
    }

    @Test fun appSettingsThemeAtOnceContactSavedLastReport() {
        settings().apply { lastHeartbeatJson = """{"device":"Pixel"}"""; lastHeartbeatAt = 1L }
        serviceTile(R.string.svc_tile_appsettings)
        click(R.string.theme_dark)
        assertEquals(2, ThemeState.mode)
        assertEquals(2, settings().themeMode)
        rule.onNode(hasText(s(R.string.svc_email))).performScrollTo().performTextReplacement("ana@primjer.hr")
        click(R.string.svc_contact_send)
        assertEquals("ana@primjer.hr", settings().ownerEmail)
        shows(s(R.string.svc_contact_saved))
        shows("Pixel")
    }

    @Test fun oemRecoveryAndFixScreens() {
        serviceTile(R.string.svc_tile_oem)
        click(R.string.oem_battery)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().action)
        back(); click(R.string.svc_tile_recovery)
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        assertTrue(settings().recoveryFind)
        for ((tile, text) in listOf(R.string.svc_tile_sysapps to R.string.svc_sysapps_intro,
            R.string.svc_tile_quickfix to R.string.svc_qf_restart, R.string.svc_tile_badge to R.string.svc_badge_intro)) {
            back(); click(tile); shows(s(text))
        }
    }
}
