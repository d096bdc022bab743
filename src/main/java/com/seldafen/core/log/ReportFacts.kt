package com.seldafen.core.log

import kotlinx.serialization.json.JsonObject

/**
 * Status facts a diagnostics report carries besides the event ring and counters.
 *
 * - appVersion/build/commit/osVersion/tier/hops/utcOffsetMinutes/country describe the app and session.
 * - osBuild/deviceClass/thermalState/lowPower/memoryAvailableBytes/diskFreeBytes describe device
 *   capacity; vpnConfigs/txBytes/rxBytes the tunnel inventory and session throughput; logStorage and
 *   ringSlots the log store; `mesh` is an optional mesh posture snapshot.
 */
public data class ReportFacts(
    val appVersion: String,
    val build: String,
    val commit: String,
    val osVersion: String,
    val tier: String,
    val hops: Int,
    val utcOffsetMinutes: Int,
    val country: String,
    val platform: String = "android",
    val supportCode: String? = null,
    val osBuild: String? = null,
    val deviceClass: String? = null,
    val thermalState: String? = null,
    val lowPower: Boolean? = null,
    val memoryAvailableBytes: Long? = null,
    val diskFreeBytes: Long? = null,
    val vpnConfigs: Int? = null,
    val txBytes: Long? = null,
    val rxBytes: Long? = null,
    val eventsDropped: Long = 0,
    val logStorage: String? = null,
    val ringSlots: Int? = null,
    val choice: String? = null,
    val generatedAt: Long? = null,
    val mesh: JsonObject? = null,
)
