package com.seldafen.app.assistant

/**
 * Progressive-typing stage; [key] is the copy key of the stage's line.
 */
enum class TypingStage(val key: String) {
    /**
     * Each key names a copy entry, so renaming a key also needs a matching copy change.
     */
    THINKING("ask.typing.thinking"),
    CHECKING_HELP("ask.typing.checking_help"),
    STILL_WORKING("ask.typing.still_working"),
}
