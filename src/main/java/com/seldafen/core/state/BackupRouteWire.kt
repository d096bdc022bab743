/*
 * Turns BackupRouteFacts into a snake_case JSON request and checks a JSON reply into a
 * BackupRouteAnswer. Null facts are written as JSON null rather than left out, and a reply decodes
 * only when all five answer fields carry the expected JSON types.
 */
package com.seldafen.core.state

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** JSON encoding of backup route facts and decoding of the answer. */
object BackupRouteWire {
    fun request(f: BackupRouteFacts): JsonObject =
        buildJsonObject {
            put("user_allows", f.userAllows)
            put("state", f.state)
            put("resets_at", f.resetsAt)
            put("allowance", f.allowanceBytes)
            put("used", f.usedBytes)
            put("enforced", f.enforced)
            put("refused_at", f.refusedAt)
            put("code", f.code?.id)
            put("now_s", f.nowS)
        }

    private fun answerFlag(obj: JsonObject, key: String): Boolean? {
        val v = obj[key] as? JsonPrimitive ?: return null
        // Rejects quoted strings, because booleanOrNull would otherwise accept a string "true".
        if (v.isString) return null
        return v.booleanOrNull
    }

    /** Null for anything that isn't a complete, well-typed answer. */
    fun answer(r: JsonObject): BackupRouteAnswer? {
        val rule = (r["rule"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val spent = answerFlag(r, "spent") ?: return null
        val blocked = answerFlag(r, "blocked") ?: return null
        val low = answerFlag(r, "low") ?: return null
        // A missing, non-string or unknown rule word matches no entry and yields null.
        val backupRule = BackupRouteRule.entries.firstOrNull { it.word == rule } ?: return null
        // Quoted numbers are refused; longOrNull then rejects fractions and values beyond Long.
        val mk = (r["month_key"] as? JsonPrimitive)?.takeIf { !it.isString } ?: return null
        val monthKey = mk.longOrNull ?: return null
        return BackupRouteAnswer(spent, blocked, low, backupRule, monthKey)
    }
}
