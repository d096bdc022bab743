package com.seldafen.jni

/** A session key pair: the secret and public key bytes. */
class SessionKeyPair(
    val secret: ByteArray,
    val `public`: ByteArray
)
