package com.seldafen.tunnel.net

/** The result of one report submission. */
enum class ReportOutcome {
    SENT,

    REFUSED,

    REPLACED,

    PENDING,
}
