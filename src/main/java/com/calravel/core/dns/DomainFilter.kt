package com.calravel.core.dns

/**
 * Alan adı engelleme filtresi.
 *
 * Bir ad ya da üst alanlarından biri engel listesindeyse engellenir
 * (örn. "doubleclick.net" listedeyse "x.doubleclick.net" de engellenir).
 * Her düzeyde izin listesi engel listesinden önce denetlenir.
 */
class DomainFilter(
    private val blocked: Set<String>,
    private val allowed: Set<String> = emptySet()
) {
    /** Engellenmiş ad sayısı. */
    val blockedCount: Int get() = blocked.size

    /** Ad ya da üst alanlarından biri engellenmişse true. */
    fun isBlocked(domain: String?): Boolean {
        if (domain.isNullOrEmpty()) return false
        // Trailing dots are stripped and case is folded, so "Ads.Example.COM." matches the entry
        // "ads.example.com".
        var name = domain.lowercase().trimEnd('.')
        while (true) {
            // Allow is checked at every level first, so allowing "a.b.com" exempts it and its
            // subdomains even when "b.com" is blocked.
            if (name in allowed) return false   // izin listesi önce (muafiyet)
            if (name in blocked) return true    // tam eşleşme
            val dot = name.indexOf('.')         // üst alan: sonraki parçaya düş
            // A single label with no dot left ends the walk; the empty root is never looked up.
            if (dot < 0) return false
            name = name.substring(dot + 1)
        }
    }
}
