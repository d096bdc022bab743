package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.service.ProviderFailure
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Brings up a tunnel. An ask for a dedicated IP is handed to
 * [SessionDedicated]; otherwise a voucher is picked (or minted) for the
 * current tier and posted, and the resulting slot is kept. Failures are
 * reported back as refusals tagged with where they came from.
 */
internal class SessionConnect(
    private val os: ConnectOs,
    private val slots: Slots,
) {
    private val dedicated = SessionDedicated(os, slots)

    /** Where a refusal came from. */
    enum class RefusalFrom(val word: String) { CONNECT("connect"), ISSUE("issue") }

    suspend fun connect(attempt: Int, ask: ConnectAsk): SessionAnswer {
        val ip = ask.ip
        // The dedicated path returns before the tier is read or a voucher is picked.
        if (ip != null) return dedicated.connect(attempt, ask, ip)

        val tier = os.tier()
        val voucher = 
            try {
                pick(ask, tier)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                // A failure to pick or mint a voucher is tagged as ISSUE, and beforeConnect is
                // never reached.
                return refused(ProviderFailure.ofMint(throwable).reasonCode, RefusalFrom.ISSUE)
            }

        os.beforeConnect(ask)
        val posted =
            try {
                os.post(voucher, ask)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: ProviderFailure.ConnectRefused) {
                // The server refused the connect; let the OS side know before refusing.
                os.refused(voucher, throwable, ask)
                return refused(throwable.code, RefusalFrom.CONNECT)
            } catch (throwable: ProviderFailure.NoVoucher) {
                // The voucher is bound to another location, so it is not presented.
                Timber.tag(TAG).e("connect: voucher bound to another location, not presenting it")
                return refused(throwable.reasonCode, RefusalFrom.CONNECT)
            } catch (throwable: Exception) {
                return refused(ProviderFailure.of(throwable).reasonCode, RefusalFrom.CONNECT)
            }

        // A slot is kept only after the post succeeded; every refusal above returns before this.
        slots.keep(Slot(attempt, ask, voucher, posted.outcome, posted.built))
        return SessionAnswer.Connected(posted.facts)
    }

    /**
     * The minted voucher is not returned; success answers only Done.
     */
    suspend fun mintSpare(): SessionAnswer =
        try {
            val tier = os.tier()
            os.mint(tier)
            SessionAnswer.Done
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            refused(ProviderFailure.ofMint(throwable).reasonCode, RefusalFrom.ISSUE)
        }

    /** A fresh key → mint; else a cached voucher presentable now → it;
     *  else mint. */
    private suspend fun pick(ask: ConnectAsk, tier: Tier): Voucher =
        when {
            // A fresh key always mints, even when a cached voucher could be presented.
            ask.freshKey -> os.mint(tier)
            else -> {
                val vouchers = os.vouchers
                val location = ask.location
                val now = os.nowSeconds()
                val installed = os.installedVoucher()
                // Mints only when no cached voucher is presentable for this location, time and
                // tier.
                vouchers.presentable(location, now, installed, minTier = tier)
                    ?: os.mint(tier)
            }
        }

    private fun refused(code: ReasonCode, from: RefusalFrom): SessionAnswer.Refused =
        SessionAnswer.Refused(
            code,
            null,
            from.word,
            false,
        )

    private companion object {
        const val TAG = "NE"
    }
}
