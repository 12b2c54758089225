/*
 * Keeps a fixed catalog of blocking categories, each pairing a settings key and default state with
 * a list URL, and turns the user's per-category switches into the URLs to fetch. enabledUrls walks
 * ALL in declaration order and asks SettingsRepository about each key, passing that category's own
 * default. It keeps only the URLs of categories that pass, so the returned list follows the order
 * of ALL.
 */
package com.calravel.core.dns

import com.calravel.core.data.SettingsRepository

/**
 * Katalog tematskih kategorija blokiranja. Korisnik uključuje/isključuje
 * cijele kategorije u postavkama, bez uređivanja domena.
 *
 * Registrirati novi izvor = dodati [Category] ovdje.
 */
object BlocklistCategories {

    /**
     * Shared prefix for every category URL, so changing it moves all five lists at once.
     */
    private const val BASE = "https://blocklists.example/lists"

    /**
     * Only key, url and defaultEnabled are read here: key and defaultEnabled go to
     * categoryEnabled, and url is returned.
     */
    data class Category(
        val key: String,
        val label: String,
        val description: String,
        val url: String,
        val defaultEnabled: Boolean,
    )

    /**
     * All five entries pass defaultEnabled = true to the settings lookup.
     */
    val ALL = listOf(
        Category(
            key = "ads",
            label = "Reklame i tragači",
            description = "Oglasi u aplikacijama i na webu, praćenje.",
            url = "$BASE/blocklist.txt",
            defaultEnabled = true,
        ),
        Category(
            key = "adult",
            label = "Sadržaj za odrasle (18+)",
            description = "Pornografija i eksplicitne stranice.",
            url = "$BASE/blocklist-adult.txt",
            defaultEnabled = true,
        ),
        Category(
            key = "gambling",
            label = "Kockanje i klađenje",
            description = "Kladionice, online casina, poker.",
            url = "$BASE/blocklist-gambling.txt",
            defaultEnabled = true,
        ),
        Category(
            key = "social",
            label = "Društvene mreže",
            description = "TikTok, Instagram, Snapchat, Facebook, X.",
            url = "$BASE/blocklist-social.txt",
            defaultEnabled = true,
        ),
        Category(
            key = "malware",
            label = "Zlonamjerno i phishing",
            description = "Prijevare, krađa lozinki, virusi.",
            url = "$BASE/blocklist-malware.txt",
            defaultEnabled = true,
        ),
    )

    /** URL-ovi odabranih kategorija. */
    fun enabledUrls(settings: SettingsRepository): List<String> =
        ALL.filter { settings.categoryEnabled(it.key, it.defaultEnabled) }.map { it.url }
}
