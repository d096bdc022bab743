package com.seldafen.tunnel.service

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.tunnel.identity.ThrottledException
import java.io.IOException
import kotlinx.serialization.json.JsonObject

// The tagged ends of the connect path; each failure carries a fixed numeric errorCode.
internal sealed class ProviderFailure(val errorCode: Int) : Exception() {
    // Minting the launcher voucher failed; upstream holds the cause.
    class NoVoucher(val upstream: ReasonCode) : ProviderFailure(101)
    /**
     * Error codes run from 101 to 110 in declaration order, one per subclass. For a refusal,
     * reasonCode passes code through, and failFields reports transportCode in place of 102 when it
     * is set.
     */
    class ConnectRefused(
        val code: ReasonCode,
        val httpStatus: Int? = null,
        val headerWasSent: Boolean = false,
        // Transport-level failure code; reported in place of errorCode when present.
        val transportCode: Int? = null,
        val better: String? = null,
        val ip: JsonObject? = null,
    ) : ProviderFailure(102)
    class SettingsRejected(val detail: String) : ProviderFailure(103)
    class NoTunnelDescriptor : ProviderFailure(104)
    class QuantumStart(val status: Int) : ProviderFailure(105)

    class CatalogUnverified : ProviderFailure(106)

    class BadProviderConfiguration(val configField: String) : ProviderFailure(107)

    class AllowanceSpent : ProviderFailure(108)

    /**
     * Like NoVoucher and ConnectRefused, it carries its own reason code instead of a fixed one.
     */
    class SessionRevoked(val code: ReasonCode) : ProviderFailure(109)

    class PermissionDenied : ProviderFailure(110)

    /**
     * The when is exhaustive over the sealed subclasses, so adding a subclass needs a branch here.
     * NoVoucher, ConnectRefused and SessionRevoked pass their stored code through, and each other
     * subclass maps to one fixed code.
     */
    val reasonCode: ReasonCode
        get() = when (this) {
            is NoVoucher -> upstream
            is ConnectRefused -> code
            is SettingsRejected -> ReasonCode.NE_SETTINGS_REJECTED
            is NoTunnelDescriptor -> ReasonCode.NE_NO_TUN_FD
            is QuantumStart -> ReasonCode.NE_QUANTUM_START
            is CatalogUnverified -> ReasonCode.CP_CATALOG_UNSIGNED
            is BadProviderConfiguration -> ReasonCode.CP_BAD_REQUEST
            is AllowanceSpent -> ReasonCode.SESSION_QUOTA_EXCEEDED
            is SessionRevoked -> code
            is PermissionDenied -> ReasonCode.NE_PERMISSION_DENIED
        }

    /**
     * Extra diagnostic fields for each failure. This when is exhaustive too, and subclasses
     * without a payload give an empty map.
     */
    val values: Map<String, String>
        get() = when (this) {
            is ConnectRefused -> buildMap {
                // When no status was recorded the key is left out, not written as null.
                httpStatus?.let { put("http_status", it.toString()) }
                // The flag is always present as "1" or "0"; for example, headerWasSent true gives
                // header_was_sent=1.
                put("header_was_sent", if (headerWasSent) "1" else "0")
            }
            is SettingsRejected -> mapOf("detail" to detail)
            is QuantumStart -> mapOf("status" to status.toString())
            is BadProviderConfiguration -> mapOf("field" to configField)
            is NoVoucher, is NoTunnelDescriptor, is CatalogUnverified,
            is AllowanceSpent, is SessionRevoked, is PermissionDenied -> emptyMap()
        }

    // The headline code, plus the HTTP status for a refusal that carries one.
    val failFields: Map<String, String>
        get() = listOfNotNull(
            "error_code" to ((this as? ConnectRefused)?.transportCode ?: errorCode).toString(),
            (this as? ConnectRefused)?.httpStatus?.let { "http_status" to it.toString() },
        ).toMap()

    companion object {
        // A ProviderFailure passes through unchanged. Any other throwable becomes
        // BadProviderConfiguration named by its simple class name, so an IllegalStateException
        // yields field "IllegalStateException" with error code 107.
        fun of(error: Throwable): ProviderFailure = error as? ProviderFailure
            ?: BadProviderConfiguration(error.javaClass.simpleName)

        // Maps a voucher-mint failure to its cause; anything untagged falls back to of().
        internal fun ofMint(error: Exception): ProviderFailure = when (error) {
            is ReasonCodeException -> NoVoucher(error.code)
            is ThrottledException -> NoVoucher(ReasonCode.CP_RATE_LIMITED)
            is IOException -> NoVoucher(transportReason(error))
            else -> of(error)
        }
    }
}
