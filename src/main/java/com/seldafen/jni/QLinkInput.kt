package com.seldafen.jni

import java.util.Base64

/**
 * Builders for the JSON input documents fed to the native engine. Each document is a
 * single object tagged by its "k" field.
 */
object QLinkInput {
    const val TICK = "{\"k\":\"tick\"}"
    const val PREPARE_CONNECT = "{\"k\":\"prepare_connect\"}"

    /** A "hop" input; the ticket and session public key are sent Base64-encoded, and
     * only when both are present. */
    fun hop(
        hopJson: String,
        ticket: ByteArray? = null,
        skPub: ByteArray? = null,
        routeJson: String? = null,
    ): String {
        // hopJson, and routeJson below, are appended raw, so they must already be valid JSON.
        val sb = StringBuilder("""{"k":"hop","hop":""").append(hopJson)
        // If only one of ticket and skPub is given, neither is sent.
        if (ticket != null && skPub != null) {
            // Bytes 01 02 03 encode to "AQID"; jsonString only adds the quotes.
            sb.append(""","ticket":""").append(jsonString(Base64.getEncoder().encodeToString(ticket)))
            sb.append(""","sk_pub":""").append(jsonString(Base64.getEncoder().encodeToString(skPub)))
        }
        if (routeJson != null) sb.append(""","route":""").append(routeJson)
        return sb.append('}').toString()
    }

    fun hopFromConnect(
        answerJson: String,
        uapi: String,
        routeJson: String? = null,
        nat64Json: String? = null,
    ): String {
        // answerJson and nat64Json go in unescaped; uapi is quoted.
        val sb =
            StringBuilder("""{"k":"hop_from_connect","answer":""")
                .append(answerJson)
                .append(""","uapi":""")
                .append(jsonString(uapi))
        routeJson?.let { sb.append(""","route":""").append(it) }
        nat64Json?.let { sb.append(""","nat64":""").append(it) }
        return sb.append('}').toString()
    }

    fun replan(
        answerJson: String,
        uapi: String,
        exitPubkey: String,
    ): String =
        """{"k":"replan","answer":$answerJson,"uapi":${jsonString(uapi)},"exit_pubkey":${jsonString(exitPubkey)}}"""

    /**
     * A Kotlin Boolean interpolates as the bare JSON literal true or false.
     */
    fun config(autoSwitch: Boolean): String = """{"k":"config","auto_switch":$autoSwitch}"""

    /** A network change: `kind` and `key` describe the new network; `memory` and `seedJson`
     * are included only when given. */
    fun network(
        key: String,
        kind: String,
        metered: Boolean = false,
        offline: Boolean = false,
        memory: String? = null,
        seedJson: String? = null,
    ): String {
        // Every field after "kind" starts with its own comma, so optional fields can be appended
        // in any combination.
        val sb =
            StringBuilder("""{"k":"network","kind":""")
                .append(jsonString(kind))
                .append(""","metered":$metered,"offline":$offline""")
                .append(""","key":""")
                .append(jsonString(key))
        if (memory != null) sb.append(""","memory":""").append(jsonString(memory))
        seedJson?.let { sb.append(""","seed":""").append(it) }
        return sb.append('}').toString()
    }

    /**
     * An empty list gives "addrs":[].
     */
    fun localAddrs(addrs: List<String>): String =
        """{"k":"local_addrs","addrs":[${addrs.joinToString(",") { jsonString(it) }}]}"""

    /** The addresses resolved for request [req]. */
    fun resolved(req: Long, addrs: List<String>): String =
        """{"k":"resolved","req":$req,"addrs":[${addrs.joinToString(",") { jsonString(it) }}]}"""

    /** Only the facts given are sent; [clearTold] sends an explicit null "told" when
     * [told] is absent. */
    fun facts(
        underlayUp: Boolean? = null,
        paused: Boolean? = null,
        away: Boolean? = null,
        told: Pair<String, Boolean>? = null,
        clearTold: Boolean = false,
    ): String {
        // With no arguments this yields {"k":"facts"}; facts(paused = true) yields
        // {"k":"facts","paused":true}.
        val sb = StringBuilder("""{"k":"facts"""")
        underlayUp?.let { sb.append(""","underlay_up":$it""") }
        paused?.let { sb.append(""","paused":$it""") }
        away?.let { sb.append(""","away":$it""") }
        // let returns the non-null builder, so the elvis branch runs only when told is null;
        // clearTold is ignored whenever told is given.
        told?.let {
            sb.append(""","told":{"code":${jsonString(it.first)},"offer_switch":${it.second}}""")
        } ?: if (clearTold) sb.append(""","told":null""") else Unit
        return sb.append('}').toString()
    }

    /** Encode a string as a JSON string literal: escape `"` and `\`, control
     * characters as `\u00xx`. */
    internal fun jsonString(s: String): String {
        val out = StringBuilder("\"")
        for (ch in s) {
            when {
                ch == '"' -> out.append("\\\"")
                ch == '\\' -> out.append("\\\\")
                ch.code < 0x20 -> out.append("\\u%04x".format(ch.code))
                else -> out.append(ch)
            }
        }
        out.append('"')
        return out.toString()
    }
}
