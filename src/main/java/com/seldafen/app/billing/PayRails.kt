package com.seldafen.app.billing

import com.seldafen.app.account.MeResponse
import com.seldafen.app.account.SubscriptionState
import com.seldafen.app.edition.Edition
import com.seldafen.app.registry.AppRegistry
import com.seldafen.tunnel.door.ClientPolicy
import java.util.concurrent.CancellationException

const val PLAY_PACKAGE = "com.seldafen.android"

/**
 * Reads the client policy through [read]; any failure answers null, while a cancellation is
 * rethrown.
 */
suspend fun policyOrNull(read: suspend () -> ClientPolicy.Policy?): ClientPolicy.Policy? =
    try {
        read()
    } catch (e: CancellationException) {
        // Caught first because a cancellation is also a Throwable; swallowing it would stop
        // coroutine cancellation propagating.
        throw e
    } catch (e: Throwable) {
        // Any other throwable, including Errors, degrades to "no policy", so callers treat it like
        // an absent policy.
        null
    }

/**
 * Resolves which charge rail a purchase surface sells, from the client policy's pay programs
 * and the installed store.
 */
object PayRails {
    /**
     * Asks the registry for the rail answer, passing [door] through when one is given. With no
     * answer, the `none` store hands off to the web shop in a tab; every other store falls back
     * to Play.
     *
     * [renewingStore] is the store holding a RENEWING subscription (`google`/`apple`, else null).
     */
    suspend fun decide(
        policy: ClientPolicy.Policy?,
        renewingStore: String?,
        store: String = Edition.store(),
        door: ((String) -> String?)? = null,
    ): RailAnswer =
        (
            if (door == null) {
                // With no door, the argument is left out instead of passing null, so the
                // registry's own default for it applies.
                AppRegistry.payRails(
                    store = store,
                    enabled = policy?.payPrograms.orEmpty(),
                    null,
                    renewingStore = renewingStore,
                )
            } else {
                AppRegistry.payRails(
                    store = store,
                    enabled = policy?.payPrograms.orEmpty(),
                    null,
                    renewingStore = renewingStore,
                    door = door,
                )
            }
        ) ?: if (store == "none") {
            // Reached only when the registry gave no answer; a `none` store has no billing sheet,
            // so selling moves to the web shop in a tab.
            RailAnswer("web", null, "tab", null, emptyList())
        } else {
            RailAnswer("play", null, null, null, emptyList())
        }

    /** The render shell: non-direct surfaces render Play; direct ones the store pane when selling `store`, else the web pane. */
    fun paneFor(direct: Boolean, answer: RailAnswer): RailPane =
        if (!direct) {
            // Non-direct surfaces always get Play, whatever the answer sells.
            RailPane.PLAY
        } else if (answer.sell == "store") {
            RailPane.STORE
        } else {
            RailPane.WEB
        }

    /**
     * Which store holds a RENEWING subscription, or null (no subscriptions, or none renewing
     * with a `google` or `apple` vendor). `google` outranks `apple` when both are renewing.
     */
    fun renewingStoreOf(snapshot: MeResponse?): String? {
        // A null snapshot or null subscription list both end up as an empty list, giving null
        // below.
        val renewing =
            snapshot?.subscriptions
                ?.filter { it.state == SubscriptionState.RENEWING }
                ?.map { it.vendor }
                .orEmpty()
        // Order decides ties: `google` is tested first, so it wins when both vendors are renewing.
        return when {
            "google" in renewing -> "google"
            "apple" in renewing -> "apple"
            else -> null
        }
    }
}
