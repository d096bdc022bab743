package com.seldafen.jni

/**
 * JNI surface of the native mesh engine, loaded from libfvpn_jni. Every call except
 * [new_] and [exitStep] works on the handle that [new_] returns.
 */
object Mesh {
    /**
     * Runs on first use of Mesh, so the library is loaded before any external call; Redial loads
     * the same library, and a repeat load in one class loader is ignored.
     */
    init {
        System.loadLibrary("fvpn_jni")
    }

    /** Build the mesh from its JSON configuration; returns the native handle. */
    external fun new_(configJson: String, nowMs: Long): Long

    /** Register the callback the native side invokes once the mesh is ready. */
    external fun setReady(h: Long, cb: MeshReady?): Int

    external fun lendMeet(h: Long): Int

    external fun free(h: Long)

    /** Feed one JSON input document (see [QLinkInput]) to the mesh. */
    external fun handle(h: Long, inputJson: String, nowMs: Long): Int

    /** Drain pending output into [buf]. */
    external fun poll(h: Long, buf: ByteArray): Int
    external fun meetOpen(h: Long, conn: Int, nowMs: Long): Int
    external fun meetRecv(h: Long, conn: Int, msg: ByteArray, nowMs: Long): Int
    external fun meetPoll(h: Long, buf: ByteArray): Int
    external fun meetClose(h: Long, conn: Int, nowMs: Long): Int

    /**
     * Takes no handle, so it works without a mesh from new_.
     */
    external fun exitStep(inputJson: String, out: ByteArray): Int

    external fun attach(h: Long, tunnel: Long): Int

    external fun nextWake(h: Long): Long
}
