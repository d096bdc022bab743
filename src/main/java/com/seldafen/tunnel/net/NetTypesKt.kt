package com.seldafen.tunnel.net

import java.io.IOException
import okhttp3.Request
import okio.Buffer

/**
 * An okhttp [Request] as the engine's request unit.
 */
@Throws(IOException::class)
fun Request.toNetRequest(): NetRequest {
    val buffer = Buffer()
    val requestBody = body
    // The whole body is buffered in memory. With no body, an empty array is sent.
    val body = if (requestBody != null) { requestBody.writeTo(buffer); buffer.readByteArray() } else ByteArray(0)
    // The query is kept with the path, so "/a" with query "x=1" gives "/a?x=1".
    val path = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
    // The request body's content type, added when no explicit header carries one.
    val contentType = requestBody?.contentType()?.takeIf { header("Content-Type") == null }
    val headers = this.headers.toList() + listOfNotNull(contentType?.let { "Content-Type" to it.toString() })
    // Only the host is carried over. The scheme and port are not passed on.
    return NetRequest(method, url.host, path, headers, body)
}
