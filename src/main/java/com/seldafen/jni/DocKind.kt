package com.seldafen.jni

/**
 * Slot key for [FvpnIdentity.catalogGeneratedAt]'s `kind`
 * ([DocKind.CATALOG] or [DocKind.EPOCHS]).
 */
object DocKind {
    /**
     * These Ints cross unchanged as the native kind argument.
     */
    const val CATALOG = 0
    const val EPOCHS = 1
}
