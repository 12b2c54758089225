package com.calravel.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.calravel.R
import com.calravel.core.data.ApkUpdater
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.UpdateChecker
import com.calravel.feature.main.MainActivity
import java.io.File
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The update flow, run against the stub server (bash stubs/start.sh), which offers version 0.5.1 (code 10). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallerSessionStandIn::class])
class UpdateFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.activity.application
    private val pm get() = rule.activity.packageManager
    private fun s(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun click(text: String, scroll: Boolean = true) =
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    private fun waitFor(text: String, part: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty() }

    /** The host's network refuses every connection (an https proxy nobody listens on): the service is unreachable. */
    private fun offline(block: () -> Unit) {
        val props = listOf("https.proxyHost" to "127.0.0.1", "https.proxyPort" to "9")
        props.forEach { (k, v) -> System.setProperty(k, v) }
        // an outage also ends the app's idle keep-alive connections to the service
        listOf(UpdateChecker, ApkUpdater).forEach {
            (it.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(it) as OkHttpClient).connectionPool.evictAll()
        }
        try { block() } finally { props.forEach { System.clearProperty(it.first) } }
    }
    private fun signedBy(hex: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(hex))) }

    @Before fun childMain() {
        InstallerSessionStandIn.committed = null
        shadowOf(pm).setCanRequestPackageInstalls(false)
        SettingsRepository(rule.activity).apply { role = "child"; onboardingDone = true; servicePin = "4321" }
        shadowOf(pm).getInternalMutablePackageInfo(rule.activity.packageName).signingInfo = signedBy("c0ffee")
        rule.activityRule.scenario.recreate()
    }

    private fun banner() = s(R.string.update_banner, "0.5.1").also { waitFor(it) }

    private fun openService(tile: Int) {
        click(s(R.string.svc_title))
        rule.onNode(hasSetTextAction()).performTextInput("4321")
        click(s(R.string.svc_pin_ok), scroll = false)
        click(s(tile))
    }

    /** On resume the check finds 0.5.1 (banner); from Diagnostics, an unreachable service is a failure with its reason. */
    @Test fun checkShowsBannerAndDiagnosticsShowsFailureReason() {
        banner()
        openService(R.string.svc_tile_diag)
        offline {
            click(s(R.string.update_check))
            waitFor(s(R.string.update_fail) + " (Failed to connect", part = true)
        }
    }

    /** The publisher certificate the host's APK parser would read from the downloaded file. */
    private fun downloadedApkSignedBy(hex: String) {
        val path = File(File(app.cacheDir, "update"), "calravel-update.apk").path
        shadowOf(pm).setPackageArchiveInfo(path, PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(hex) })
    }

    private fun systemAnswers(status: Int, extra: Intent.() -> Unit = {}) {
        InstallerSessionStandIn.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra), null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun installWithoutPermissionOpensItsSettingsWithMessage() {
        click(banner())
        waitFor(s(R.string.update_need_permission))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next.action)
        assertEquals("package:com.calravel", next.dataString)
    }

    @Test fun failedDownloadSaysSo() {
        shadowOf(pm).setCanRequestPackageInstalls(true)
        val banner = banner()
        offline {
            click(banner)
            waitFor(s(R.string.update_download_fail))
        }
    }

    @Test fun otherPublisherIsRefused() {
        shadowOf(pm).setCanRequestPackageInstalls(true)
        downloadedApkSignedBy("badbad")
        click(banner())
        waitFor(s(R.string.update_bad_signature))
        assertNull(InstallerSessionStandIn.committed)
    }

    @Test fun samePublisherGoesToInstallerAndEachResultIsShown() {
        shadowOf(pm).setCanRequestPackageInstalls(true)
        downloadedApkSignedBy("c0ffee")
        click(banner())
        rule.waitUntil(15_000) { InstallerSessionStandIn.committed != null }
        rule.onNodeWithText(s(R.string.update_installing)).assertExists()
        val apk = File(File(app.cacheDir, "update"), "calravel-update.apk")
        assertArrayEquals(apk.readBytes(), InstallerSessionStandIn.written!!.toByteArray())

        systemAnswers(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Aplikacija je ažurirana ✓", ShadowToast.getTextOfLatestToast())
        while (shadowOf(app).nextStartedActivity != null) Unit
        systemAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION) {
            putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        }
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        systemAnswers(PackageInstaller.STATUS_FAILURE_CONFLICT) {
            putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE")
        }
        assertEquals("Instalacija nije uspjela: INSTALL_FAILED_VERSION_DOWNGRADE", ShadowToast.getTextOfLatestToast())
    }

    /** Service menu → app settings: permission state, its settings page, recheck, and the guide's opening of the file. */
    @Test fun appSettingsPermissionRecheckAndGuide() {
        openService(R.string.svc_tile_appsettings)
        rule.onAllNodesWithText(s(R.string.svc_update_status_off)).onFirst().assertExists()
        click(s(R.string.svc_update_enable))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(pm).setCanRequestPackageInstalls(true)
        click(s(R.string.svc_update_refresh))
        click(s(R.string.svc_update_open))
        click(s(R.string.svc_update_guide_open), scroll = false)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.calravel.fileprovider/update/calravel-update.apk", view.dataString)
        assertEquals("application/vnd.android.package-archive", view.type)
    }
}
