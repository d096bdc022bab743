package com.seldafen.jni

/**
 * Verify one ticket signature through the native verifier.
 */
fun ticketVerify(
    signature: ByteArray,
    epochId: String,
    sessionPublicKey: ByteArray,
    nonce: ByteArray,
    spki: ByteArray,
): Boolean = verified(Fvpn.ticketVerify(signature, epochId, sessionPublicKey, nonce, spki),
                      "fvpnc_ticket_verify")
