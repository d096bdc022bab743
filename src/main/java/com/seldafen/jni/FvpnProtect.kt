package com.seldafen.jni

/**
 * The engine's socket protect hook: the engine hands over a file descriptor and
 * the installed hook answers whether it was protected. Without a hook the
 * answer is false.
 */
object FvpnProtect {
    /**
     * Volatile so the native caller sees install and clear made on other threads.
     */
    @Volatile
    private var hook: ((Int) -> Boolean)? = null

    fun install(hook: (Int) -> Boolean) {
        this.hook = hook
        checkOk(Fvpn.protectInstall(), "fvpn_protect_install")
    }

    /**
     * After clearing, every fd the engine offers is answered false.
     */
    fun clear() {
        hook = null
    }

    @JvmStatic
    @Suppress("unused") // invoked from native code
    fun onProtect(fd: Int): Boolean = hook?.invoke(fd) ?: false
}
