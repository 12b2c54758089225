package com.calravel.feature.parent

import com.calravel.core.data.UpdateChecker

/** Check whether an update is available. */
suspend fun checkForUpdate(): UpdateChecker.Result = UpdateChecker.check()
