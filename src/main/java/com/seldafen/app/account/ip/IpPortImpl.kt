package com.seldafen.app.account.ip

import android.content.Context
import com.seldafen.app.account.EntitlementStore
import com.seldafen.app.edition.Edition
import com.seldafen.tunnel.ip.IpDoor
import com.seldafen.tunnel.ip.IpKeyOut
import com.seldafen.tunnel.ip.IpRelease
import com.seldafen.tunnel.ip.IpStore
import com.seldafen.tunnel.ip.IpnMint
import com.seldafen.tunnel.ip.NewAddressPlan
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The live [IpPort].
 *
 * Constructor-injected, so a test can drive every branch with fakes instead of
 * Android: [pools] stands in for the pool-row read ([IpPools.current]),
 * [activeChoice] for the current network choice (a non-ip choice means
 * `ipActivated` is false), [releaseBody]/[moveBody] for the request body
 * builders, [post] for sending a body, [moveAnswer] for reading the move
 * status, [takeIpn]/[dropIpn]/[mintIpn] for the IP#N slot ([IpRelease]),
 * and [offer] for the offered addons.
 */
internal class IpPortImpl(
    context: Context,
    private val entitlement: EntitlementStore,
    private val offer: IpOffer?,
    private val pools: suspend () -> IpPoolRow? = {
        IpPools.current(context.applicationContext)
    },
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
    private val activeChoice: () -> String? = { null },
    private val releaseBody: (ByteArray, String, Boolean, Long) -> String? =
        { key, pool, locked, issued ->
            IpDoor.releaseBody(key, pool, locked, issued)
        },
    private val moveBody: (ByteArray, String, String) -> String? =
        { key, pool, ipn ->
            IpDoor.moveBody(key, pool, ipn)
        },
    private val post: suspend (String) -> Int = { body ->
        IpRelease.post(context.applicationContext, body)
    },
    private val moveAnswer: (Int) -> IpDoor.MoveAnswer? = { status ->
        IpDoor.moveAnswer(status)
    },
    private val takeIpn: suspend () -> String? = {
        IpRelease.takeIpn(context.applicationContext, now())
    },
    private val dropIpn: suspend (String) -> Unit = { ipn ->
        IpRelease.dropIpn(context.applicationContext, ipn, now())
    },
    private val mintIpn: suspend () -> IpnMint = {
        IpRelease.mintIpn(context.applicationContext)
    },
) : IpPort {
    private val appContext = context.applicationContext
    // IpStore is installed at construction, before any method reads or writes it.
    init {
        IpStore.install(appContext)
    }

    override suspend fun inputs(): IpInputs {
        // The pool row is read once, so the id and the city come from the same row.
        val pool = pools()
        return IpInputs(
            store = Edition.store(),
            addons = entitlement.entitlement.value.snapshot
                ?.addonsRaw?.let { raw ->
                    runCatching { Json.parseToJsonElement(raw) }.getOrNull()
                },
            key = IpStore.key() != null,
            saved = IpStore.saved(),
            checkoutAddons = offer?.addons(),
            poolId = pool?.id,
            poolCity = pool?.city,
            last = IpStore.last()?.let { raw ->
                runCatching {
                    // Stored last addresses that fail to parse, or are not a JSON object, become
                    // null instead of throwing.
                    Json.parseToJsonElement(raw) as? JsonObject
                }.getOrNull()
            },
            now = now(),
            // only an explicit ip choice activates ip
            onDedicated = activeChoice()?.let(::isIpChoice) == true,
        )
    }

    override fun view(input: JsonObject) = IpDoor.view(input)

    override suspend fun newKey() = IpDoor.newKey()

    override suspend fun importCode(code: String) = IpDoor.importCode(code)

    override suspend fun codeOfHeldKey() = IpStore.key()?.let { IpDoor.codeOf(it) }

    override suspend fun adoptKey(key: IpKeyOut, saved: Boolean) {
        IpStore.setKey(key.key)
        IpStore.setSaved(saved)
    }

    override suspend fun markSaved() {
        IpStore.setSaved(true)
    }

    override suspend fun newAddressPlan(lost: Boolean): NewAddressPlan? =
        IpDoor.newAddressPlan(lost)

    override suspend fun applyNewAddress(
        plan: NewAddressPlan,
        fresh: IpKeyOut?,
    ): NewAddressResult {
        // With no held key or no pool row, the method fails before any request is sent.
        val key = IpStore.key() ?: return NewAddressResult.Failed
        val pool = pools()?.id ?: return NewAddressResult.Failed
        // A `move` step goes through [move]; any other step releases the
        // current address and, when a fresh key is given, swaps it in.
        return when (plan.step) {
            "move" -> move(key, pool)
            else -> {
                // now() is in whole seconds, e.g. 1_700_000_123_999 ms gives 1_700_000_123.
                val body = releaseBody(key, pool, true, now())
                    ?: return NewAddressResult.Failed
                val stat = post(body)
                when {
                    // Only a 2xx status counts as success. On any other status the old key stays
                    // in place, and a fresh key is never adopted.
                    stat !in 200..299 -> NewAddressResult.Failed
                    fresh == null -> NewAddressResult.Done
                    else -> {
                        // Replace the key but keep the stored pool.
                        val pool0 = IpStore.pool()
                        // The stored pool is read before deleteKey so it can be written back
                        // afterwards. When no pool was stored, none is set.
                        IpStore.deleteKey()
                        IpStore.setKey(fresh.key)
                        if (pool0 != null) IpStore.setPool(pool0)
                        NewAddressResult.Done
                    }
                }
            }
        }
    }

    private suspend fun move(key: ByteArray, pool: String): NewAddressResult {
        // Use a held IP#N, or mint one when none is held.
        val ipn = takeIpn() ?: when (val m = mintIpn()) {
            is IpnMint.Cap -> return NewAddressResult.Limit(m.nextNewAt)
            IpnMint.Failed -> return NewAddressResult.Failed
            // Held: read the freshly minted IP#N.
            IpnMint.Held -> takeIpn() ?: return NewAddressResult.Failed
        }
        val body = moveBody(key, pool, ipn) ?: return NewAddressResult.Failed
        // A status that moveAnswer cannot map gives null, which is treated as a failure.
        val answer = moveAnswer(post(body)) ?: return NewAddressResult.Failed
        // Every failed path returns before dropIpn, so the IP#N taken or minted above is not
        // dropped.
        if (!answer.done) return NewAddressResult.Failed
        // the IP#N is dropped only once the move has landed
        dropIpn(ipn)
        if (answer.clearLast) IpStore.clearLast()
        return NewAddressResult.Done
    }
}
