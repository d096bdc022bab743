package com.seldafen.app.assistant

/** Client-local Ask limits. */
internal object AskLimits {
    /** Maximum characters of a message text. */
    const val MAX_MESSAGE_TEXT_CHARS: Int = 4000
}
