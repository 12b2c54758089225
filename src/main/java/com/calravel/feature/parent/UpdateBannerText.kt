/*
 * Renders the update banner's message as bold, centered text, preferring a supplied message over a
 * formatted default.
 */
package com.calravel.feature.parent

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R

/** Text inside the "update available" banner. */
@Composable
internal fun UpdateBannerText(updateMsg: String?, updateVersion: String) {
    // A non-null updateMsg is shown as is and updateVersion is ignored; when updateMsg is null,
    // e.g. with updateVersion "2.1", update_banner is formatted with "2.1". onPrimary fits a
    // primary-colored banner.
    Text(
        text = updateMsg ?: stringResource(R.string.update_banner, updateVersion),
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onPrimary, fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
    )
}
