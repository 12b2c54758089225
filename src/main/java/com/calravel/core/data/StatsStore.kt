/*
 * Keeps per-domain block counts in one text file in the app's files directory. load parses the
 * file into a map, callers change the map, and save rewrites the file with only the 200 highest
 * counts.
 */
package com.calravel.core.data

import android.content.Context
import java.io.File

/**
 * Cihaz-içi "en çok engellenen domain'ler" sayacı, tek düz dosyada.
 *
 * Format: her satır `"<sayaç>\t<domain>"`.
 */
class StatsStore(context: Context) {
    private val file = File(context.filesDir, "top_blocked.txt")

    fun load(): MutableMap<String, Int> {
        val map = HashMap<String, Int>()
        if (!file.exists()) return map
        for (line in file.readLines()) {
            val sep = line.indexOf('\t')
            // Skips lines that have no tab or nothing before it; a later duplicate domain
            // overwrites an earlier one.
            if (sep <= 0) continue
            val count = line.substring(0, sep).toIntOrNull() ?: continue
            val domain = line.substring(sep + 1).trim()
            if (domain.isNotEmpty()) map[domain] = count
        }
        return map
    }

    fun save(counts: Map<String, Int>) {
        val text = counts.entries.sortedByDescending { it.value }.take(200) // yalnız en çok engellenen 200
            .joinToString("\n") { "${it.value}\t${it.key}" }
        // Replaces the whole file, so any domains beyond the 200 kept are lost.
        file.writeText(text)
    }
}
