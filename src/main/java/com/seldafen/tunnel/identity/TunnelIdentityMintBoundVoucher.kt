package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.door.TierRetry

/**
 * Mints a voucher bound to [voucher] for the requested [tier] through the registration
 * gate, letting [TierRetry] refresh the tier via `refreshedMintTier`.
 */
internal suspend fun TunnelIdentity.mintBoundVoucher(tier: Tier, voucher: Voucher): Voucher =
    TierRetry.mint(tier, ::refreshedMintTier) { t ->
        registration.around(
            false,
            { code -> ReasonCodeException(code) },
            { null },
        ) {
            // Mint with t, the tier TierRetry hands in, which may be a refreshed one rather than
            // the caller's tier.
            minter.mint(t, voucher)
        }
    }
