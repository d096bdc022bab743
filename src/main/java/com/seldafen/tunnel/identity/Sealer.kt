package com.seldafen.tunnel.identity

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Injectable sealer: [seal] encrypts a payload, [unseal] reverses it.
 */
interface Sealer {
    /** Encrypt [plaintext] into a sealed blob. */
    fun seal(plaintext: ByteArray): ByteArray

    /** Inverse of [seal]; throws on a blob it cannot open. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Kotlin does not force callers to catch these; the list matters to Java callers, which must
     * handle key store, key recovery, cipher setup and padding failures as checked exceptions.
     */
    fun unseal(sealed: ByteArray): ByteArray
}
