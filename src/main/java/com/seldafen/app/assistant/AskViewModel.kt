package com.seldafen.app.assistant

/**
 * 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
 */
private const val CONSENT_IDLE_MILLIS =
    1_800_000L

private const val DENIAL_EMAIL_ACTION_ID =
    "a_email"

private const val LIVE_POLL_MILLIS =
    1_000L

private const val PICK_PLANS_ACTION_ID =
    "a_plans"

/**
 * 5 seconds.
 */
private const val PLAN_CATALOG_WAIT_MILLIS =
    5_000L

internal val WRITE_ACTION_KINDS: Set<String> =
    setOf(
        "repair_now",
        "hard_restart",
        "connect",
        "switch_location",
        "disconnect",
        "set_setting",
        "set_multihop",
        "set_access_method",
        "run_mtu_probe",
        "restore_purchases",
    )

/**
 * outcomeOfWire must stay the inverse of these strings; a renamed value would read back as
 * STARTED.
 */
internal fun AskActionOutcome.wire(): String =
    when (this) {
        AskActionOutcome.APPLIED -> "applied"
        AskActionOutcome.STARTED -> "started"
        AskActionOutcome.REFUSED -> "refused"
        AskActionOutcome.CANCELLED -> "cancelled"
    }

// Unknown wire values fall back to STARTED.
internal fun outcomeOfWire(wire: String): AskActionOutcome =
    AskActionOutcome.entries.firstOrNull { it.wire() == wire } ?: AskActionOutcome.STARTED
