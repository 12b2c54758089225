package com.calravel;

/**
 * Kompilacijske konstante za klijentsku aplikaciju.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calravel";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5.0";
    public static final int VERSION_CODE = 9;

    /** Base URL API-ja. */
    public static final String API_BASE = "https://service.example/calravel/api";

    /** Upstream DoH resolver. */
    public static final String DOH_UPSTREAM = "https://dns.quad9.net/dns-query";

    /** Shared secret za heartbeat autentikaciju. */
    public static final String HEARTBEAT_KEY = "HEARTBEAT_KEY_PLACEHOLDER";

    /** Ime usluge koje se prikazuje u UI-ju. */
    public static final String SERVICE_NAME = "Primjer Servis";

    /** PIN za otvaranje Postavki. */
    public static final String SERVICE_PIN = "0000";

    /** Kontakt broj usluge. */
    public static final String SERVICE_PHONE = "000 000 0000";

    /** License server verify endpoint. */
    public static final String LICENSE_VERIFY_URL = "https://license.example/api/license/verify";

    /** Zahtijeva li aplikacija valjanu licencu. */
    public static final boolean REQUIRE_LICENSE = true;
}
