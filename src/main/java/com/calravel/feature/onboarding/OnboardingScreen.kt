/*
 * Runs a five-screen first-run flow from one remembered step counter: welcome, VPN, battery,
 * Accessibility, then location. The VPN and battery steps call the caller's lambdas and move to
 * the next step without checking the result. The Accessibility and location steps show a guide and
 * offer the primary button only when the live permission state reads as granted; otherwise they
 * show a skip link. That state is re-read from AppBlockRules and LocationTracker on each
 * ON_RESUME, so coming back from system settings updates the screen. OnbButton is the shared
 * full-width primary button.
 */
package com.calravel.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calravel.R
import com.calravel.core.location.LocationTracker
import com.calravel.feature.appblock.AppBlockGuide
import com.calravel.feature.appblock.AppBlockRules
import com.calravel.feature.location.LocationGuide

/**
 * Multi-step first-run onboarding. Explains what the app needs in plain words,
 * one decision at a time — VPN consent, battery whitelist, the Accessibility
 * permission, then background location. Each permission step needs an explicit
 * tap before the OS dialog/screen appears.
 */
@Composable
fun OnboardingScreen(
    onRequestVpn: () -> Unit,
    onRequestBattery: () -> Unit,
    onFinish: () -> Unit,
) {
    val context = LocalContext.current
    // Holds a value from 0 to 4, and any value of 4 or more lands in the else branch. It is kept
    // with remember, so it lasts only as long as this composition.
    var step by remember { mutableIntStateOf(0) }

    // Live Accessibility state (re-read on resume) so the step can finish once it's on.
    var appBlockOn by remember { mutableStateOf(AppBlockRules.isServiceEnabled(context)) }
    // Background-location state for the final step.
    var locPerm by remember { mutableStateOf(LocationTracker.permission(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer. onDispose removes the observer so
    // it does not outlive the composition.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Assigning these state values triggers recomposition, which swaps Skip for Next
                // or Finish once the permission has been granted elsewhere.
                appBlockOn = AppBlockRules.isServiceEnabled(context)
                locPerm = LocationTracker.permission(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // The column scrolls because the 18 to 28 sp text can be taller than a small screen.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            Icon(
                painterResource(R.drawable.ic_shield), null, Modifier.size(84.dp),
                tint = MaterialTheme.colorScheme.primary,
            )

            when (step) {
                0 -> {
                    Text(stringResource(R.string.onb_welcome_title), fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.onb_welcome_body), fontSize = 20.sp, textAlign = TextAlign.Center)
                    // The welcome step has no permission, so Next just moves the step forward.
                    OnbButton(R.string.onb_next) { step = 1 }
                }
                1 -> {
                    Text(stringResource(R.string.onb_vpn_title), fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.onb_vpn_body), fontSize = 20.sp, textAlign = TextAlign.Center)
                    // The OS consent is started first, and the step moves to 2 whether or not the
                    // user accepts.
                    OnbButton(R.string.onb_allow) { onRequestVpn(); step = 2 }
                }
                2 -> {
                    Text(stringResource(R.string.onb_battery_title), fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.onb_battery_body), fontSize = 20.sp, textAlign = TextAlign.Center)
                    // Same pattern as the VPN step: the whitelist request is fired, then the step
                    // moves on right away.
                    OnbButton(R.string.onb_allow) { onRequestBattery(); step = 3 }
                }
                3 -> {
                    Text(stringResource(R.string.onb_appblock_title), fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.onb_appblock_body), fontSize = 18.sp, textAlign = TextAlign.Center)
                    AppBlockGuide(on = appBlockOn)
                    // appBlockOn changes only on resume, so after the service is enabled in
                    // settings and the user returns, Next replaces Skip.
                    if (appBlockOn) {
                        OnbButton(R.string.onb_next) { step = 4 }
                    } else {
                        TextButton(onClick = { step = 4 }) { Text(stringResource(R.string.onb_skip), fontSize = 18.sp) }
                    }
                }
                else -> {
                    Text(stringResource(R.string.loc_title), fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.loc_body), fontSize = 18.sp, textAlign = TextAlign.Center)
                    // The guide reports permission changes through this callback, which updates
                    // locPerm right away, in addition to the refresh on resume.
                    LocationGuide(onPermission = { locPerm = it })
                    // Only ALWAYS counts as done, and any other Perm value keeps the skip link.
                    // Both paths end in onFinish.
                    if (locPerm == LocationTracker.Perm.ALWAYS) {
                        OnbButton(R.string.onb_finish) { onFinish() }
                    } else {
                        TextButton(onClick = onFinish) { Text(stringResource(R.string.onb_skip), fontSize = 18.sp) }
                    }
                }
            }

            // This is a 1-based progress label with a fixed total matching the five branches. For
            // example, step 3 shows "4 / 5".
            Text(
                "${step + 1} / 5",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun OnbButton(@androidx.annotation.StringRes id: Int, onClick: () -> Unit) {
    // The fixed 64 dp height gives a large tap target, and the label is drawn white whatever the
    // theme's content color is.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(64.dp)) {
        Text(stringResource(id), color = Color.White, fontSize = 20.sp)
    }
}
