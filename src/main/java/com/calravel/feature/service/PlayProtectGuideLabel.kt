package com.calravel.feature.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.calravel.R

/**
 * Button label that flips with the guide state: hide text while the guide is shown, open text
 * otherwise.
 */
@Composable
internal fun RowScope.PlayProtectGuideLabel(showPpGuide: MutableState<Boolean>) {
  Text(
    stringResource(if (showPpGuide.value) R.string.svc_pp_guide_hide else R.string.svc_pp_guide_button),
    fontSize = 16.sp,
  )
}
