package com.calravel.feature.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.LicenseManager
import com.calravel.core.data.SettingsRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Licence state on the parent's service menu: licensed, trial days left or expired, and the way to the licence screen. */
@Composable
fun licenseSection(settings: SettingsRepository, onLicense: () -> Unit) {
    val days = LicenseManager.trialDaysLeft(settings)
    val exp = settings.licenseExpiresAt
    val text = when {
        LicenseManager.isLicensed(settings) ->
            if (exp > 0) stringResource(R.string.api_license_until,
                SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault()).format(Date(exp * 1000)))
            else stringResource(R.string.api_license_active)
        days > 0 -> stringResource(R.string.api_license_trial, days)
        days < 0 -> stringResource(R.string.api_license_trial_none)
        else -> stringResource(R.string.api_license_expired)
    }
    Text(text, fontSize = 15.sp)
    OutlinedButton(onClick = onLicense, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.api_license_open))
    }
}

/** The role this install has (parent or child) and, once it has one, its family. */
@Composable
fun deviceRoleSection(settings: SettingsRepository) {
    Text(stringResource(if (settings.isChild) R.string.api_role_child else R.string.api_role_parent), fontSize = 15.sp)
    if (settings.familyId.isNotEmpty()) {
        Text(stringResource(R.string.api_role_family, settings.familyId), fontSize = 13.sp)
    }
}
