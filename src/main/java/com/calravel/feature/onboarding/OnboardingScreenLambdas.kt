/*
 * Defines two composable row-content lambdas that each show one localized skip label at 15 sp, for
 * use as a row content slot.
 */
package com.calravel.feature.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.calravel.R

/**
 * Label comes from the onb_appblock_skip string resource.
 */
private val appBlockSkipRowContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.onb_appblock_skip), fontSize = 15.sp)
}

/**
 * Same layout as above, using the loc_skip string resource instead.
 */
private val locationSkipRowContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.loc_skip), fontSize = 15.sp)
}
