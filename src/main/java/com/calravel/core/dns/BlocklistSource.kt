package com.calravel.core.dns

import java.io.IOException

/** Izvor zabranjenih domena. */
interface BlocklistSource {
    /** Učitava zabranjene domene; pri grešci baca IOException. */
    @Throws(IOException::class)
    fun loadBlockedDomains(): Set<String>
}
