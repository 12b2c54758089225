package com.calravel.feature.service

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.feature.main.ThemeState

/**
 * Radio list of theme modes; the caller's themeMode holds the chosen value, which must be 0, 1 or
 * 2 for any option to show as selected.
 */
@Composable
internal fun ColumnScope.ThemeModeOptions(
  repository: SettingsRepository,
  themeMode: MutableState<Int>,
) {
  val options = listOf(
    0 to stringResource(R.string.theme_system),
    1 to stringResource(R.string.theme_light),
    2 to stringResource(R.string.theme_dark),
  )
  options.forEach { (value, label) ->
    val selected = themeMode.value == value
    // Remembered per value so the lambda is not rebuilt on each recomposition; it captures
    // themeMode from the first composition, so a new state object would be missed.
    val onSelect = remember(value, repository) {
      {
        // Local state, stored setting and the shared ThemeState are all set to the same value so
        // they agree after a tap.
        themeMode.value = value
        repository.themeMode = value
        ThemeState.mode = value
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth().selectable(selected, onClick = onSelect).padding(vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      RadioButton(selected = themeMode.value == value, onClick = onSelect)
      Spacer(Modifier.width(8.dp))
      Text(label, fontSize = 18.sp)
    }
  }
}
