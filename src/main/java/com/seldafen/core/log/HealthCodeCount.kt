/*
 * Pairs a health code and its severity with an occurrence count.
 */
package com.seldafen.core.log

data class HealthCodeCount(val code: String, val severity: String, val count: Int)
