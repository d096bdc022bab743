package com.seldafen.jni

/** Callback the native mesh invokes when it becomes ready. */
fun interface MeshReady {
    /**
     * Being a fun interface, a Kotlin lambda can be passed to setReady.
     */
    fun onReady()
}
