package com.seldafen.app.connect

/** Which protocol the apparent-IP probe is asked over. */
enum class ApparentIpFamily(val traceUrl: String) {
    /**
     * Literal addresses, so each request goes over that protocol without a name lookup.
     */
    V4("https://1.1.1.1/cdn-cgi/trace"),
    V6("https://[2606:4700:4700::1111]/cdn-cgi/trace"),
}
