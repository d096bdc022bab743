/*
 * Possible states of an apparent-IP read; the probe's live network path returns only Loaded or
 * Failed.
 */
package com.seldafen.app.connect

sealed interface ApparentIpResult {
    data object Idle : ApparentIpResult
    data object Loading : ApparentIpResult
    data class Loaded(val value: ApparentIp) : ApparentIpResult
    data object Failed : ApparentIpResult
}
