package com.seldafen.app.assistant

/** Which unreachable card the assistant shows. */
enum class AskUnreachableDisplay {
    OFFLINE,
    CONNECTED_NO_ROAD,
    THROTTLED,
    SERVER_ERROR,
}
