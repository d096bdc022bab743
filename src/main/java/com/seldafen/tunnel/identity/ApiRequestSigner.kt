package com.seldafen.tunnel.identity

import com.seldafen.jni.FvpnIdentity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Builds requests signed with the machine key.
 *
 * The signature headers come from [sign] (by default
 * [FvpnIdentity.signedHeaders]) over the key seed, method, path, body,
 * the current time from [clock] and the device flag.
 */
class ApiRequestSigner(
    private val key: MachineKey,
    private val baseUrl: String,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L },
    private val sign: (ByteArray, String, String, ByteArray, Long, Boolean) -> Map<String, String> =
        FvpnIdentity::signedHeaders,
) {
    /**
     * Builds a signed request for [method] on [path]. A null [body] is signed
     * as empty; a GET carries no request body, any other method sends the
     * bytes as JSON.
     */
    fun buildRequest(
        method: String,
        path: String,
        body: ByteArray?,
        withDevice: Boolean,
    ): Request {
        // A null body is signed as zero bytes, which matches the empty body sent for non-GET
        // methods.
        val bytes = body ?: ByteArray(0)
        val builder = Request.Builder().url(baseUrl + path)
        // The signature covers the path, not baseUrl. The timestamp is fixed when the request is
        // built, not when it is sent.
        val headers = sign(key.seed, method, path, bytes, clock(), withDevice)
        for ((name, value) in headers) {
            // header() replaces any earlier header of the same name.
            builder.header(name, value)
        }
        // A bodyless method (GET) carries no RequestBody — OkHttp would reject
        // one.
        val requestBody =
            if (method == "GET") null else bytes.toRequestBody(JSON_MEDIA_TYPE)
        return builder.method(method, requestBody).build()
    }
}
