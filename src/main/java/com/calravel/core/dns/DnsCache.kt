package com.calravel.core.dns

/**
 * Jednostavan LRU cache DNS odgovora po ključu, s istekom po TTL-u.
 */
class DnsCache(private val maxEntries: Int = 2048,
               private val defaultTtlMillis: Long = 5 * 60_000L) {

    private data class Entry(val response: ByteArray, val expiresAt: Long)

    /**
     * Access order (true) makes get() refresh recency, so the least recently used entry is dropped
     * once size exceeds maxEntries.
     */
    private val map = object : LinkedHashMap<String, Entry>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>): Boolean =
            size > maxEntries
    }

    @Synchronized
    fun get(key: String, now: Long): ByteArray? {
        val e = map[key] ?: return null
        // Expired entries are removed only when read; untouched ones linger until LRU eviction.
        if (now > e.expiresAt) { map.remove(key); return null }
        return e.response
    }

    /**
     * Cacheira odgovor; TTL slijedi najmanji TTL iz odgovora
     * (ograničeno na [30s, 1h]), a bez njega vrijedi zadani TTL.
     */
    @Synchronized
    fun put(key: String, response: ByteArray, now: Long) {
        // Examples: min TTL 10s gives 30s, 7200s gives 1h, no answer TTL gives the 5-minute
        // default.
        val ttl = DnsMessage.minAnswerTtl(response)
            ?.let { (it * 1000L).coerceIn(MIN_TTL_MS, MAX_TTL_MS) }
            ?: defaultTtlMillis
        map[key] = Entry(response, now + ttl)
    }

    @Synchronized
    fun clear() { map.clear() }

    companion object {
        const val MIN_TTL_MS = 30_000L
        const val MAX_TTL_MS = 60 * 60_000L
    }
}
