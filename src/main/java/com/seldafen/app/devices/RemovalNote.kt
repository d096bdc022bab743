package com.seldafen.app.devices

/**
 * Which sub-note the removal confirmation renders.
 */
enum class RemovalNote {
    /** Nothing to advise. */
    NONE,
    NUMBER_COULD_HELP,
    SENIORITY_WITH_NUMBER,

    /** The removal advice is unknown. */
    UNKNOWN_ADVICE,
}
