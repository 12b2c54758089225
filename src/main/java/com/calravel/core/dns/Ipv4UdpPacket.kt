package com.calravel.core.dns

/**
 * Minimal IPv4 + UDP packet parser/builder — just enough to intercept DNS (UDP/53) and synthesize
 * DNS replies destined back to the tun client. A bundled DNS stub; no third-party parsing library.
 * IPv4 only (no IPv6).
 */
internal class Ipv4UdpPacket private constructor(
    val srcIp: ByteArray,
    val dstIp: ByteArray,
    val srcPort: Int,
    val dstPort: Int,
    val payload: ByteArray,
) {
    /** Builds a response packet: this packet's src is the server the client targeted, so swap ends. */
    fun buildResponse(dns: ByteArray): ByteArray {
        val udpLen = 8 + dns.size
        val totalLen = 20 + udpLen
        val p = ByteArray(totalLen)
        // 0x45 is version 4 with a 5-word header, so this builder never emits IPv4 options.
        p[0] = 0x45
        p[1] = 0
        p[2] = ((totalLen ushr 8) and 0xFF).toByte(); p[3] = (totalLen and 0xFF).toByte()
        p[8] = 64 // ttl
        p[9] = 17 // proto UDP
        // Addresses are swapped so the reply appears to come from the server the client queried.
        dstIp.copyInto(p, 12) // reply src = original dst
        srcIp.copyInto(p, 16) // reply dst = original src
        // Must run after addresses, TTL and protocol are set and while bytes 10-11 are still zero,
        // or the sum is wrong.
        val ipCsum = checksum(p, 0, 20)
        p[10] = ((ipCsum ushr 8) and 0xFF).toByte(); p[11] = (ipCsum and 0xFF).toByte()
        // UDP header at 20: src=dstPort, dst=srcPort, len, csum
        p[20] = ((dstPort ushr 8) and 0xFF).toByte(); p[21] = (dstPort and 0xFF).toByte()
        p[22] = ((srcPort ushr 8) and 0xFF).toByte(); p[23] = (srcPort and 0xFF).toByte()
        p[24] = ((udpLen ushr 8) and 0xFF).toByte(); p[25] = (udpLen and 0xFF).toByte()
        dns.copyInto(p, 28)
        // Runs after the payload is copied in and while bytes 26-27 are still zero.
        val ucsum = udpChecksum(p, 12, 16, 20, udpLen)
        p[26] = ((ucsum ushr 8) and 0xFF).toByte(); p[27] = (ucsum and 0xFF).toByte()
        return p
    }

    companion object {
        fun parse(pkt: ByteArray): Ipv4UdpPacket? {
            if (pkt.size < 20) return null
            val version = (pkt[0].toInt() ushr 4) and 0xF
            if (version != 4) return null
            val ihl = (pkt[0].toInt() and 0xF) * 4
            // IHL counts 32-bit words, so 5 gives 20 bytes; the packet must also hold the 8-byte
            // UDP header.
            if (ihl < 20 || pkt.size < ihl + 8) return null
            if (pkt[9].toInt() and 0xFF != 17) return null // not UDP
            val srcIp = pkt.copyOfRange(12, 16)
            val dstIp = pkt.copyOfRange(16, 20)
            val srcPort = readU16(pkt, ihl)
            val dstPort = readU16(pkt, ihl + 2)
            val udpTotal = readU16(pkt, ihl + 4)
            // A UDP length under 8 gives an empty payload instead of a negative size.
            val payloadLen = (udpTotal - 8).coerceAtLeast(0)
            val start = ihl + 8
            // A declared length beyond the buffer is cut to the bytes actually received.
            val end = minOf(start + payloadLen, pkt.size)
            if (end < start) return null
            return Ipv4UdpPacket(srcIp, dstIp, srcPort, dstPort, pkt.copyOfRange(start, end))
        }

        private fun readU16(b: ByteArray, off: Int): Int =
            ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

        internal fun checksum(data: ByteArray, offset: Int, len: Int): Int {
            var sum = 0L
            var i = offset
            var n = len
            while (n > 1) {
                sum += (((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)).toLong()
                i += 2; n -= 2
            }
            // An odd trailing byte is padded with a zero low byte, e.g. 0xAB counts as 0xAB00.
            if (n == 1) sum += ((data[i].toInt() and 0xFF) shl 8).toLong()
            // Carries fold back until the sum fits in 16 bits.
            while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
            return (sum.inv() and 0xFFFF).toInt()
        }

        /** UDP checksum with IPv4 pseudo-header, computed over the UDP header+data in [packet]. */
        internal fun udpChecksum(packet: ByteArray, srcAddrOff: Int, dstAddrOff: Int, udpOff: Int, udpLen: Int): Int {
            var sum = 0L
            sum += u16(packet, srcAddrOff); sum += u16(packet, srcAddrOff + 2)
            sum += u16(packet, dstAddrOff); sum += u16(packet, dstAddrOff + 2)
            sum += 17 // protocol
            sum += udpLen
            var i = udpOff
            var n = udpLen
            while (n > 1) { sum += u16(packet, i); i += 2; n -= 2 }
            if (n == 1) sum += ((packet[i].toInt() and 0xFF) shl 8).toLong()
            while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
            val result = (sum.inv() and 0xFFFF).toInt()
            // In UDP a zero checksum means none was sent, so a computed zero is sent as 0xFFFF.
            return if (result == 0) 0xFFFF else result
        }

        private fun u16(b: ByteArray, off: Int): Long =
            (((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)).toLong()
    }
}
