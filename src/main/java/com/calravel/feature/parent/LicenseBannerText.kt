/*
 * Renders the license banner's message as bold, centered text styled to sit on a
 * secondary-container surface.
 */
package com.calravel.feature.parent

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Text inside the license banner. */
@Composable
internal fun LicenseBannerText(licenseBanner: String) {
    // The caller's string is shown exactly as given; the 14 dp padding on all sides spaces it from
    // the banner edges, and onSecondaryContainer is Material's content color for a
    // secondaryContainer background.
    Text(
        text = licenseBanner,
        modifier = Modifier.padding(14.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer, fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
    )
}
