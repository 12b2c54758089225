package com.calravel.feature.main

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.core.dns.DnsVpnService
import com.calravel.core.service.HeartbeatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The child's device, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ChildFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun settings() = SettingsRepository(rule.activity)
    /**
     * onFirst is needed because the same text may show more than once.
     */
    private fun click(id: Int) = rule.onAllNodesWithText(s(id)).onFirst().run {
        try { performScrollTo() } catch (_: AssertionError) {} // not in a scrolling column
        performClick()
    }
    private fun shows(id: Int) = rule.onAllNodesWithText(s(id)).onFirst().assertExists()

    /** A set-up child device (role chosen, onboarding done), restarted on the main screen. */
    private fun childMain() {
        // Set before recreate, so MainActivity starts from these settings instead of the role
        // choice.
        settings().apply { role = "child"; onboardingDone = true }
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    @Test fun roleChildStoresRoleAndGoesToPairingWithSkip() {
        shows(R.string.role_title)
        click(R.string.role_child)
        assertEquals("child", settings().role)
        // The only text field on this screen.
        rule.onNode(hasSetTextAction()).performTextInput("Ana")
        click(R.string.continue_btn)
        shows(R.string.pair_child_title)
        // Skipping pairing still continues to onboarding.
        click(R.string.not_now)
        shows(R.string.onb_welcome_title)
    }

    @Test fun onboardingFiveStepsEndsWithProtectionOn() {
        // null means VPN consent was already given, so no system dialog comes up.
        ShadowVpnService.setPrepareResult(null)
        // onboardingDone stays false, so the recreated activity opens on the first step.
        settings().role = "child"
        rule.activityRule.scenario.recreate()
        click(R.string.onb_next)
        click(R.string.onb_allow)
        click(R.string.onb_allow)
        click(R.string.onb_skip)
        rule.onNodeWithText("5 / 5").assertExists()
        click(R.string.onb_skip)
        assertTrue(settings().onboardingDone)
        val app = shadowOf(rule.activity.application)
        // Drains the recorded start requests. Robolectric records them without running the
        // service, so the screen still shows off.
        assertTrue(generateSequence { app.nextStartedService }.any { it.component?.className == DnsVpnService::class.java.name })
        shows(R.string.status_off)
    }

    @Test fun mainScreenLinksAndProtectionCheck() {
        childMain()
        shows(R.string.status_off)
        rule.onNodeWithText(s(R.string.blocked_total, 0L)).assertExists()
        click(R.string.check_button)
        rule.waitUntil(5000) { rule.onAllNodesWithText(s(R.string.check_off)).fetchSemanticsNodes().isNotEmpty() }
        click(R.string.check_ok_btn)
        click(R.string.main_allowed_button)
        shows(R.string.allowed_title)
        rule.onNodeWithContentDescription(s(R.string.action_back)).performClick()
        click(R.string.blocked_tap_hint)
        shows(R.string.blocked_list_title)
    }

    @Test fun pairedChildStartsItsReportsUnlessTheyAreTurnedOff() {
        fun reportsStarted() = generateSequence { shadowOf(rule.activity.application).nextStartedService }
            .any { it.component?.className == HeartbeatService::class.java.name }
        // Paired (family and token set), but reports are switched off.
        settings().apply { familyId = "fam-1"; apiToken = "t-1"; heartbeatEnabled = false }
        childMain()
        // Each check drains the started-service queue, so the next check sees only the later
        // start.
        assertFalse(reportsStarted())
        settings().heartbeatEnabled = true
        childMain()
        assertTrue(reportsStarted())
    }

    @Test fun helpShowsLinesAndCallsTheService() {
        childMain()
        click(R.string.help_open)
        shows(R.string.help_line1)
        rule.onNodeWithText(s(R.string.help_call, com.calravel.BuildConfig.SERVICE_PHONE)).performScrollTo().performClick()
        val dial = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Spaces are removed from the number in the tel: URI.
        assertEquals("tel:" + com.calravel.BuildConfig.SERVICE_PHONE.replace(" ", ""), dial.data.toString())
    }

    @Test fun consentSavesAndQueuesRegistration() {
        childMain()
        // Infos for the unique work named register. The list stays empty until something is
        // queued.
        val work = { WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("register").get() }
        click(R.string.consent_screen_title)
        click(R.string.consent_save)               // empty e-mail: saved, nothing queued
        assertTrue(settings().consentAsked)
        assertTrue(work().isEmpty())
        click(R.string.consent_screen_title)
        rule.onNodeWithText(s(R.string.reg_email)).performTextReplacement("ana@primjer.hr")
        rule.onNodeWithText(s(R.string.reg_first_name)).performTextReplacement("Ana")
        rule.onNodeWithText(s(R.string.reg_last_name)).performTextReplacement("Horvat")
        // The only switch on this screen: the marketing consent.
        rule.onNode(isToggleable()).performClick()
        click(R.string.consent_save)
        settings().apply {
            assertEquals("ana@primjer.hr", ownerEmail); assertEquals("Horvat", ownerLastName)
            assertTrue(marketingConsent)
        }
        // With an e-mail, saving queues exactly one registration.
        assertEquals(1, work().size)
    }

    @Test fun pinRefusesWrongAndOpensServiceMenu() {
        childMain()
        click(R.string.svc_title)
        rule.onNode(hasSetTextAction()).performTextInput("1111")
        click(R.string.svc_pin_ok)
        shows(R.string.svc_pin_wrong)
        // Replaces the refused input rather than appending to it.
        rule.onNode(hasSetTextAction()).performTextReplacement("2301")
        click(R.string.svc_pin_ok)
        click(R.string.svc_tile_stats)
        shows(R.string.svc_section_stats)
        // The first back leaves the section for the menu tiles, the second leaves the menu for the
        // main screen.
        rule.onNodeWithContentDescription(s(R.string.action_back)).performClick()
        shows(R.string.svc_tile_stats)
        rule.onNodeWithContentDescription(s(R.string.action_back)).performClick()
        shows(R.string.status_off)
    }
}
