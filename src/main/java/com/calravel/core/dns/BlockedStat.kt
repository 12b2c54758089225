package com.calravel.core.dns

/** Najčešće blokirani domen s ukupnim brojem blokiranja. */
data class BlockedStat(val domain: String, val count: Int)
