package com.calravel.core.dns

import android.net.Network
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * DNS-over-HTTPS istemcisi. [protect], her giden soketi VPN arayüzü dışında bağlayabilmek
 * için kullanılan VpnService.protect çağrısıdır (aksi halde trafik döngüye girer).
 *
 * Sorgu önce birincil uca iki kez, ardından yedek uca gönderilir. Bilinen DoH uç
 * adları sabit önyükleme IP'leriyle çözülür.
 */
class DohClient(
    private val url: String,
    protect: ((Socket) -> Boolean)? = null,
    /**
     * Soketlerin bağlanacağı alt ağı döndürür; verilirse her soket bu ağa
     * bağlanır (Network.bindSocket).
     */
    private val network: (() -> Network?)? = null,
) {
    private val client: OkHttpClient

    /** Son oluşturulan soketin koruma/bağlama sonucu; henüz soket yoksa null. */
    @Volatile
    var lastProtectOk: Boolean? = null
        private set

    fun resolve(query: ByteArray): ByteArray? {
        // The primary endpoint gets two tries before the fallback; any null result, from an
        // exception or a non-2xx status, moves on to the next try.
        return postTo(url, query) ?: postTo(url, query) ?: postTo(fallbackUrl, query)
    }

    private fun postTo(endpoint: String, query: ByteArray): ByteArray? {
        try {
            val request = Request.Builder()
                .url(endpoint)
                .header("Accept", "application/dns-message")
                .post(query.toRequestBody(mediaType))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                return response.body?.bytes()
            }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Every connection OkHttp opens passes through createSocket(), so each socket is protected and
     * optionally bound before it connects.
     */
    private class ProtectingSocketFactory(
        private val protect: (Socket) -> Boolean,
        private val network: (() -> Network?)?,
        private val report: (Boolean) -> Unit,
    ) : SocketFactory() {
        override fun createSocket(): Socket {
            val socket = Socket()
            // Küçük DoH isteklerinin beklemeden gitmesi için Nagle kapatılır.
            try { socket.tcpNoDelay = true } catch (e: Exception) {}
            val protected = try { protect(socket) } catch (e: Exception) { false }
            // Soketi alt ağa bağla; başarısız olursa koruma sonucunu bildir.
            val pinned = try { network?.invoke()?.bindSocket(socket); true } catch (e: Exception) { protected }
            // Only the outcome for the most recently created socket is kept in lastProtectOk.
            report(pinned)
            return socket
        }
        override fun createSocket(host: String, port: Int): Socket =
            createSocket().also { it.connect(InetSocketAddress(host, port)) }
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            createSocket().also {
                it.bind(InetSocketAddress(localHost, localPort))
                it.connect(InetSocketAddress(host, port))
            }
        override fun createSocket(host: InetAddress, port: Int): Socket =
            createSocket().also { it.connect(InetSocketAddress(host, port)) }
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            createSocket().also {
                it.bind(InetSocketAddress(localAddress, localPort))
                it.connect(InetSocketAddress(address, port))
            }
    }

    companion object {
        /**
         * DoH uç adları için sabit önyükleme IP'leri; bu adlar sistem DNS'ine
         * sorulmadan çözülür.
         */
        private val BOOTSTRAP: Map<String, List<String>> = mapOf(
            "dns.quad9.net" to listOf("9.9.9.9", "149.112.112.112"),
            "cloudflare-dns.com" to listOf("1.1.1.1", "1.0.0.1"),
            "dns.google" to listOf("8.8.8.8", "8.8.4.4"),
        )
    }

    /**
     * A URL containing "cloudflare" falls back to Quad9, and any other URL falls back to
     * Cloudflare, so the fallback differs from a Cloudflare primary.
     */
    private val fallbackUrl: String =
        if (url.contains("cloudflare"))
            "https://dns.quad9.net/dns-query"
        else
            "https://cloudflare-dns.com/dns-query"

    private val mediaType = "application/dns-message".toMediaType()

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        protect?.let {
            builder.socketFactory(ProtectingSocketFactory(it, network) { ok -> lastProtectOk = ok })
        }

        // Bilinen DoH uç adlarını sabit IP'lere çöz; diğer hostlar sistem çözümleyicisine gider.
        builder.dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val ips = BOOTSTRAP[hostname]
                // Hosts listed here never reach the system resolver, which could otherwise loop
                // back through the VPN's own DNS handling.
                if (ips != null) return ips.map { InetAddress.getByName(it) }
                return Dns.SYSTEM.lookup(hostname)
            }
        })

        client = builder.build()
    }
}
