package com.calravel.core.common

/**
 * Poznate komercijalne/problematične aplikacije: agresivne reklame, tragači, "čistači" i
 * "ubrzivači". Lokalni popis koji koriste DeviceHealth i SecurityScanner (kad mrežni popis nije
 * dostupan) te pregled aplikacija u servisnom izborniku.
 */
object AdApps {
    val PACKAGES: Set<String> = setOf(
        "com.cleanmaster.mguard",
        "com.cleanmaster.security",
        "com.cleanmaster.boost",
        "com.cmcm.locker",
        "com.ksmobile.launcher",
        "com.ijinshan.kbatterydoctor_en",
        "com.apusapps.launcher",
        "com.dianxinos.optimizer.duplay",
        "com.duapps.cleaner",
        "com.qihoo.security",
        "com.lionmobi.powerclean",
        "com.lionmobi.battery",
        "com.estrongs.android.pop",
        "com.UCMobile.intl",
        "com.uc.browser.en",
        "com.lenovo.anyshare.gps",
        "com.intsig.camscanner",
        "com.hola.launcher",
        "com.batterysaver.optimize.master",
        "com.antivirus.master.cleaner",
    )
}
