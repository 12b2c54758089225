package com.calravel.core.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Prima ishod instalacije koju je PackageInstaller isporučio kao PendingIntent.
 *
 *  - STATUS_SUCCESS: pokazuje kratku poruku.
 *  - STATUS_PENDING_USER_ACTION: odmah otvara potvrdu koju traži sustav, da
 *    instalacija ne zapne nedovršena.
 *  - inače: korisniku prikaži poruku o neuspjehu (uz poruku sustava, ako postoji).
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // -1 is no PackageInstaller status, so a missing extra lands in the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                Toast.makeText(context, "Aplikacija je ažurirana ✓", Toast.LENGTH_LONG).show()
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra overload exists from API 33; older releases need
                // the deprecated untyped one.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                }
                // NEW_TASK is required to start an activity from a receiver context, which has no
                // task of its own.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // startActivity with a null confirm intent, or a refused start, is swallowed, so
                // nothing is shown.
                try { context.startActivity(confirm) } catch (_: Exception) {}
            }
            else -> {
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // The system message is appended only when present, e.g. "Instalacija nije
                // uspjela: <message>".
                val suffix = if (detail == null) "" else ": $detail"
                Toast.makeText(context, "Instalacija nije uspjela$suffix", Toast.LENGTH_LONG).show()
            }
        }
    }
}
