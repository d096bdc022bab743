package com.seldafen.tunnel.door

/**
 * A registration directive, each with its wire word.
 */
enum class RegisterDo(val word: String) {
    /**
     * The wire form is word, so renaming a constant leaves it unchanged.
     */
    SEND("send"),
    REGISTER("register"),
    REFUSE("refuse"),
    REGISTER_THEN_RESEND("register_then_resend"),
    DONE("done"),
}
