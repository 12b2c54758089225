package com.calravel.core.dns

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/*
 * STAND-IN for Android's VPN tun device under Robolectric (GUIDE.md, "Stand-ins"): the JVM has no tun,
 * and VpnService.Builder's string overloads and establish() don't work there. [ShadowTunBuilder] takes
 * the string overloads through InetAddress.getByName, records routes and left-out apps, and establish()
 * hands the service one end of a Unix-domain socket pair; the test holds the other end ([Tun]) and
 * writes IPv4/UDP DNS packets into it as Android would, reading the service's answers back.
 */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    /**
     * The builder being shadowed. The string overloads forward to its InetAddress overloads.
     */
    @RealObject lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        real.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        // Recorded before forwarding, so tests can compare the routed addresses.
        routes += address
        return real.addRoute(InetAddress.getByName(address), prefixLength)
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        // Recorded for tests to compare.
        disallowed += packageName
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? = tun?.serviceEnd

    companion object {
        /**
         * Volatile, so the latest Tun is seen from any thread.
         */
        @Volatile var tun: Tun? = null
        /** Routes and left-out apps of the last interface built. */
        val routes = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
    }
}

/** STAND-IN for a device without network: with [offline], the service's protected sockets are closed. */
@Implements(VpnService::class)
class ShadowOfflineVpnService : ShadowVpnService() {
    @Implementation
    override fun protect(socket: Socket): Boolean {
        // Closing makes the service's next use of the socket fail, as with no network.
        if (offline) socket.close()
        return !offline
    }

    companion object {
        @Volatile var offline = false
    }
}

/** The tun's two ends: [serviceEnd] for the service, [channel] for the test. */
class Tun {
    private val path = Files.createTempDirectory("tun").resolve("s")
    private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(path)) }
    /**
     * Connects before the accept below, so accept returns at once instead of blocking.
     */
    val channel: SocketChannel = SocketChannel.open(UnixDomainSocketAddress.of(path))
    private val accepted: SocketChannel = server.accept()
    /**
     * The accepted socket's descriptor, read by reflection, becomes the service's tun end.
     */
    val serviceEnd = ParcelFileDescriptor(
        accepted.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(accepted) as FileDescriptor,
    )

    init {
        // Each new Tun starts with empty records and becomes the one establish() hands out.
        ShadowTunBuilder.routes.clear()
        ShadowTunBuilder.disallowed.clear()
        ShadowTunBuilder.tun = this
        // Non-blocking, so ask can poll against its deadline.
        channel.configureBlocking(false)
    }

    /** Writes one query packet and returns the answer packet, or null when none comes. */
    fun ask(packet: ByteArray, waitMs: Long = 15_000): ByteArray? {
        channel.write(ByteBuffer.wrap(packet))
        val buf = ByteBuffer.allocate(4096)
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            // A value of -1 means the service closed its end.
            if (channel.read(buf) < 0) return null
            // Bytes 2..3 of the IPv4 header hold the packet's total length. Until they arrive, the
            // packet counts as incomplete.
            val total = if (buf.position() >= 4) ((buf.get(2).toInt() and 0xFF) shl 8) or (buf.get(3).toInt() and 0xFF) else Int.MAX_VALUE
            // Only the first packet is returned. Any bytes after it are dropped.
            if (buf.position() >= total) return buf.array().copyOf(total)
            Thread.sleep(5)
        }
        return null
    }

    /** Closes the test's end: the service's reader sees the end of its stream (its own end is the service's to close). */
    fun close() {
        channel.close(); server.close()
        Files.deleteIfExists(path)
    }

    companion object {
        /** An IPv4/UDP packet from the device to [dst]:53 holding a DNS query for [name]. */
        fun query(name: String, id: Int = 0x1234, type: Int = DnsMessage.TYPE_A, dst: String = DnsVpnService.VPN_DNS): ByteArray {
            val dns = ByteArrayOutputStream().apply {
                // The header holds the ID, flags 0x0100 (recursion desired), one question and no
                // other records.
                write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                // Each label is written as a length byte and its bytes. The length is the
                // character count, so names must be ASCII.
                name.split('.').forEach { write(it.length); write(it.toByteArray()) }
                // Root label, then QTYPE as two bytes (only the low byte set), then QCLASS 1 (IN).
                write(byteArrayOf(0, 0, type.toByte(), 0, 1))
            }.toByteArray()
            val p = ByteArray(28 + dns.size)
            // Version 4 with a 20-byte header, the total length, TTL 64 and protocol 17 (UDP). The
            // checksum stays 0.
            p[0] = 0x45; p[2] = (p.size shr 8).toByte(); p[3] = p.size.toByte(); p[8] = 64; p[9] = 17
            InetAddress.getByName(DnsVpnService.VPN_ADDRESS).address.copyInto(p, 12)
            InetAddress.getByName(dst).address.copyInto(p, 16)
            // Source port 0x9C40 (40000), destination port 53.
            p[20] = 0x9C.toByte(); p[21] = 0x40; p[23] = 53
            // UDP length: 8 header bytes plus the DNS message.
            p[24] = ((8 + dns.size) shr 8).toByte(); p[25] = (8 + dns.size).toByte()
            dns.copyInto(p, 28)
            return p
        }

        /** The DNS answer's RCODE (0 NOERROR, 2 SERVFAIL, 3 NXDOMAIN). */
        fun rcode(answer: ByteArray) = answer[31].toInt() and 0x0F

        /** The DNS answer's ID. */
        fun id(answer: ByteArray) = ((answer[28].toInt() and 0xFF) shl 8) or (answer[29].toInt() and 0xFF)

        /** The last A record's address (the stub puts it last). */
        fun address(answer: ByteArray): String = InetAddress.getByAddress(answer.copyOfRange(answer.size - 4, answer.size)).hostAddress!!

        const val STUB_DOH = "https://service.example/dns-query"
    }
}
