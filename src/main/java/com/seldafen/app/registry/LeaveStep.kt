package com.seldafen.app.registry

import com.seldafen.core.wire.ReasonCode

/**
 * One step of the leave flow.
 *
 * [Left.keepsPremium] may be null when unknown; [Left.wipes] lists what
 * is to be wiped.
 */
sealed interface LeaveStep {
    /**
     * A null keepsPremium means unknown, not false, so test it apart from false.
     */
    data class Left(val keepsPremium: Boolean?, val wipes: List<String>) : LeaveStep
    data class Resend(val afterSecs: Long) : LeaveStep
    data object ReadMe : LeaveStep
    data class Refused(val code: ReasonCode) : LeaveStep
    data object Unconfirmed : LeaveStep
}
