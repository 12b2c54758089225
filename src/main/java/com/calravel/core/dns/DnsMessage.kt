package com.calravel.core.dns

import java.io.ByteArrayOutputStream
import java.net.InetAddress

/**
 * Mikro DNS iletisi yardımcıları: ham DNS baytlarını okur ve yanıt üretir.
 */
object DnsMessage {

    private const val HEADER_LEN = 12
    const val RCODE_SERVFAIL = 2
    const val RCODE_NXDOMAIN = 3
    const val TYPE_A = 1
    const val TYPE_CNAME = 5
    const val TYPE_AAAA = 28

    /** İlk sorunun adını küçük harfle döndürür, yoksa null. */
    fun parseQuestionName(msg: ByteArray): String? {
        if (msg.size < HEADER_LEN) return null
        val qd = readU16(msg, 4)
        if (qd < 1) return null
        val sb = StringBuilder()
        var pos = HEADER_LEN
        var jumps = 0
        while (true) {
            if (pos < 0 || pos >= msg.size) return null
            val len = msg[pos].toInt() and 0xFF
            val top = msg[pos].toInt() and 0xC0
            if (len == 0) break
            if (top == 0xC0) {
                if (++pos >= msg.size) return null
                // The low six bits of the first byte plus the next byte form a 14-bit offset, so
                // 0xC0 0x0C points to offset 12, the first question name.
                val offset = ((msg[pos - 1].toInt() and 0x3F) shl 8) or (msg[pos].toInt() and 0xFF)
                pos = offset
                // The jump limit stops pointer loops, such as a pointer to itself, from spinning
                // forever.
                if (++jumps > 128) return null
                continue
            }
            if (top != 0) return null
            pos++
            if (len > 63 || pos + len > msg.size) return null
            if (sb.isNotEmpty()) sb.append('.')
            for (i in 0 until len) sb.append((msg[pos + i].toInt() and 0xFF).toChar())
            // Names longer than 255 characters are rejected as malformed rather than truncated.
            if (sb.length > 255) return null
            pos += len
            if (++jumps > 128) return null
        }
        return sb.toString().lowercase()
    }

    /**
     * Sorunun önbellek anahtarı: soru bölümünün ham baytları (küçük harfe
     * çevrilmiş). Parse edilemezse null.
     */
    fun questionKey(msg: ByteArray): String? {
        val end = questionEnd(msg) ?: return null
        // end above HEADER_LEN and within the array rules out a truncated question whose computed
        // end runs past the data.
        if (end <= msg.size && end > HEADER_LEN) {
            // ISO-8859-1 maps each byte to one char, so the key keeps the raw question bytes
            // one-to-one and the same question always gives the same string.
            return String(msg, HEADER_LEN, end - HEADER_LEN, Charsets.ISO_8859_1)
                .lowercase()
        }
        return null
    }

    /** Sorguya karşılık NXDOMAIN yanıtı üretir (aynı ID, yanıt başlığı). */
    fun buildNxDomain(query: ByteArray): ByteArray? =
        buildResponse(query, RCODE_NXDOMAIN)

    /** Sorguya karşılık SERVFAIL yanıtı üretir. */
    fun buildServfail(query: ByteArray): ByteArray? =
        buildResponse(query, RCODE_SERVFAIL)

    /**
     * Sorguya karşılık verilen-rcode (hata) yanıtı: ilk soruyu yanıt başlığıyla
     * yankılar. ID, RD bayrağı ve soru bölümü korunur; QR ve RA ayarlanır, AA/TC
     * silinir ve RCODE=rcode konur. Parse edilemezse null.
     */
    fun buildResponse(query: ByteArray, rcode: Int): ByteArray? {
        if (query.size < HEADER_LEN) return null
        val end = questionEnd(query) ?: return null
        if (end > query.size) return null
        // Copying up to questionEnd keeps the header and the first question only, so any answer,
        // authority or additional bytes from the query are dropped.
        val out = query.copyOf(end)
        // Bayraklar: QR=1, AA/TC=0, RD korunur; RA=1, RCODE=rcode (bayt3 düşük yarım bayt).
        out[2] = ((out[2].toInt() and 0x79) or 0x80).toByte()
        // The whole of byte 3 is replaced: RA is set, Z/AD/CD are cleared, and only the low four
        // bits of rcode survive, so rcode 2 gives 0x82.
        out[3] = ((rcode and 0x0F) or 0x80).toByte()
        // AN/NS/AR sayaçlarını sıfırla.
        out[6] = 0; out[7] = 0; out[8] = 0; out[9] = 0; out[10] = 0; out[11] = 0
        return out
    }

    /** İlk sorunun tipi (A/AAAA/...); parse edilemezse -1. */
    fun questionType(msg: ByteArray): Int {
        val end = questionEnd(msg) ?: return -1
        // The last four bytes of the question are qtype then qclass, so qtype starts four bytes
        // before the end; for a root name "0x00" at offset 12, end is 17 and qtype sits at 13.
        val typeOff = end - 4 // type u16 + class u16 (class son 2 bayt)
        // The end - 3 check makes sure both qtype bytes are inside the array, since questionEnd
        // can point past a truncated message.
        return if (typeOff >= HEADER_LEN && end - 3 < msg.size) readU16(msg, typeOff) else -1
    }

    /**
     * Sorguya karşılık, verilen A/AAAA adreslerini döndüren bir yanıt üretir
     * (aynı ID, yanıt başlığı, yankılanan soru; cevap başına 60 sn TTL).
     * Sorgu tipiyle tutarlı adres yoksa null döner.
     */
    fun buildAddressResponse(query: ByteArray, addresses: List<InetAddress>): ByteArray? {
        if (query.size < HEADER_LEN) return null
        val end = questionEnd(query) ?: return null
        if (end > query.size) return null
        val qtype = questionType(query)
        val wantV4 = qtype == TYPE_A
        val wantV6 = qtype == TYPE_AAAA
        if (!wantV4 && !wantV6) return null
        // Only addresses matching the question family are kept: 4-byte addresses for A and 16-byte
        // ones for AAAA.
        val ips = addresses.mapNotNull { it.address }.filter {
            (wantV4 && it.size == 4) || (wantV6 && it.size == 16)
        }
        if (ips.isEmpty()) return null
        return try {
            val resp = ByteArrayOutputStream()
            val out = query.copyOf(end)
            out[2] = ((out[2].toInt() and 0x79) or 0x80).toByte() // QR=1, AA/TC=0, RD korunur
            out[3] = 0x80.toByte()                                // RA=1, RCODE=0
            out[6] = ((ips.size shr 8) and 0xFF).toByte()         // ANCOUNT
            out[7] = (ips.size and 0xFF).toByte()
            out[8] = 0; out[9] = 0; out[10] = 0; out[11] = 0      // NS/AR=0
            resp.write(out)
            val type = if (wantV4) TYPE_A else TYPE_AAAA
            for (ip in ips) {
                // Each answer name is the pointer 0xC0 0x0C, offset 12, which is where the echoed
                // question name begins.
                resp.write(0xC0)
                resp.write(0x0C)                                  // sorguya işaret
                resp.write(0); resp.write(type and 0xFF)
                resp.write(0); resp.write(1)                      // class IN
                // TTL is a big-endian 32-bit value, here 0 0 0 60, i.e. 60 seconds.
                resp.write(0); resp.write(0); resp.write(0); resp.write(60) // TTL
                resp.write((ip.size shr 8) and 0xFF)
                resp.write(ip.size and 0xFF)
                resp.write(ip)
            }
            resp.toByteArray()
        } catch (e: Exception) {
            null
        }
    }

    /** Cevap bölümünün kaydı: tip, TTL (sn) ve — CNAME ise — hedef ad. */
    data class Answer(val type: Int, val ttl: Long, val cname: String?)

    /**
     * Yanıtın cevap bölümünü sırayla ayrıştırır ve tüm kayıtları tip ve
     * TTL'leriyle döndürür. Parse edilemezse elde edilenlerle döner.
     */
    fun parseAnswers(msg: ByteArray): List<Answer> {
        val out = ArrayList<Answer>()
        try {
            if (msg.size < HEADER_LEN) return out
            val ancount = readU16(msg, 6)
            var pos = questionEnd(msg) ?: return out
            val qdcount = readU16(msg, 4)
            // The first question was already skipped by questionEnd, so only questions 2 and above
            // are walked here.
            for (i in 1 until qdcount) {
                val afterName = skipName(msg, pos) ?: return out
                pos = afterName + 4 // qtype + qclass
            }
            repeat(ancount) {
                pos = skipName(msg, pos) ?: return out
                if (pos + 10 > msg.size) return out
                val type = readU16(msg, pos)
                // TTL is read as two u16 halves into a Long, so the top bit stays positive; 0x0001
                // 0x0000 gives 65536.
                val ttl = ((readU16(msg, pos + 4).toLong()) shl 16) or readU16(msg, pos + 6).toLong()
                val rdlen = readU16(msg, pos + 8)
                val rdata = pos + 10
                if (rdata + rdlen > msg.size) return out
                val cname = if (type == TYPE_CNAME) readName(msg, rdata)?.first else null
                out += Answer(type, ttl, cname)
                pos = rdata + rdlen
            }
        } catch (ignored: Exception) {}
        return out
    }

    /** Yanıttaki en kısa cevap TTL'si (sn); hiç cevap yoksa null. */
    fun minAnswerTtl(msg: ByteArray): Long? {
        val ttls = parseAnswers(msg).map { it.ttl }
        return ttls.minOrNull()
    }

    /**
     * `start` konumunda başlayan adı işaretçileri izleyerek ayrıştırır.
     * (küçük harfli ad, adın başlangıç konumundaki bitiş indeksi) ya da bozuksa null döner.
     */
    private fun readName(msg: ByteArray, start: Int): Pair<String, Int>? {
        val sb = StringBuilder()
        var pos = start
        var end = -1
        var jumps = 0
        while (true) {
            if (pos < 0 || pos >= msg.size) return null
            val len = msg[pos].toInt() and 0xFF
            val top = msg[pos].toInt() and 0xC0
            when {
                // The second value is the index after the name as it sits at start: after the
                // first pointer if one was followed, otherwise after the zero label.
                len == 0 -> return sb.toString().lowercase() to (if (end < 0) pos + 1 else end)
                top == 0xC0 -> {
                    if (pos + 1 >= msg.size) return null
                    // Only the first pointer sets end, because later jumps lie elsewhere in the
                    // message and do not move the caller's position.
                    if (end < 0) end = pos + 2
                    pos = ((msg[pos].toInt() and 0x3F) shl 8) or (msg[pos + 1].toInt() and 0xFF)
                    if (++jumps > 128) return null
                }
                top != 0 -> return null
                else -> {
                    pos++
                    if (pos + len > msg.size) return null
                    if (sb.isNotEmpty()) sb.append('.')
                    for (i in 0 until len) sb.append((msg[pos + i].toInt() and 0xFF).toChar())
                    if (sb.length > 255 || ++jumps > 128) return null
                    pos += len
                }
            }
        }
    }

    /** Sıkıştırmalı bir adı yalnızca atlamak için (bkz. [readName]). */
    private fun skipName(msg: ByteArray, start: Int): Int? = readName(msg, start)?.second

    /** Soru bölümünün bittiği (= ilk cevap kaydının başladığı) indeks; bozuksa null. */
    private fun questionEnd(msg: ByteArray): Int? {
        var pos = HEADER_LEN
        while (pos < msg.size) {
            val len = msg[pos].toInt() and 0xFF
            when {
                len == 0 -> return pos + 1 + 4   // sıfır etiketi + qtype + qclass
                // A pointer ends the name after two bytes; its target is not followed here.
                len and 0xC0 == 0xC0 -> return pos + 2 + 4 // işaretçi (2 bayt) + qtype + qclass
                len and 0xC0 == 0 -> pos += 1 + len
                else -> return null      // ayrılmış etiket kipi
            }
        }
        return null
    }

    private fun readU16(msg: ByteArray, offset: Int): Int {
        // Reading past the end yields 0 instead of throwing, so counts from a short header read as
        // zero.
        if (offset + 1 >= msg.size) return 0
        return ((msg[offset].toInt() and 0xFF) shl 8) or (msg[offset + 1].toInt() and 0xFF)
    }

}
