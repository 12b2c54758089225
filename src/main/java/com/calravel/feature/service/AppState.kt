package com.calravel.feature.service

/** Görünen ad, paket adı ve durum değeri. */
private data class AppState(
    val label: String,
    val pkg: String,
    val state: Int,
)
