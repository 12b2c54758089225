/*
 * Draws the bold 20 sp label for the on/off button.
 */
package com.calravel.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calravel.R

/**
 * When isRunning is true the label is button_turn_off, and when false it is button_turn_on, so it
 * names the action a press will take.
 */
internal class RunningButtonLabel(private val isRunning: Boolean) {
    @Composable
    operator fun RowScope.invoke() = Text(
        text = stringResource(if (isRunning) R.string.button_turn_off else R.string.button_turn_on),
        fontSize = 20.sp, fontWeight = FontWeight.Bold
    )
}
