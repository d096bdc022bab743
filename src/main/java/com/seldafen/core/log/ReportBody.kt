package com.seldafen.core.log

import com.seldafen.core.wire.ReasonCode

/**
 * Only Built carries data. It is a plain class, so equality compares references, not the json or
 * gzip contents.
 */
sealed interface ReportBody {
    /** The body could not be built. */
    data object Failed : ReportBody
    /** The body was refused for the given [code]. */
    data class Refused(val code: ReasonCode) : ReportBody
    /**
     * @param json the report JSON.
     * @param gzip the gzipped report body.
     * @param eventsTruncated how many events were left out of the body.
     */
    class Built(val json: String, val gzip: ByteArray, val eventsTruncated: Int) : ReportBody
}
