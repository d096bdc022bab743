/*
 * Encrypts and decrypts byte blobs with one AES-GCM key held in the Android keystore, creating
 * that key on first use. Both seal and unseal fetch the key through a synchronized lookup, so
 * concurrent first calls on one instance do not both generate it. Sealed output is the 12-byte IV
 * followed by ciphertext and tag, and unseal splits at that offset.
 */
package com.seldafen.tunnel.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals data with an AES-GCM key kept in the Android keystore under [keyAlias].
 * A sealed blob is the IV followed by the ciphertext.
 */
class AndroidKeystoreSealer(private val keyAlias: String) : Sealer {
    /**
     * The AndroidKeyStore must be loaded, here with a null parameter, before any key lookup.
     */
    private val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    @Synchronized
    private fun keyOrCreate(): SecretKey {
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(spec)
        return generator.generateKey()
    }

    override fun seal(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, keyOrCreate())
        // The keystore picks the IV during init; prepending it lets unseal rebuild the GCM
        // parameters.
        return cipher.iv + cipher.doFinal(plaintext)
    }

    override fun unseal(sealed: ByteArray): ByteArray {
        // A blob that is only an IV fails here: 12 bytes is rejected, while 28 bytes leaves a
        // 16-byte body.
        require(sealed.size > GCM_IV_LEN) { "sealed blob too short" }
        val iv = sealed.copyOfRange(0, GCM_IV_LEN)
        val body = sealed.copyOfRange(GCM_IV_LEN, sealed.size)
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.DECRYPT_MODE, keyOrCreate(), GCMParameterSpec(GCM_TAG_BITS, iv))
        // doFinal checks the 128-bit tag and throws if the blob or key does not match.
        return cipher.doFinal(body)
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
        const val GCM_IV_LEN = 12
        const val GCM_TAG_BITS = 128
    }
}
