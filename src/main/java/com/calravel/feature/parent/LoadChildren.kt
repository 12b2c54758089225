package com.calravel.feature.parent

import android.content.Context
import com.calravel.core.data.CalravelApi

/** Fetch the children list. */
suspend fun loadChildren(context: Context): CalravelApi.Res<List<CalravelApi.ChildStatus>> =
    CalravelApi.children(context)
