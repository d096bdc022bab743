/*
 * Idle until the first request, Loading while a mint runs, then Ready with the code or Failed; a
 * refused refresh keeps an earlier Ready.
 */
package com.seldafen.app.account

public sealed interface SupportCodeState {
    public data object Idle : SupportCodeState
    public data object Loading : SupportCodeState
    public data class Ready(val code: String, val expiresAtEpochSeconds: Long) : SupportCodeState {
        override fun toString(): String = "Ready(expiresAt=$expiresAtEpochSeconds)"   // code is not for logs
    }
    public data object Failed : SupportCodeState
}
