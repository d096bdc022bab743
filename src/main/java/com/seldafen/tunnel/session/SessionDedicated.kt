/*
 * Turns a dedicated connect request into a session answer by reading the key from IpStore,
 * claiming an address from the stored wallet through IpDoor, and minting and reclaiming once if
 * the claim reports something missing. It then calls beforeConnect, posts the claim through
 * ConnectOs and keeps the resulting Slot. Failures before posting become "issue" refusals and
 * failures while posting become "connect" refusals, while coroutine cancellation is rethrown.
 */
package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.ip.ClaimMissing
import com.seldafen.tunnel.ip.ConnectClaim
import com.seldafen.tunnel.ip.IpDoor
import com.seldafen.tunnel.ip.IpStore
import com.seldafen.tunnel.service.ProviderFailure
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The DEDICATED connect verb.  A connect claims an address from the wallet
 * (via [IpDoor]), posts it through [ConnectOs] and keeps the resulting [Slot].
 */
internal class SessionDedicated(
    private val os: ConnectOs,
    private val slots: Slots,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    /** Optional override handed to [IpDoor] when claiming. */
    private val claimDoor: ((String) -> String)? = null,
) {
    private val random = SecureRandom()

    suspend fun connect(attempt: Int, ask: ConnectAsk, asked: IpAsk): SessionAnswer {
        val key = IpStore.key()
            ?: return refused(ReasonCode.NE_NO_VOUCHER, RefusalFrom.ISSUE)

        // Claim an address from the wallet, minting first if something was missing.
        val claim = try {
            // A null result here means no usable claim even after one mint, which the elvis below
            // reports as NE_NO_VOUCHER.
            claimOrMint(key, asked)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancelling the coroutine is not turned
            // into a refusal.
            throw e
        } catch (e: Exception) {
            return refused(ProviderFailure.ofMint(e).reasonCode, RefusalFrom.ISSUE)
        } ?: return refused(ReasonCode.NE_NO_VOUCHER, RefusalFrom.ISSUE)

        os.beforeConnect(ask)
        val posted = try {
            os.postDedicated(claim, ask)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ProviderFailure.ConnectRefused) {
            DedicatedAnswers.refused(e.ip)
            // Unlike the other refusals, this one carries the provider's own code and the refused
            // address.
            return SessionAnswer.Refused(e.code, null, RefusalFrom.CONNECT.word, false, e.ip)
        } catch (e: Exception) {
            return refused(ProviderFailure.of(e).reasonCode, RefusalFrom.CONNECT)
        }
        // A slot is kept only after a successful post, so a refused connect leaves slots
        // unchanged.
        slots.keep(Slot(attempt, ask, claim.voucher, posted.outcome, posted.built))
        return SessionAnswer.Connected(posted.facts)
    }

    private suspend fun claimOrMint(key: ByteArray, ip: IpAsk): DedicatedClaim? {
        val c = claim(key, ip)
        if (c is DedicatedClaim) return c
        // Any result other than a claim or a missing report, including null, gives up without
        // minting.
        val miss = c as? ClaimMissing ?: return null
        // Mint what the claim reported missing ("ipn" or otherwise), then retry the claim once.
        os.mintIp(miss.missing == "ipn")
        // There is only one retry, so if the claim is still missing after minting, the result is
        // null.
        return claim(key, ip) as? DedicatedClaim
    }

    private suspend fun claim(key: ByteArray, ip: IpAsk): Any? =
        IpStore.updateWallet { stored ->
            val s = stored?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
                ?: JsonObject(emptyMap())
            // Unreadable stored JSON is treated as an empty wallet. The first element of each pair
            // is the wallet handed back to updateWallet, and the second is the claim result.
            when (val o = IpDoor.claimConnect(
                s, key, ip.pool, ip.wantNew, now(), claimDoor,
            )) {
                is ConnectClaim -> o.wallet to DedicatedClaim(shell(o), o.authorization, o.ip)
                is ClaimMissing -> o.wallet to o
                else -> null to null
            }
        }

    /** Voucher shell carrying the claim's session keys and a fresh random serial. */
    private fun shell(c: ConnectClaim): Voucher = Voucher(
        epochID = "ipd",
        nonce = ByteArray(NONCE_LEN).also(random::nextBytes),
        sig = byteArrayOf(),
        skPriv = c.sessionSk,
        skPub = c.sessionPk,
        tier = Tier.PREMIUM,
        mintedAt = now(),
        ttlSecs = 0,
    )

    private fun refused(code: ReasonCode, from: RefusalFrom): SessionAnswer.Refused =
        SessionAnswer.Refused(code, null, from.word, false)

    private enum class RefusalFrom(val word: String) { CONNECT("connect"), ISSUE("issue") }

    private companion object {
        const val NONCE_LEN = 16
    }
}
