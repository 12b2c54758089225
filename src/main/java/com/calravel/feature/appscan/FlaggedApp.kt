/*
 * Holds a display label and package name for one flagged app.
 */
package com.calravel.feature.appscan

internal data class FlaggedApp(
    val label: String,
    val pkg: String,
)
