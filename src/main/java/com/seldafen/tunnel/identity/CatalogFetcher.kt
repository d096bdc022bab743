package com.seldafen.tunnel.identity

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.seldafen.core.log.EventKind
import com.seldafen.core.log.LogEvent
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.jni.FvpnIdentity
import com.seldafen.tunnel.net.CatalogAnswer
import com.seldafen.tunnel.net.NetDriver
import com.seldafen.tunnel.net.NetFailure
import com.seldafen.tunnel.net.NetPath
import com.seldafen.tunnel.net.devConfigInstalled
import com.seldafen.tunnel.net.devConfigRefusal

import java.util.Base64
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

import timber.log.Timber

/**
 * Fetches the signed catalog and epoch docs through the [NetDriver] and caches them in the
 * shared DataStore. Every fetched doc is checked with [FvpnIdentity.catalogGeneratedAt] against
 * the cached doc of the same kind before it is cached; rejected docs never overwrite the cache.
 * Cached docs are re-verified with [FvpnIdentity.catalogVerify] whenever they are read.
 */
class CatalogFetcher(
    private val dataStore: DataStore<Preferences>,
    // Resolved per fetch so a driver rebind is seen.
    private val net: () -> NetDriver?,
    private val countryCode: () -> String,
    private val verify: (ByteArray, ByteArray) -> Boolean = FvpnIdentity::catalogVerify,
    private val acceptedGeneratedAt: (ByteArray, ByteArray, Int, Long, Long) -> Long =
        FvpnIdentity::catalogGeneratedAt,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {

    /**
     * Fetches the catalog doc through the net driver and caches it if it is accepted. Returns
     * the accepted doc, the cached one when unchanged, or null when none was accepted. Throws when the fetch failed with
     * one of the [TRANSPORT_FAILED] codes or no active driver is bound.
     */
    suspend fun fetchCatalog(): VerifiedCatalog? {
        // Refused before any driver lookup or network access.
        if (devConfigInstalled()) throw devConfigRefusal()
        val (catalog, source) = engineFetch(cachedCatalog(), CATALOG_PATH, CATALOG_DOC_KEY, CATALOG_SIG_KEY, 0)
        if (source != null && catalog != null) {
            Timber.i(
                LogEvent.record(EventKind.CATALOG_FETCH, System.currentTimeMillis(), mapOf("source" to source))
                    .render()
            )
        }
        return catalog
    }

    /**
     * Fetches the epoch doc through the net driver and caches it if it is accepted. Returns the
     * accepted doc, or null when nothing new was accepted.
     */
    @Throws(ReasonCodeException::class)
    suspend fun fetchEpochs(): VerifiedCatalog? {
        if (devConfigInstalled()) throw devConfigRefusal()
        // Adoption here uses the cached catalog, not the cached epoch doc.
        return engineFetch(cachedCatalog(), EPOCHS_PATH, EPOCHS_DOC_KEY, EPOCHS_SIG_KEY, 1).first
    }

    /**
     * Shared core of fetchCatalog/fetchEpochs.
     *
     * kind: 0 = catalog doc, 1 = epoch doc.
     * Returns (doc, source): `source` is the non-primary source that served an accepted fresh
     * doc, otherwise null. Throws [NetFailure] when no active driver is bound or the failure
     * code is one of [TRANSPORT_FAILED]; any other [NetFailure] yields (null, null).
     */
    private suspend fun engineFetch(
        cached: VerifiedCatalog?,
        path: String,
        docKey: Preferences.Key<String>,
        sigKey: Preferences.Key<String>,
        kind: Int,
    ): Pair<VerifiedCatalog?, String?> {
        // Resolved on every call so a rebound driver is used. NO_DRIVER is a TRANSPORT_FAILED code
        // and is thrown outside the try, so a missing or inactive driver always reaches the
        // caller.
        val driver = net()?.takeIf { NetPath.active(it) } ?: throw NetFailure(NO_DRIVER)
        val answer =
            try {
                // Adopt the cached catalog before the exchange.
                if (cached != null) driver.ensureAdopted(cached, countryCode())
                val epochs = kind == 1
                // Null when nothing valid is cached, so the first fetch is unconditional.
                // Otherwise the cached generated_at is sent as the condition.
                val ifNoneMatch = cachedGeneratedAt(docKey, sigKey, kind, clock()).takeIf { it >= 0L }
                driver.catalogFetch(epochs, ifNoneMatch)
            } catch (e: CancellationException) {
                throw e
            } catch (e: NetFailure) {
                if (e.code in TRANSPORT_FAILED) throw e
                return null to null
            }
        // Unchanged: the cached verified doc stands.
        if (answer is CatalogAnswer.Unchanged) return readCached(docKey, sigKey) to null
        if (answer !is CatalogAnswer.Fresh) return null to null
        val accepted = acceptAndCache(answer.doc, answer.sig, docKey, sigKey, kind)
        // A source is reported only for an accepted doc from a source other than "primary".
        // Rejected docs never produce a log entry.
        val source = if (accepted != null) answer.source?.takeIf { it != "primary" } else null
        return accepted to source
    }

    /**
     * Catalog fetch that never throws except on cancellation: failures are logged and yield
     * null.
     */
    suspend fun refreshCatalog(): VerifiedCatalog? =
        try {
            fetchCatalog()
        } catch (e: CancellationException) {
            // This must come before the Exception catch, or cancellation would be logged and
            // turned into null.
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).i("catalog: fetch failed err=%s", e.javaClass.simpleName)
            null
        }

    /** Drops the cached catalog and epoch docs, so that the next read fetches anew. */
    suspend fun invalidate() {
        dataStore.edit { prefs ->
            listOf(CATALOG_DOC_KEY, CATALOG_SIG_KEY, EPOCHS_DOC_KEY, EPOCHS_SIG_KEY).forEach { prefs.remove(it) }
        }
    }

    /** The cached verified catalog, or null. */
    suspend fun cachedCatalog(): VerifiedCatalog? = readCached(CATALOG_DOC_KEY, CATALOG_SIG_KEY)

    /** The cached verified epoch doc, or null. */
    suspend fun cachedEpochs(): VerifiedCatalog? = readCached(EPOCHS_DOC_KEY, EPOCHS_SIG_KEY)

    private suspend fun acceptAndCache(
        doc: ByteArray,
        sig: ByteArray,
        docKey: Preferences.Key<String>,
        sigKey: Preferences.Key<String>,
        kind: Int,
    ): VerifiedCatalog? {
        val now = clock()
        val cachedGeneratedAt = cachedGeneratedAt(docKey, sigKey, kind, now)
        // The cached doc's generated_at is the floor the new doc is checked against. With an empty
        // cache the floor is -1, so any doc that passes the check is accepted.
        if (acceptedGeneratedAt(doc, sig, kind, cachedGeneratedAt, now) < 0L) {
            // Rejected: leave the cache untouched.
            Timber.tag(TAG).i("catalog: fetched doc rejected (stale, below floor, or unverified) kind=%d", kind)
            return null
        }
        // Accepted: store doc and sig in one edit.
        dataStore.edit { prefs ->
            prefs[docKey] = Base64.getEncoder().encodeToString(doc)
            prefs[sigKey] = Base64.getEncoder().encodeToString(sig)
        }
        // Only the catalog kind reports adoption. Accepted epoch docs do not.
        if (docKey == CATALOG_DOC_KEY) CatalogAdoption.adopted()
        return VerifiedCatalog(doc, sig)
    }

    // generated_at of the cached doc of this kind, or -1 when none.
    private suspend fun cachedGeneratedAt(
        docKey: Preferences.Key<String>,
        sigKey: Preferences.Key<String>,
        kind: Int,
        nowSec: Long,
    ): Long {
        val cached = readCached(docKey, sigKey) ?: return NONE_CACHED
        // A floor of -1 sets no lower bound, so a cached doc that passes the check reports its own
        // generated_at. Any negative result becomes -1.
        return acceptedGeneratedAt(cached.document, cached.signature, kind, -1L, nowSec).takeIf { it >= 0L } ?: NONE_CACHED
    }

    private suspend fun readCached(
        docKey: Preferences.Key<String>,
        sigKey: Preferences.Key<String>,
    ): VerifiedCatalog? {
        // Doc and sig are read from one snapshot, and both are written in one edit, so a read
        // never pairs a doc with the other write's sig.
        val prefs = dataStore.data.first()
        // Undecodable Base64 counts as a missing entry, the same as an absent key.
        val doc =
            prefs[docKey]?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                ?: return null
        val sig =
            prefs[sigKey]?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
                ?: return null
        // Re-verify on read so a tampered cache is never returned.
        if (!verify(doc, sig)) return null
        return VerifiedCatalog(doc, sig)
    }

    private companion object {
        const val TAG = "NE"

        const val CATALOG_PATH = "v3/catalog.json"
        const val EPOCHS_PATH = "v1/tokens/epochs"

        // Sentinel for "no cached generated_at yet".
        const val NONE_CACHED = -1L

        // Failure codes that propagate from a fetch; any other NetFailure yields no result.
        val TRANSPORT_FAILED: Set<String> =
            setOf(
                ReasonCode.CP_UNREACHABLE,
                ReasonCode.CP_DNS_BLOCKED,
                ReasonCode.CP_ACCESS_BLOCKED,
                ReasonCode.CP_INTERNAL,
            ).map { it.id }.toSet()

        // No active bound driver.
        val NO_DRIVER: String = ReasonCode.CP_INTERNAL.id

        val CATALOG_DOC_KEY = stringPreferencesKey("catalog_doc")
        val CATALOG_SIG_KEY = stringPreferencesKey("catalog_sig")

        val EPOCHS_DOC_KEY = stringPreferencesKey("epochs_doc")
        val EPOCHS_SIG_KEY = stringPreferencesKey("epochs_sig")
    }
}
