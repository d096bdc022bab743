/*
 * Three trust levels, declared in order from fresh to unknown.
 */
package com.seldafen.app.account

public enum class TrustState { FRESH, STALE_BUT_KNOWN, UNKNOWN }
