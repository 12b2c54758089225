/*
 * Holds a full set of main-screen inputs (flags, colors, texts, callbacks and four integers) and
 * forwards them to mainScreenStep when invoked. This lets the whole call be passed around as one
 * object, and each value goes through unchanged and in the same order.
 */
package com.calravel.feature.main

import androidx.compose.runtime.Composable

/**
 * The colors are kept as Long values and passed on without conversion.
 */
internal class MainScreenExternalLambda9(
    private val enabled: Boolean,
    private val containerColor: Long,
    private val contentColor: Long,
    private val onSelect: (Any?) -> Unit,
    private val onClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
    private val onReset: () -> Unit,
    private val title: String,
    private val subtitle: String,
    private val onAction: () -> Unit,
    private val borderColor: Long,
    private val onToggle: (Any?) -> Unit,
    private val isRunning: Boolean,
    private val isChecking: Boolean,
    private val onCheck: () -> Unit,
    private val showBanner: Boolean,
    private val onBanner: () -> Unit,
    private val showAlert: Boolean,
    private val onAlert: () -> Unit,
    private val value1: Int,
    private val value2: Int,
    private val value3: Int,
    private val value4: Int
) {
    @Composable
    operator fun invoke() = mainScreenStep(enabled, containerColor, contentColor, onSelect, onClick, onDismiss, onStart, onStop, onReset, title, subtitle, onAction, borderColor, onToggle, isRunning, isChecking, onCheck, showBanner, onBanner, showAlert, onAlert, value1, value2, value3, value4)
}
