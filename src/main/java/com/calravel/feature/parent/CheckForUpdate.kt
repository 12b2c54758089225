package com.calravel.feature.parent

import android.content.Context
import com.calravel.core.data.UpdateChecker

/** Check whether an update is available. */
suspend fun checkForUpdate(context: Context): UpdateChecker.Result = UpdateChecker.check(context)
