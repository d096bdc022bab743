package com.seldafen.core.log

/**
 * The kinds of logged events; [id] is the stem written at the start of a rendered line.
 */
enum class EventKind(val id: String) {
    // Session lifecycle
    SESSION_START("session.start"),
    /**
     * Ids are what rendered lines start with and what the installed scrubber receives, so renaming
     * an id changes which fields a scrubber keeps.
     */
    SESSION_FAIL("session.fail"),
    SESSION_STOP("session.stop"),

    // Config
    CFG_APPLIED("cfg.applied"),

    // Data plane
    DP_ADOPT("dp.adopt"),
    DP_START("dp.start"),

    // Handshake / path
    HANDSHAKE("handshake"),
    PATH_CHANGE("path.change"),
    ROAM_SETTLED("roam.settled"),
    VERDICT("verdict"),
    DNS_CHECK("dns.check"),
    STATE("state"),

    // Stability
    IPC_FAIL("ipc.fail"),
    PROC_START("proc.start"),
    INSTALL("install"),
    ALLOWANCE("allowance"),
    MEM_WARN("mem.warn"),

    // Auth / entitlement / access / catalog
    TICKET_MINT("ticket.mint"),
    ENT_CHANGE("ent.change"),
    ACCESS_ROTATE("access.rotate"),
    CATALOG_FETCH("catalog.fetch"),

    // Location selection / mesh / network
    LOCATION_AUTO_FAILOVER("location.auto_failover"),
    TRANSIT_YIELD("transit.yield"),
    MESH("mesh"),
    NET_KIND("net.kind"),
    QLINK("qlink"),
}
