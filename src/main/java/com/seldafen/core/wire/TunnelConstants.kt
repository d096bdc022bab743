/*
 * Holds backend endpoints, a trace timeout and IP ranges as compile-time constants or lists of
 * address and prefix-length pairs. URLs are templated from the host constants, so editing a host
 * changes each URL built on it. The pairs are plain strings and ints and are not parsed here.
 */
package com.seldafen.core.wire

object TunnelConstants {
    // backend hosts
    const val API_HOST = "api.tunnel-svc.example"
    /**
     * A template made only of const vals is resolved at compile time, so this can still be a
     * const.
     */
    const val API_URL = "https://$API_HOST"
    const val SESS_HOST = "sess.tunnel-svc.example"
    const val SESS_URL = "https://$SESS_HOST"
    const val ROUTE_HOST = "route.tunnel-svc.example"
    const val SYNC_HOST = "sync.tunnel-svc.example"
    const val SYNC_SOCKET_URL = "wss://$SYNC_HOST/v1/socket"
    const val S3_HOST = "s3.eu-central-1.amazonaws.com"
    const val CATALOG_HOST = "catalog.tunnel-svc.example"
    /**
     * Unlike CATALOG_URL, this catalog URL uses the shared storage host plus a path.
     */
    const val S3_CATALOG_URL = "https://$S3_HOST/tunnel-catalog"
    const val CATALOG_URL = "https://$CATALOG_HOST"

    // support-report upload
    const val REPORT_HOST = "report.tunnel-svc.example"
    const val REPORT_UPLOAD_URL = "https://$REPORT_HOST/v1/support/report"

    // exit trace endpoint
    const val TRACE_EXIT_URL = "https://$API_HOST/cdn-cgi/trace"

    // trace timeout in seconds
    const val TRACE_TIMEOUT_SECONDS = 5

    // Overlay v6 prefixes
    val OWN_OVERLAY_V6 = listOf(
        Pair("fd6f:58bc:68f8::", 48),
        Pair("fd32:8e7a:a6e0::", 48),
    )

    // Documentation (RFC 5737/3849) addresses, routed nowhere
    const val V4_BLOCKED_ADDRESS = "192.0.2.1"
    const val V6_BLOCKED_ADDRESS = "2001:db8::1"
    // Host prefixes for the blocked addresses
    const val PLACEHOLDER_PREFIX_V4 = 32
    /**
     * A 128-bit prefix covers only the one v6 address, as 32 does for v4.
     */
    const val PLACEHOLDER_PREFIX_V6 = 128

    // RFC1918, link-local, multicast, broadcast and ULA ranges.
    val LOCAL_NETWORKS = listOf(
        Pair("10.0.0.0", 8),
        Pair("172.16.0.0", 12),
        Pair("192.168.0.0", 16),
        Pair("169.254.0.0", 16),
        Pair("224.0.0.0", 4),
        Pair("255.255.255.255", 32),
        Pair("fe80::", 10),
        Pair("ff00::", 8),
        Pair("fc00::", 7),
    )
}
