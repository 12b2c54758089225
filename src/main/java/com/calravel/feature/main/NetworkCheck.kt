package com.calravel.feature.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calravel.R
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun networkCheck(
    isRunning: Boolean,
    context: Context,
    checking: MutableState<Boolean>,
    checkResult: MutableState<String>
) {
    // When not running, no lookups are made at all; the DNS calls block, so they run on the IO
    // dispatcher.
    val result = if (!isRunning) context.getString(R.string.check_off) else withContext(Dispatchers.IO) {
        // The first host fails to resolve only when there is no network at all;
        // the second one failing to resolve shows the blocker is filtering it.
        val online = try {
            InetAddress.getByName("hrt.hr"); true
        } catch (_: Exception) { false }
        val blocked = try {
            InetAddress.getByName("doubleclick.net"); false
        } catch (_: Exception) { true }
        when {
            !online -> context.getString(R.string.check_nonet)
            blocked -> context.getString(R.string.check_ok)
            else -> context.getString(R.string.check_partial)
        }
    }
    // Both states are written after the lookups finish, so the checking flag only clears once a
    // result is ready.
    checking.value = false
    checkResult.value = result
}
