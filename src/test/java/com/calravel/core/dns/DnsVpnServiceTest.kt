package com.calravel.core.dns

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.calravel.core.data.Heartbeat
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.StatsStore
import com.calravel.core.data.UserListsRepository
import com.calravel.core.dns.Tun.Companion.address
import com.calravel.core.dns.Tun.Companion.id
import com.calravel.core.dns.Tun.Companion.query
import com.calravel.core.dns.Tun.Companion.rcode
import com.calravel.feature.vpn.VpnController
import java.net.InetAddress
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The filter's packet path: the service on the stand-in tun, resolving at the stub's DoH. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowOfflineVpnService::class])
class DnsVpnServiceTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val settings get() = SettingsRepository(app)
    /**
     * JUnit makes a new instance per test, so each test gets its own Tun registered with
     * ShadowTunBuilder.
     */
    private val tun = Tun()
    private var service: ServiceController<DnsVpnService>? = null

    private fun start() {
        // Set before the service starts, so its lookups go to the stub.
        settings.dohUpstream = Tun.STUB_DOH
        service = Robolectric.buildService(DnsVpnService::class.java, Intent(DnsVpnService.ACTION_START)).create().startCommand(0, 1)
    }

    /**
     * Fails the test when no answer arrives within Tun.ask's wait.
     */
    private fun ask(name: String, id: Int = 0x1234, dst: String = DnsVpnService.VPN_DNS) = tun.ask(query(name, id, dst = dst))!!

    @After fun stop() {
        // Companion state outlives the test, so offline is reset for the next one.
        ShadowOfflineVpnService.offline = false
        service?.destroy()
        tun.close()
    }

    @Test fun listedNamesAndSubdomainsAreNxdomainAndCountedAllowedOnesPass() {
        UserListsRepository(app).apply {
            addAllow("ok.ads.example")
            addUserBlock("www.example.com")
            saveRemote(listOf("online-casino.test"))
        }
        start()
        // A listed name, a subdomain, a case-changed user entry and a remote-list name: all four
        // must be NXDOMAIN (3).
        for (name in listOf("doubleclick.net", "x.y.ads.example", "WWW.Example.com", "online-casino.test")) {
            assertEquals(name, 3, rcode(ask(name)))
        }
        // The allow entry wins over the blocked parent ads.example.
        val allowed = ask("ok.ads.example")
        assertEquals(0, rcode(allowed))
        assertEquals("203.0.113.20", address(allowed))
        // Four blocked queries. The allowed one is not counted.
        assertEquals(4L, settings.blockedToday)
        assertEquals(4L, DnsVpnService.blockedTodayFlow.value)
        // The latest blocked name comes first.
        assertEquals("online-casino.test", DnsVpnService.recentBlocked.value.first())
        assertEquals(1, StatsStore(app).load()["doubleclick.net"])
        assertTrue(DnsVpnService.topBlocked.value.any { it.domain == "x.y.ads.example" && it.count == 1 })
    }

    @Test fun startFetchesTheEnabledCategoriesAndAChangedConfigFetchesAgain() {
        // True when asking for the name raised the blocked count.
        fun blocks(name: String) = settings.blockedToday.let { n -> ask(name); settings.blockedToday > n }
        fun waitFor(what: () -> Boolean) {
            // Category lists are fetched in the background, so this polls for up to 15 s.
            val end = System.currentTimeMillis() + 15_000
            while (!what()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(50) }
        }
        settings.setCategoryEnabled("social", false)
        start()
        waitFor { blocks("adult-site.test") }
        assertFalse(blocks("tiktok.com"))
        settings.familyId = "fam-1"
        // The config turns social on and adult off. Applying it must fetch the lists again.
        val cfg = JSONObject().put("sig", "s1").put("familyId", "fam-1")
            .put("categories", JSONObject().put("social", true).put("adult", false))
        assertTrue(Heartbeat.applyConfig(app, settings, cfg))
        waitFor { blocks("tiktok.com") }
        assertFalse(blocks("adult-site.test"))
    }

    @Test fun otherNamesResolveThroughDohAreCachedAndUpstreamFailureIsServfail() {
        start()
        // Offline, protect() closes the DoH socket, so the lookup fails with SERVFAIL (2) and the
        // failure count rises by one.
        ShadowOfflineVpnService.offline = true
        val fails = DnsVpnService.dohFailCount.get()
        assertEquals(2, rcode(ask("shop.example.com")))
        assertEquals(fails + 1, DnsVpnService.dohFailCount.get())
        ShadowOfflineVpnService.offline = false
        val first = ask("www.example.com", id = 1)
        assertEquals("203.0.113.10", address(first))
        assertEquals(1, id(first))
        assertTrue(DnsVpnService.lastDohOkAt > 0)
        // Asked again: the cached answer, without the upstream, carrying the new query's ID.
        val oks = DnsVpnService.dohOkCount.get()
        val cached = ask("www.example.com", id = 2)
        assertEquals(oks, DnsVpnService.dohOkCount.get())
        assertEquals(2, id(cached))
        assertEquals("203.0.113.10", address(cached))
    }

    @Test fun malformedPacketsGetNoAnswerAndTheNextQueryDoes() {
        start()
        val good = query("doubleclick.net", id = 7)
        // Offset 40 is the first label's length byte (28 IPv4/UDP bytes plus 12 DNS header bytes).
        // A length of 60 runs past the packet.
        val badLabel = good.copyOf().also { it[40] = 60 }
        // A compression pointer to offset 12, which is the question itself: a loop.
        val pointerLoop = query("a", id = 8).also { it[40] = 0xC0.toByte(); it[41] = 12 }
        // IP protocol 6 (TCP) instead of 17 (UDP).
        val notUdp = good.copyOf().also { it[9] = 6 }
        // None of these may get an answer or stop the reader. blockedToday ends at 1, from the one
        // good query.
        for (bad in listOf(good.copyOf(10), notUdp, badLabel, pointerLoop)) {
            tun.channel.write(ByteBuffer.wrap(bad))
            Thread.sleep(200)
        }
        val answer = tun.ask(good)!!
        assertEquals(7, id(answer))
        assertEquals(3, rcode(answer))
        assertEquals(1L, settings.blockedToday)
    }

    @Test fun publicResolversAreRoutedInOnlyWithInterception() {
        start()
        assertTrue(DnsVpnService.dnsInterceptFlow.value)
        assertTrue("8.8.8.8" in ShadowTunBuilder.routes)
        val answer = ask("doubleclick.net", dst = "8.8.8.8")
        // Bytes 12..15 are the IPv4 source, so the answer has to appear to come from the resolver
        // that was asked.
        assertEquals("8.8.8.8", InetAddress.getByAddress(answer.copyOfRange(12, 16)).hostAddress)
        assertEquals(3, rcode(answer))
        settings.interceptPublicDns = false
        // Cleared so the list holds only the rebuilt interface's routes.
        ShadowTunBuilder.routes.clear()
        VpnController.rebuild(app)
        assertFalse(DnsVpnService.dnsInterceptFlow.value)
        assertEquals(listOf(DnsVpnService.VPN_DNS), ShadowTunBuilder.routes)
    }

    @Test fun cacheKeepsAnAnswerForItsTtlBetween30SecondsAndAnHour() {
        // The bare DNS message, with the 28 IPv4 and UDP header bytes dropped.
        val q = query("a.example").copyOfRange(28, query("a.example").size)
        fun answer(ttl: Int) = DnsMessage.buildAddressResponse(q, listOf(InetAddress.getByName("203.0.113.1")))!!
            .also { r -> for (i in 0..3) r[r.size - 10 + i] = (ttl shr (24 - 8 * i)).toByte() }
        val key = DnsMessage.questionKey(q)!!
        val cache = DnsCache()
        // TTL 10 is raised to 30 s, 120 is kept as is, and 7200 is capped at one hour.
        for ((ttl, keptMs) in listOf(10 to 30_000L, 120 to 120_000L, 7200 to 3_600_000L)) {
            cache.put(key, answer(ttl), 0)
            assertNotNull("ttl $ttl", cache.get(key, keptMs))
            assertNull("ttl $ttl", cache.get(key, keptMs + 1))
        }
        val nx = DnsMessage.buildNxDomain(q)!!
        // This NXDOMAIN carries no record TTL and is kept for 300 s.
        cache.put(key, nx, 0)
        assertNotNull(cache.get(key, 300_000))
        assertNull(cache.get(key, 300_001))
    }
}
