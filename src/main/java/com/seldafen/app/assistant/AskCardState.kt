package com.seldafen.app.assistant

/**
 * The rendered state of one action card. [INERT] is how an older card shows
 * once a newer turn has arrived.
 */
enum class AskCardState { READY, RUNNING, DONE, EXPIRED, INERT, UNAVAILABLE }
