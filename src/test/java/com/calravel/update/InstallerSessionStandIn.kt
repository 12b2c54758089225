package com.calravel.update

import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * STAND-IN for the system installer's session (the host's part). Robolectric's own session answers
 * every commit at once with a status-less intent; this one keeps the bytes the app writes and the
 * status receiver it commits with, so a test answers as the system would (success, user action,
 * failure with a message).
 */
@Implements(PackageInstaller.Session::class)
class InstallerSessionStandIn : ShadowPackageInstaller.ShadowSession() {
    @Implementation override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written = it }

    @Implementation override fun fsync(out: OutputStream) {}

    @Implementation override fun commit(statusReceiver: IntentSender) { committed = statusReceiver }

    @Implementation override fun close() {}

    companion object {
        var written: ByteArrayOutputStream? = null
        var committed: IntentSender? = null
    }
}
