package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calravel.R
import com.calravel.core.data.ApkUpdater

/**
 * Auto-update permission status and the Play Protect guide; both flags are caller-owned so their
 * values live outside this composable.
 */
@Composable
internal fun ColumnScope.AppSettingsExtras(
  context: Context,
  canInstall: MutableState<Boolean>,
  showPpGuide: MutableState<Boolean>,
) {
  Text(
    stringResource(R.string.svc_autoupdate_desc),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    fontSize = 14.sp,
  )
  if (canInstall.value) {
    Text(
      stringResource(R.string.svc_autoupdate_perm_ok),
      color = MaterialTheme.colorScheme.secondary,
      fontSize = 15.sp,
    )
  } else {
    Text(
      stringResource(R.string.svc_autoupdate_perm_missing),
      color = MaterialTheme.colorScheme.error,
      fontSize = 15.sp,
    )
    // Keyed only on context, so the lambda keeps the canInstall captured first.
    val onInstall = remember(context) {
      {
        ApkUpdater.openInstallPermissionSettings(context)
        // Read right after opening settings, so it may still hold the old answer until the user
        // returns and taps again.
        canInstall.value = ApkUpdater.canInstall(context)
      }
    }
    Button(
      onClick = onInstall,
      modifier = Modifier.fillMaxWidth().height(54.dp),
    ) { Text(stringResource(R.string.svc_autoupdate_open)) }
  }

  Spacer(Modifier.height(4.dp))
  Text(
    stringResource(R.string.svc_pp_hint),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    fontSize = 14.sp,
  )
  // No keys: the lambda always toggles the showPpGuide instance seen on first composition.
  val onTogglePpGuide = remember { { showPpGuide.value = !showPpGuide.value } }
  Button(
    onClick = onTogglePpGuide,
    modifier = Modifier.fillMaxWidth().height(54.dp),
  ) { PlayProtectGuideLabel(showPpGuide) }
  if (showPpGuide.value) {
    Text(
      stringResource(R.string.svc_pp_guide_title),
      color = MaterialTheme.colorScheme.primary,
      fontSize = 16.sp,
    )
    listOf(
      R.string.svc_pp_step1,
      R.string.svc_pp_step2,
      R.string.svc_pp_step3,
      R.string.svc_pp_step4,
      R.string.svc_pp_step5,
      R.string.svc_pp_step6,
    ).forEach { step ->
      Text(stringResource(step), fontSize = 15.sp)
    }
    Text(
      stringResource(R.string.svc_pp_note),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 13.sp,
    )
    val onOpenStore = remember(context) {
      {
        // Null when that package has no launch activity, which selects the URI fallback below.
        val storeIntent = context.packageManager.getLaunchIntentForPackage("com.android.vending")
        // Any launch failure, such as no activity for the market URI, is swallowed, so a tap may
        // do nothing.
        try {
          if (storeIntent != null) {
            // The new-task flag is needed because context need not be an Activity.
            context.startActivity(storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          } else {
            // Store app not installed: fall back to a market URI
            context.startActivity(
              Intent(Intent.ACTION_VIEW, Uri.parse("market://apps")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
          }
        } catch (_: Exception) { }
      }
    }
    Button(
      onClick = onOpenStore,
      modifier = Modifier.fillMaxWidth().height(54.dp),
    ) { Text(stringResource(R.string.svc_pp_open_store)) }
  }
}
