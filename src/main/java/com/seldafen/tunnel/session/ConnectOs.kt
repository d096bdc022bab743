/*
 * Declares the platform operations that a connect relies on: reading the installed voucher and
 * tier, posting the connect, minting vouchers and reporting refusals. A refused post arrives
 * through refused() together with the same voucher and ConnectAsk that were posted.
 */
package com.seldafen.tunnel.session

import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.identity.VoucherStore
import com.seldafen.tunnel.service.ProviderFailure

internal interface ConnectOs {
    fun installedVoucher(): Voucher?

    suspend fun tier(): Tier

    /**
     * post and postDedicated take the same ConnectAsk and both return Posted. They differ only in
     * whether a Voucher or a DedicatedClaim authorizes the request.
     */
    suspend fun post(voucher: Voucher, ask: ConnectAsk): Posted

    suspend fun postDedicated(claim: DedicatedClaim, ask: ConnectAsk): Posted

    suspend fun beforeConnect(ask: ConnectAsk)

    /**
     * The Tier passed here can come from tier().
     */
    suspend fun mint(tier: Tier): Voucher

    /** Called when a /connect was refused for the given voucher. */
    suspend fun refused(voucher: Voucher, failure: ProviderFailure.ConnectRefused, ask: ConnectAsk)

    suspend fun mintIp(wantNew: Boolean)

    /** Current wall-clock time in Unix seconds. */
    fun nowSeconds(): Long

    fun takeCpFailed(): Boolean

    val vouchers: VoucherStore
}
