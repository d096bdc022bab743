package com.seldafen.tunnel.service

import com.seldafen.jni.FvpnDoor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Key of the improve state in the memory book. */
internal const val IMPROVE_BOOK_KEY = "~i"

/**
 * Host side of the carrier ledger. Every reach into the native door is guarded, and updated books
 * are written back only under the epoch captured for this session.
 */
class MemoryBook(
    private val store: TunnelStore,
    // Injected so the door and the clock can be replaced; the defaults call the native door.
    private val getCall: (String) -> String? = { FvpnDoor.call("any.memory_get", it, CAPACITY) },
    private val putCall: (String) -> String? = { FvpnDoor.call("any.memory_put", it, CAPACITY) },
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private companion object {
        /** Result-buffer size passed to the door. */
        @Deprecated("Legacy constant")
        const val CAPACITY = 32768
    }

    // The ledger epoch captured for this session; writes only go through while it is set.
    private var captured: Int? = null

    private val lock = Mutex()

    /**
     * Capture the session epoch and drop the legacy dial memory. A failing read leaves the epoch
     * absent and every write disarmed.
     */
    suspend fun beginSession() {
        lock.withLock {
            captured = epochOrNull()
            store.dropLegacyDialMemory()
        }
    }

    suspend fun beginIfUnset() {
        lock.withLock {
            // Keeps an epoch already captured and, unlike beginSession, leaves the legacy dial
            // memory in place.
            if (captured == null) captured = epochOrNull()
        }
    }

    /** Read a key's value; empty when absent. */
    suspend fun get(key: String): String = lock.withLock {
        read(key)?.get("value")?.jsonPrimitive?.contentOrNull ?: ""
    }

    /** Read a key's dial string; empty when absent. */
    suspend fun dial(key: String): String = lock.withLock {
        read(key)?.get("dial")?.jsonPrimitive?.contentOrNull ?: ""
    }

    /** Write a key's dial string. */
    suspend fun putDial(key: String, dial: String): Boolean = lock.withLock {
        val book = readable() ?: return false
        val response = ask(putCall, buildJsonObject {
            put("book", book); put("key", key); put("dial", dial); put("now", clock())
        }) ?: return false
        val updated = response["book"]?.jsonPrimitive?.contentOrNull ?: return false
        // False when no epoch is captured or the store rejects the book.
        write(updated)
    }

    // Called only while holding lock, and Mutex is not reentrant, so this must not take the lock
    // again.
    private suspend fun read(key: String): JsonObject? {
        val book = readable() ?: return null
        val response = ask(getCall, buildJsonObject {
            put("book", book); put("key", key); put("now", clock())
        }) ?: return null
        // A get response may carry an updated book; it is written back under the captured epoch,
        // and the result of that write is ignored.
        response["book"]?.jsonPrimitive?.contentOrNull?.let { write(it) }
        return response
    }

    /** Write a key's value; [decided] marks it as a verdict. */
    suspend fun put(key: String, value: String, decided: Boolean = false): Boolean = lock.withLock {
        val book = readable() ?: return false
        val outcome = ask(putCall, buildJsonObject {
            put("book", book); put("key", key); put("value", value)
            // Only "decided" is conditional; "now" is always sent.
            if (decided) put("decided", true); put("now", clock())
        }) ?: return false
        val updated = outcome["book"]?.jsonPrimitive?.contentOrNull ?: return false
        write(updated)
    }

    /** A failing store read gives null; a missing book reads as empty. */
    private suspend fun readable(): String? = try {
        store.carrierBook() ?: ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the broad catch below cannot swallow it.
        throw e
    } catch (_: Exception) {
        null
    }

    private suspend fun epochOrNull(): Int? = try {
        store.carrierEpoch()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    // With no captured epoch nothing is written and the result is false; otherwise the store
    // accepts or rejects the book against that epoch.
    private suspend fun write(text: String): Boolean = captured?.let { store.putBookIfEpoch(text, it) } ?: false

    /** One door round-trip; a JSON object or null. */
    private fun ask(call: (String) -> String?, request: JsonObject): JsonObject? = try {
        // A LinkageError from the door, such as an unloaded native library, also yields null.
        call(request.toString())?.let { Json.parseToJsonElement(it).jsonObject }
    } catch (e: CancellationException) { throw e } catch (_: Exception) { null } catch (_: LinkageError) { null }
}
