package com.seldafen.tunnel.session

import com.seldafen.core.wire.Voucher

/** Internal discard action. */
internal class PushAction(
    private val installed: Voucher,
    private val dialled: Voucher,
    private val inputs: SessionInputs,
) {
    /**
     * Drop the dialled voucher: by its key when `revokeTakesKey` says so,
     * otherwise the voucher itself.
     */
    suspend operator fun invoke() {
        // The first argument is always false here, so the outcome depends only on the installed
        // and dialled vouchers.
        val revokes = revokeTakesKey(false, installed, dialled)
        if (revokes) {
            inputs.service.vouchers.discardKey(dialled.skPub)
        } else {
            inputs.service.vouchers.discard(dialled)
        }
    }
}
