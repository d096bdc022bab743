package com.seldafen.jni

/**
 * The engine log, forwarded line by line to the installed sink.
 */
object FvpnLog {
    @Volatile
    private var sink: ((Int, String) -> Unit)? = null

    /**
     * The sink is stored before the native hook is installed, so the earliest forwarded lines
     * already reach it.
     */
    fun install(sink: (Int, String) -> Unit) {
        this.sink = sink
        checkOk(Fvpn.logInstall(), "fvpn_log_install")
    }

    @JvmStatic
    @Suppress("unused") // invoked from native code
    fun onLine(level: Int, line: String) {
        sink?.invoke(level, line)
    }
}
