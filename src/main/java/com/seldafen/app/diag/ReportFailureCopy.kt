package com.seldafen.app.diag

/**
 * The kinds of failed report situations shown to the user.
 */
enum class ReportFailureCopy {
    /**
     * Declaration order fixes each constant's ordinal and entry order.
     */
    UNREACHABLE,

    RATE_LIMITED,

    SERVER,

    TOO_LARGE,

    SUSPENDED,

    IDENTITY,

    REFUSED,
}
