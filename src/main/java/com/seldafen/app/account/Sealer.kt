/*
 * Defines a two-way byte transform: output from seal is what unseal takes back. Callers keep the
 * sealed blob and pass it unchanged to unseal to get the plaintext. Unsealing can fail either by
 * returning null or by throwing one of the declared cryptography exceptions.
 */
package com.seldafen.app.account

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
 * Seals/unseals bytes with a device-local key.
 */
interface Sealer {
    /**
     * Encrypts [plaintext]; returns the sealed blob.
     */
    fun seal(plaintext: ByteArray): ByteArray

    /**
     * Decrypts [sealed] back to the original bytes.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun unseal(sealed: ByteArray): ByteArray?
}
