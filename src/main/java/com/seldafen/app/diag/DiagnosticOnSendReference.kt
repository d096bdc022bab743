/*
 * Adapts a receiver into a zero-argument function reference that calls its onSend method.
 */
package com.seldafen.app.diag

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DiagnosticOnSendReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        DiagnosticViewModel::class.java,
        "onSend",
        "onSend()V",
        0
    ), Function0<Any?> {
    /**
     * Returns Unit; the receiver must be a DiagnosticViewModel.
     */
    override fun invoke() {
        (receiver as DiagnosticViewModel).onSend()
    }
}
