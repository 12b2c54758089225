package com.calravel.core.dns

import android.content.Context
import java.io.BufferedReader

/**
 * Reads a bundled hosts/domain list from an asset (`blocklist.txt` by default). Accepts hosts-file lines
 * (`0.0.0.0 <domain>` / `127.0.0.1 <domain>`), bare domain lines, and `#` comments.
 */
class EmbeddedBlocklistSource(
    private val context: Context,
    private val assetName: String = "blocklist.txt",
) : BlocklistSource {

    override fun loadBlockedDomains(): Set<String> {
        // Capacity is only a sizing hint; the set still grows past it, and duplicate domains
        // collapse into one entry.
        val out = HashSet<String>(20_000)
        context.assets.open(assetName).bufferedReader().use { parseInto(it, out) }
        return out
    }

    companion object {
        fun parseInto(reader: BufferedReader, out: MutableSet<String>) {
            reader.lineSequence().forEach { raw ->
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) return@forEach
                // Hosts format: "<ip> <domain>". Take the last whitespace-separated token.
                val host = line.split(Regex("\\s+")).last().lowercase().trimEnd('.')
                // Hosts files map these loopback names, so they are never added as blocked
                // domains.
                if (host.isEmpty() || host == "localhost" || host == "localhost.localdomain") return@forEach
                // Slashes or colons mean a URL or IPv6-like token, not a domain, so the line is
                // skipped.
                if (host.any { it == '/' || it == ':' }) return@forEach
                out.add(host)
            }
        }
    }
}
