package com.calravel.feature.vpn

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.UserListsRepository
import com.calravel.core.dns.DnsVpnService
import com.calravel.core.dns.ShadowOfflineVpnService
import com.calravel.core.dns.ShadowTunBuilder
import com.calravel.core.dns.Tun
import com.calravel.feature.main.MainActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Run from the child's main screen: protection, pause, the service menu's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowOfflineVpnService::class])
class ProtectionUiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Created per test before any service start, so establish() hands out this Tun.
     */
    private val tun = Tun()
    private var service: ServiceController<DnsVpnService>? = null
    /**
     * Returned from prepare() to mean consent is missing. The app then launches it and waits for a
     * result.
     */
    private val consent = Intent("android.net.vpn.CONSENT")

    private fun s(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private val settings get() = SettingsRepository(rule.activity)
    private fun node(text: String): SemanticsNodeInteraction = rule.onAllNodesWithText(text).onFirst()
    /**
     * performScrollTo fails outside a scrolling container, and that failure is ignored.
     */
    private fun click(text: String) = node(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Polls for up to 10 s for text that appears after background work.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    private fun rcode(name: String) = Tun.rcode(tun.ask(Tun.query(name))!!)

    /** A set-up child device on its main screen, protection turned on there (consent given). */
    private fun protectionOn() {
        // This PIN is the one openService types. The upstream is the stub DoH.
        settings.apply { role = "child"; onboardingDone = true; servicePin = "1234"; dohUpstream = Tun.STUB_DOH }
        rule.activityRule.scenario.recreate()
        // Consent is already given, so turning on goes straight to the start request.
        ShadowVpnService.setPrepareResult(null)
        click(s(R.string.button_turn_on))
        startRequestedService()
    }

    /** What the system does with the app's start request. */
    private fun startRequestedService() {
        val app = shadowOf(rule.activity.application)
        // Robolectric records startForegroundService without running the service, so the test
        // builds it from the last request. last throws if no request was made.
        val intent = generateSequence { app.nextStartedService }.last { it.component?.className == DnsVpnService::class.java.name }
        service = Robolectric.buildService(DnsVpnService::class.java, intent).create().startCommand(0, 1)
        rule.waitForIdle()
    }

    private fun openService(tile: Int) {
        click(s(R.string.svc_title))
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        click(s(R.string.svc_pin_ok))
        click(s(tile))
    }

    private fun back() = rule.onNodeWithContentDescription(s(R.string.action_back)).performClick()

    @After fun tearDown() {
        // The service is destroyed before its tun end loses its peer.
        service?.destroy()
        tun.close()
    }

    @Test fun protectionOnRunsTheVpnCountsBlockedQueriesAndOffStopsIt() {
        protectionOn()
        assertTrue(DnsVpnService.isRunning.value && settings.protectionEnabled)
        // The foreground notification is set when the service starts.
        val notif = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(s(R.string.notif_title), notif.extras.getString(Notification.EXTRA_TITLE))
        node(s(R.string.status_on)).assertExists()
        assertEquals(3, rcode("doubleclick.net"))
        // The main screen's counter follows the service's count.
        waitFor(s(R.string.blocked_today, 1L))
        click(s(R.string.blocked_tap_hint))
        node("doubleclick.net").assertExists()
        back()
        click(s(R.string.button_turn_off))
        assertFalse(DnsVpnService.isRunning.value || settings.protectionEnabled)
        node(s(R.string.status_off)).assertExists()
        ShadowVpnService.setPrepareResult(consent)   // consent withdrawn: turning on asks again
        // The app launches the consent intent instead of starting the service.
        click(s(R.string.button_turn_on))
        ShadowVpnService.setPrepareResult(null)
        // Delivers the user's OK to the activity, which then requests the start.
        shadowOf(rule.activity).receiveResult(consent, Activity.RESULT_OK, null)
        startRequestedService()
        assertTrue(DnsVpnService.isRunning.value && settings.protectionEnabled)
    }

    @Test fun pauseLetsQueriesThroughUntilItEndsByItselfCancelAndOffEndIt() {
        protectionOn()
        click(s(R.string.pause_button))
        click(s(R.string.pause_5))
        // While paused, the name is answered by the upstream instead of NXDOMAIN.
        assertEquals("203.0.113.66", Tun.address(tun.ask(Tun.query("ads.example"))!!))
        // Moves the main looper's clock five minutes ahead, so the pause ends by its own timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(0L, settings.pausedUntil)
        assertEquals(3, rcode("ads.example"))
        rule.waitForIdle()
        click(s(R.string.pause_button))
        click(s(R.string.pause_15))
        // Cancel ends the pause at once, so the name is blocked again.
        click(s(R.string.pause_cancel))
        assertEquals(3, rcode("ads.example"))
        click(s(R.string.pause_button))
        click(s(R.string.pause_30))
        // Turning off while paused also clears the pause.
        click(s(R.string.button_turn_off))
        assertEquals(0L, settings.pausedUntil)
    }

    @Test fun statsListsAndAllowEditsReachTheRunningFilter() {
        protectionOn()
        assertEquals(3, rcode("ads.example"))
        openService(R.string.svc_tile_stats)
        node(s(R.string.blocked_today, 1L)).assertExists()
        // The stats row shows the name, a bullet and the count.
        node("ads.example  •  1").assertExists()
        click(s(R.string.allow_domain))
        assertTrue("ads.example" in UserListsRepository(rule.activity).allowlist())
        // The allow edit reaches the filter asynchronously, hence the polling.
        rule.waitUntil(5000) { Tun.rcode(tun.ask(Tun.query("ads.example"))!!) == 0 }
        back()
        click(s(R.string.svc_tile_lists))
        rule.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput("shop.example.com")
        rule.onAllNodesWithText(s(R.string.svc_add)).onLast().performScrollTo().performClick()
        rule.waitUntil(5000) { rcode("shop.example.com") == 3 }
        // A category switch downloads the lists again from the stand-in list server.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        // listRemoteCount rises once the download has finished.
        rule.waitUntil(15_000) { settings.listRemoteCount > 0 }
        rule.waitUntil(5000) { rcode("online-casino.test") == 3 && DnsVpnService.recentBlocked.value.first() == "online-casino.test" }
    }

    @Test fun diagnosticsShowTheVpnAndDohCountersAndQuickFixRestarts() {
        protectionOn()
        assertEquals("203.0.113.10", Tun.address(tun.ask(Tun.query("www.example.com"))!!))
        openService(R.string.svc_tile_diag)
        // The diagnostics report the VPN as running.
        node(s(R.string.svc_diag_vpn, s(R.string.svc_yes))).assertExists()
        click(s(R.string.svc_diag_run))
        waitFor("zadnji uspjeh prije", substring = true)
        // The only switch here turns off interception of public resolvers.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(settings.interceptPublicDns || DnsVpnService.dnsInterceptFlow.value)
        back()
        click(s(R.string.svc_tile_quickfix))
        click(s(R.string.svc_qf_restart))
        waitFor(s(R.string.svc_qf_restarted))
        // Restart stops the service. The test then starts it as the system would.
        assertFalse(DnsVpnService.isRunning.value)
        startRequestedService()
        assertTrue(DnsVpnService.isRunning.value && settings.protectionEnabled)
        ShadowVpnService.setPrepareResult(consent)   // consent withdrawn: no restart, and it says so
        click(s(R.string.svc_qf_restart))
        waitFor(s(R.string.err_vpn_denied))
        assertFalse(DnsVpnService.isRunning.value)
    }

    @Test fun excludedAppsAreLeftOutOfTheVpn() {
        // A launcher entry, so the excluded-apps screen has an app to list.
        shadowOf(rule.activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                nonLocalizedLabel = "Banka"
                activityInfo = ActivityInfo().apply {
                    packageName = "hr.banka.app"; name = "hr.banka.app.Main"
                    applicationInfo = ApplicationInfo().apply { packageName = "hr.banka.app" }
                }
            },
        )
        protectionOn()
        openService(R.string.svc_tile_excluded)
        waitFor("Banka")
        rule.onNode(isToggleable()).performClick()
        // The app is stored as excluded and passed to the rebuilt interface.
        assertEquals(setOf("hr.banka.app"), UserListsRepository(rule.activity).excludedApps())
        // disallowed is cleared only when the Tun is made. The first interface left nothing out,
        // so one entry means the rebuild added it.
        assertEquals(listOf("hr.banka.app"), ShadowTunBuilder.disallowed)
    }
}
