package com.calravel.feature.main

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

/**
 * One flag picks both the message and its colour, so the text and its container colour always
 * agree.
 */
internal class AppBlockCardText(private val appBlockOn: Boolean) {
    @Composable
    operator fun invoke() {
        Text(
            text = stringResource(if (appBlockOn) R.string.appblock_ok_child else R.string.appblock_warn_child),
            modifier = Modifier.padding(14.dp),
            color = if (appBlockOn) MaterialTheme.colorScheme.onTertiaryContainer
                    else MaterialTheme.colorScheme.onSecondaryContainer,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}
