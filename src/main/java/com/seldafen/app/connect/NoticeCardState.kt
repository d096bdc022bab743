package com.seldafen.app.connect

import android.os.Build
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.settings.NoticeConsent
import com.seldafen.core.state.TunnelHostStatus

/** What the notification-offer card's visibility is decided from. */
internal data class NoticeCardState(
    val status: TunnelHostStatus,
    val upsell: Upsell?,
    val switchPending: Boolean,
    val switchRefused: Boolean,
    val granted: Boolean,
    val requested: Boolean,
    val dismissed: Boolean,
    val isTv: Boolean,
    val consentShownThisProcess: Boolean,
)

/**
 * The card gives way to an upsell, a pending switch or a switch-refused notice; otherwise
 * [NoticeConsent.showOffer] decides, with a connected tunnel as its "connected" fact.
 */
internal fun noticeCardEligible(state: NoticeCardState): Boolean =
    state.upsell == null && !state.switchPending && !state.switchRefused &&
        NoticeConsent.showOffer(
            Build.VERSION.SDK_INT,
            state.isTv,
            state.granted,
            state.requested,
            state.dismissed,
            state.status == TunnelHostStatus.CONNECTED,
            state.consentShownThisProcess,
        )
