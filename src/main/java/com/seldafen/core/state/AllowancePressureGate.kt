package com.seldafen.core.state

/**
 * One warning per band per day. The stamp is `<BAND>|<epoch day>`, so a new day
 * re-arms every band. A comfortable state never fires and keeps the last stamp.
 */
object AllowancePressureGate {
    data class Result(val fired: Boolean, val stamp: String?)

    fun fire(state: AllowancePressure, nowEpochSeconds: Long, lastStamp: String?): Result {
        if (state == AllowancePressure.COMFORTABLE) return Result(false, lastStamp)
        /**
         * floorDiv rounds toward negative infinity, so 86_399 falls on day 0, 86_400 on day 1, and
         * -1 on day -1.
         */
        val day = java.lang.Math.floorDiv(nowEpochSeconds, 86_400L)
        val stamp = "${state.name}|$day"
        if (lastStamp == stamp) return Result(false, lastStamp)
        return Result(true, stamp)
    }
}
