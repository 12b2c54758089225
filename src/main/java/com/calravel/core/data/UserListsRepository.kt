package com.calravel.core.data

import android.content.Context
import java.io.File

/**
 * Korisnikove liste na uređaju, svaka u svojoj datoteci (jedan unos po retku): dopuštene domene,
 * vlastite blokirane domene, spojena preuzeta lista kategorija i aplikacije koje zaobilaze VPN.
 */
class UserListsRepository(context: Context) {

    private val dir: File = context.applicationContext.filesDir

    /** Spojena lista preuzetih kategorija ([com.calravel.core.dns.RemoteBlocklistSource]). */
    val remoteFilePath: File get() = File(dir, "remote_blocklist.txt")

    fun allowlist(): Set<String> = read(ALLOW)
    fun addAllow(domain: String) = edit(ALLOW) { it += clean(domain) }
    fun removeAllow(domain: String) = edit(ALLOW) { it -= clean(domain) }

    fun userBlocklist(): Set<String> = read(BLOCK)
    fun addUserBlock(domain: String) = edit(BLOCK) { it += clean(domain) }
    fun removeUserBlock(domain: String) = edit(BLOCK) { it -= clean(domain) }

    /** Paketi aplikacija koje VPN izostavlja (njihov promet ne prolazi kroz filtar). */
    fun excludedApps(): Set<String> = read(EXCLUDED)
    fun setExcludedApps(packages: Collection<String>) = write(EXCLUDED, packages.toSet())

    fun saveRemote(domains: Collection<String>) {
        val tmp = File(dir, remoteFilePath.name + ".tmp")
        tmp.bufferedWriter().use { w -> domains.forEach { w.write(it); w.write("\n") } }
        if (!tmp.renameTo(remoteFilePath)) { tmp.copyTo(remoteFilePath, overwrite = true); tmp.delete() }
    }

    private fun read(name: String): Set<String> {
        val f = File(dir, name)
        if (!f.exists()) return emptySet()
        return f.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    private fun write(name: String, items: Set<String>) {
        File(dir, name).writeText(items.joinToString("\n"))
    }

    @Synchronized
    private fun edit(name: String, change: (MutableSet<String>) -> Unit) {
        val items = read(name).toMutableSet()
        change(items)
        items.remove("")
        write(name, items)
    }

    // Unosi iz uređivača dolaze neobrađeni: razmaci, velika slova i završna točka se uklanjaju.
    private fun clean(domain: String) = domain.trim().lowercase().trimEnd('.')

    private companion object {
        const val ALLOW = "allowlist.txt"
        const val BLOCK = "user_blocklist.txt"
        const val EXCLUDED = "excluded_apps.txt"
    }
}
