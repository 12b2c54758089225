/*
 * Pairs a label with a pkg string as a value visible only in this file.
 */
package com.calravel.feature.service

/**
 * Equality, hashing and copies compare or carry both label and pkg.
 */
private data class AppItem(val label: String, val pkg: String)
