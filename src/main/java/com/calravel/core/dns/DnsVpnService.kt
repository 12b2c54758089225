package com.calravel.core.dns

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.StatsStore
import com.calravel.core.data.UserListsRepository
import com.calravel.feature.main.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Lokalni VPN koji odgovara na svaki DNS upit sam: domene s liste (i njihove poddomene) dobivaju
 * NXDOMAIN, ostale se razrješavaju preko DoH-a ([DohClient]) uz [DnsCache]. Kroz sučelje idu samo
 * rute do VPN-ova DNS-a (i, uz presretanje, do javnih DNS poslužitelja), pa ostali promet ide mimo.
 */
class DnsVpnService : VpnService() {

    private lateinit var settings: SettingsRepository
    private lateinit var stats: StatsStore
    private lateinit var userLists: UserListsRepository
    private val cache = DnsCache()
    private val workers = Executors.newFixedThreadPool(4)
    private val loader = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val resumeTask = Runnable { settings.pausedUntil = 0L }
    private lateinit var counts: MutableMap<String, Int>

    @Volatile private var filter: DomainFilter? = null
    @Volatile private var doh: DohClient? = null
    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var out: FileOutputStream? = null
    // Postavke s kojima je sučelje uspostavljeno (presretanje javnog DNS-a, izostavljene aplikacije).
    private var builtWith: Pair<Boolean, Set<String>>? = null

    override fun onCreate() {
        super.onCreate()
        settings = SettingsRepository(this)
        stats = StatsStore(this)
        userLists = UserListsRepository(this)
        counts = stats.load()
        blocked.value = settings.blockedToday
        publishTop()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start (ili ponovno pokretanje od sustava / uvijek-uključeni VPN) kad sučelje još ne postoji.
        if (tun == null) start()
        return START_STICKY
    }

    override fun onRevoke() = shutdown()

    override fun onDestroy() {
        shutdown()
        workers.shutdownNow()
        loader.shutdownNow()
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun start() {
        startForeground(NOTIF_ID, notification())
        warnPrivateDns()
        doh = DohClient(settings.dohUpstream, protect = { protect(it) })
        if (!establish()) { shutdown(); return }
        running.value = true
        pauseChanged()
        // Liste uključenih kategorija skidaju se pri svakom pokretanju; neuspjelo skidanje zadržava zadnje dobre.
        loader.execute {
            val urls = BlocklistCategories.enabledUrls(settings)
            if (RemoteBlocklistSource(this, urls, settings, userLists).refresh() is RemoteBlocklistSource.Result.Updated) loadFilter()
        }
    }

    /** Zaustavlja VPN i servis. */
    @Synchronized
    fun shutdown() {
        handler.removeCallbacks(resumeTask)
        val t = tun
        tun = null
        out = null
        builtWith = null
        try { t?.close() } catch (_: IOException) {}
        running.value = false
        intercept.value = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Ponovno učitava liste i uzvodni poslužitelj; promjena ruta ili izostavljenih aplikacija gradi sučelje iznova. */
    fun reload() {
        loader.execute {
            loadFilter()
            doh = DohClient(settings.dohUpstream, protect = { protect(it) })
            cache.clear()
            if (builtWith != null && builtWith != settings.interceptPublicDns to userLists.excludedApps()) rebuild()
        }
    }

    /** Ponovno uspostavlja sučelje s trenutnim postavkama. */
    @Synchronized
    fun rebuild() {
        if (tun != null) establish()
    }

    /** Pauza je postavljena ili prekinuta: filtriranje se samo vraća kad istekne. */
    fun pauseChanged() {
        handler.removeCallbacks(resumeTask)
        val left = settings.pausedUntil - System.currentTimeMillis()
        if (left > 0) handler.postDelayed(resumeTask, left) else settings.pausedUntil = 0L
    }

    @Synchronized
    private fun establish(): Boolean {
        val publicDns = settings.interceptPublicDns
        val excluded = userLists.excludedApps()
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .setBlocking(true)
            .addAddress(VPN_ADDRESS, 32)
            .addDnsServer(VPN_DNS)
            .addRoute(VPN_DNS, 32)
        if (publicDns) PUBLIC_DNS.forEach { builder.addRoute(it, 32) }
        for (pkg in excluded) {
            try { builder.addDisallowedApplication(pkg) } catch (_: PackageManager.NameNotFoundException) {}
        }
        val pfd = builder.establish() ?: return false
        val old = tun
        tun = pfd
        out = FileOutputStream(pfd.fileDescriptor)
        builtWith = publicDns to excluded
        intercept.value = publicDns
        if (old === pfd) return true
        try { old?.close() } catch (_: IOException) {}
        Thread({
            if (filter == null) loadFilter()
            readLoop(pfd)
        }, "dns-tun").start()
        return true
    }

    private fun readLoop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val buf = ByteArray(32767)
        while (tun === pfd) {
            val n = try { input.read(buf) } catch (e: IOException) { -1 }
            if (n < 0) break
            if (n == 0) continue
            val packet = buf.copyOf(n)
            try { workers.execute { handle(packet) } } catch (_: Exception) { break }
        }
    }

    private fun handle(packet: ByteArray) {
        val ip = Ipv4UdpPacket.parse(packet) ?: return
        if (ip.dstPort != 53) return
        val query = ip.payload
        val name = DnsMessage.parseQuestionName(query) ?: return
        val paused = settings.pausedUntil > System.currentTimeMillis()
        val answer = if (!paused && filter?.isBlocked(name) == true) {
            countBlocked(name)
            DnsMessage.buildNxDomain(query)
        } else {
            resolve(query)
        } ?: return
        val response = ip.buildResponse(answer)
        try {
            synchronized(this) { out?.write(response) }
        } catch (_: IOException) {}
    }

    private fun resolve(query: ByteArray): ByteArray? {
        val key = DnsMessage.questionKey(query)
        val now = System.currentTimeMillis()
        key?.let { cache.get(it, now) }?.let { return withId(it, query) }
        val response = doh?.resolve(query)
        if (response == null) {
            dohFailCount.incrementAndGet()
            return DnsMessage.buildServfail(query)
        }
        dohOkCount.incrementAndGet()
        lastDohOkAt = System.currentTimeMillis()
        if (key != null) cache.put(key, response, now)
        return withId(response, query)
    }

    // Odgovor iz predmemorije nosi ID ranijeg upita; klijent prihvaća samo svoj.
    private fun withId(response: ByteArray, query: ByteArray): ByteArray =
        response.copyOf().also { if (it.size >= 2) { it[0] = query[0]; it[1] = query[1] } }

    private fun countBlocked(name: String) {
        settings.addBlocked(1)
        blocked.value = settings.blockedToday
        synchronized(counts) {
            counts[name] = (counts[name] ?: 0) + 1
            stats.save(counts)
            publishTop()
            recent.value = (listOf(name) + recent.value.filter { it != name }).take(RECENT_MAX)
        }
    }

    private fun publishTop() {
        top.value = counts.entries.sortedByDescending { it.value }.take(TOP_MAX)
            .map { BlockedStat(it.key, it.value) }
    }

    /** Ugrađena lista + preuzete kategorije + korisnikove blokirane domene, bez dopuštenih. */
    private fun loadFilter() {
        val set = HashSet<String>()
        try { set += EmbeddedBlocklistSource(this).loadBlockedDomains() } catch (_: IOException) {}
        val remote = userLists.remoteFilePath
        if (remote.exists()) {
            try { remote.bufferedReader().use { EmbeddedBlocklistSource.parseInto(it, set) } } catch (_: IOException) {}
        }
        set += userLists.userBlocklist()
        filter = DomainFilter(set, userLists.allowlist())
    }

    private fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = getString(R.string.notif_channel_desc) },
            )
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text_on))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /** Privatni DNS u sustavu zaobilazi VPN-ov DNS: korisnik dobiva upozorenje. */
    private fun warnPrivateDns() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val lp = cm.activeNetwork?.let { cm.getLinkProperties(it) } ?: return
        if (!lp.isPrivateDnsActive) return
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(
            NOTIF_PRIVATE_DNS_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(getString(R.string.notif_private_dns_title))
                .setContentText(getString(R.string.notif_private_dns_text))
                .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.notif_private_dns_big)))
                .setContentIntent(PendingIntent.getActivity(
                    this, 1, Intent(Settings.ACTION_WIRELESS_SETTINGS), PendingIntent.FLAG_IMMUTABLE,
                ))
                .setAutoCancel(true)
                .build(),
        )
    }

    companion object {
        const val ACTION_START = "com.calravel.action.VPN_START"
        const val VPN_ADDRESS = "10.111.222.1"
        const val VPN_DNS = "10.111.222.2"
        /** Javni DNS poslužitelji čiji se upiti uz presretanje vode kroz VPN. */
        val PUBLIC_DNS = listOf(
            "8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1", "9.9.9.9", "149.112.112.112",
            "208.67.222.222", "208.67.220.220",
        )
        private const val CHANNEL_ID = "protection"
        private const val NOTIF_ID = 1
        private const val NOTIF_PRIVATE_DNS_ID = 2
        private const val TOP_MAX = 50
        private const val RECENT_MAX = 50

        /** Servis koji trenutno radi (isti proces), za [com.calravel.feature.vpn.VpnController]. */
        @Volatile
        var instance: DnsVpnService? = null
            private set

        private val running = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = running
        private val blocked = MutableStateFlow(0L)
        val blockedTodayFlow: StateFlow<Long> = blocked
        private val top = MutableStateFlow<List<BlockedStat>>(emptyList())
        val topBlocked: StateFlow<List<BlockedStat>> = top
        private val recent = MutableStateFlow<List<String>>(emptyList())
        val recentBlocked: StateFlow<List<String>> = recent
        private val intercept = MutableStateFlow(false)
        val dnsInterceptFlow: StateFlow<Boolean> = intercept

        val dohOkCount = AtomicLong()
        val dohFailCount = AtomicLong()
        @Volatile
        var lastDohOkAt = 0L
            private set
    }
}
