/*
 * Draws the centered white semibold text of the update banner, using a supplied message in place
 * of a formatted default.
 */
package com.calravel.feature.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R

/**
 * When updateMsg is null, updateVersion is inserted into the update_banner string. Otherwise
 * updateVersion is not used.
 */
internal class MainUpdateBannerText(
    private val updateMsg: String?,
    private val updateVersion: String
) {
    @Composable
    operator fun invoke() {
        // With updateMsg = null and updateVersion = "2.1", the text is update_banner formatted
        // with "2.1". Any non-null message is shown as given.
        Text(
            text = updateMsg ?: stringResource(R.string.update_banner, updateVersion),
            modifier = Modifier.padding(16.dp),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}
