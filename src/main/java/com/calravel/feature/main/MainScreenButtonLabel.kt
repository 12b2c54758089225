/*
 * Shows a string resource as an 18 sp button label. As a RowScope extension, it is called from
 * inside a row's content.
 */
package com.calravel.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

internal class MainScreenButtonLabel(private val textRes: Int) {
    @Composable
    operator fun RowScope.invoke() = Text(text = stringResource(textRes), fontSize = 18.sp)
}
