package com.seldafen.app.assistant

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.seldafen.tunnel.identity.fvpnPreferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Durable Ask conversation memory for the phone:
 *  - ONE Preferences DataStore blob holding {ctx, turns}, written in a single
 *    edit per update;
 *  - cap 80 turns.
 *
 * Exposes the context string, the persisted turns and a signal for wipes.
 */
class AskTranscriptStore internal constructor(
    private val dataStore: DataStore<Preferences>,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // A missing or undecodable blob reads as an empty transcript instead of failing the flow.
    private val raw = dataStore.data.map { preferences ->
        preferences[BLOB_KEY]
            ?.let { runCatching { AskJson.decodeFromString(AskTranscript.serializer(), it) }.getOrNull() }
            ?: AskTranscript()
    }

    /** The persisted context string. */
    val ctx: Flow<String?> = raw.map { it.ctx }

    /** The persisted user/assistant turns. */
    val turns: Flow<List<AskTranscriptTurn>> = raw.map { it.turns }

    /** Emits each time the persisted transcript is wiped, so subscribers can
     *  drop their in-memory copy. */
    private val _wiped = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
    )
    // There is no replay, so a subscriber that starts collecting after a wipe never sees it.
    val wiped: Flow<Unit> = _wiped

    private suspend fun update(transform: (AskTranscript) -> AskTranscript) {
        // The decode, transform and write all happen inside one edit, so concurrent updates run
        // one after another and each sees the previous write instead of a stale snapshot.
        dataStore.edit { preferences ->
            val current = preferences[BLOB_KEY]
                ?.let { runCatching { AskJson.decodeFromString(AskTranscript.serializer(), it) }.getOrNull() }
                ?: AskTranscript()
            // Stripping runs over every turn, not just the new one, so a turn written before
            // stripping existed is cleaned on the next update.
            val updated = transform(current).let { t ->
                // Strip volatile confirm/purchase `params` from every turn
                // right before writing, whichever writer produced it.
                t.copy(
                    turns = t.turns.map { turn ->
                        turn.responseJson?.let { raw ->
                            turn.copy(responseJson = stripVolatile(raw))
                        } ?: turn
                    }
                )
            }
            preferences[BLOB_KEY] = AskJson.encodeToString(AskTranscript.serializer(), updated)
        }
    }

    /** Append the user's turn, keeping at most [MAX_TURNS] turns. */
    suspend fun recordUserTurn(userText: String) = update { transcript ->
        transcript.copy(
            turns = (transcript.turns + AskTranscriptTurn(role = AskTranscriptTurn.Role.USER, text = userText))
                .takeLast(MAX_TURNS)
        )
    }

    /** Persist the assistant turn + adopt the new context in one edit.
     *  `responseJson` is the raw authored JSON. */
    suspend fun recordCompletedTurn(newCtx: String, responseJson: String) = update { transcript ->
        transcript.copy(
            ctx = newCtx,
            turns = (transcript.turns + assistantTurn(responseJson)).takeLast(MAX_TURNS),
        )
    }

    /** Persist a locally produced assistant turn, leaving the context as is. */
    suspend fun recordLocalTurn(responseJson: String) = update { transcript ->
        transcript.copy(turns = (transcript.turns + assistantTurn(responseJson)).takeLast(MAX_TURNS))
    }

    /** Stamp an action's outcome onto the persisted assistant turn with the
     *  given turn id. */
    suspend fun recordOutcome(replyTurnId: String, actionId: String, outcome: String) =
        update { transcript ->
            transcript.copy(
                turns = transcript.turns.map { turn ->
                    if (turn.role == AskTranscriptTurn.Role.ASSISTANT && turn.turnId == replyTurnId) {
                        // Adding to the map replaces any earlier outcome with the same actionId.
                        turn.copy(outcomes = turn.outcomes + (actionId to outcome))
                    } else {
                        turn
                    }
                }
            )
        }

    /** Project an authored assistant reply into the persisted turn shape
     *  (volatile confirm/purchase `params` stripped). */
    private fun assistantTurn(responseJson: String): AskTranscriptTurn {
        // turnId is read from the unstripped JSON. If parsing fails, turnId is null and
        // recordOutcome can never match this turn.
        val persisted = stripVolatile(responseJson)
        return AskTranscriptTurn(
            role = AskTranscriptTurn.Role.ASSISTANT,
            responseJson = persisted,
            turnId = runCatching {
                (Json.parseToJsonElement(responseJson).jsonObject["turn_id"] as? JsonPrimitive)?.content
            }.getOrNull(),
            receivedAt = nowSeconds(),
        )
    }

    /** Fresh conversation — drop the persisted context and turns. */
    suspend fun startNewConversation() {
        update { AskTranscript() }
    }

    /** Reset the persisted transcript via [startNewConversation], then signal
     *  [wiped] subscribers. */
    suspend fun wipe() {
        // The wipe signal is emitted only after the write completes, so a subscriber that re-reads
        // then sees the empty transcript.
        startNewConversation()
        _wiped.emit(Unit)
    }

    companion object {
        /**
         * With 80 turns stored, appending one more drops the oldest, and outcomes for a dropped
         * turn are lost.
         */
        private const val MAX_TURNS = 80
        private const val FILE_NAME = "fvpn_ask_transcript"
        private val BLOB_KEY = stringPreferencesKey("$FILE_NAME.blob")

        @Volatile
        private var shared: DataStore<Preferences>? = null

        /** Action kinds whose `params` are removed before persisting. */
        private val VOLATILE_KINDS = setOf("confirm", "purchase")

        fun forApp(context: Context): AskTranscriptStore {
            // Only one DataStore may be active per file in a process, so instances share this one,
            // created under the lock the first time.
            val store = shared ?: synchronized(this) {
                shared ?: fvpnPreferencesDataStore {
                    // The application context is used so the store outlives any activity.
                    context.applicationContext.preferencesDataStoreFile(FILE_NAME)
                }.also { shared = it }
            }
            return AskTranscriptStore(store)
        }

        /** Remove `params` from confirm/purchase actions in the serialized JSON.
         *  Best-effort; on any parse failure the raw string is returned
         *  unchanged. */
        internal fun stripVolatile(responseJson: String): String {
            return try {
                val root = Json.parseToJsonElement(responseJson).jsonObject
                // Without an actions object the input is returned as is, not re-encoded.
                val actions = root["actions"] as? JsonObject ?: return responseJson
                val newActions = JsonObject(
                    actions.mapValues { (_, entryValue) ->
                        val entry = entryValue as? JsonObject
                            ?: return@mapValues entryValue
                        // A missing or non-string kind gives null, so that entry is kept
                        // unchanged.
                        val kind = (entry["kind"] as? JsonPrimitive)?.content
                        if (kind in VOLATILE_KINDS) {
                            JsonObject(entry - "params")
                        } else {
                            entryValue
                        }
                    }
                )
                // Only the actions key is replaced; every other root key is kept.
                val newRoot = JsonObject(root + ("actions" to newActions))
                Json.encodeToString(JsonObject.serializer(), newRoot)
            } catch (_: Throwable) {
                responseJson
            }
        }
    }
}
