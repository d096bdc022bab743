package com.seldafen.app.assistant

/** Why the assistant could not be reached. */
enum class AskUnreachableReason {
    THROTTLED,
    TRANSPORT,
    UNDECODABLE,
}
