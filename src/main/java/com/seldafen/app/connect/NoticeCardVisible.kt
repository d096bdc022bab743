/*
 * Decides whether the notice card shows: it stays hidden while an upsell, a location switch or a
 * switch refusal notice is present; otherwise NoticeConsent.showOffer decides from the SDK level
 * and the consent facts.
 */
package com.seldafen.app.connect

import android.os.Build
import com.seldafen.app.locations.LocationSwitch
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.settings.NoticeConsent

internal fun ConnectViewModel.NoticeFacts.noticeCardVisible(
    offerSeen: Boolean,
    switch: LocationSwitch.Switch?,
    switchRefusedNotice: String?,
    upsell: Upsell?,
): Boolean =
    upsell == null &&
        switch == null && switchRefusedNotice == null &&
        NoticeConsent.showOffer(
            Build.VERSION.SDK_INT,
            isTv,
            granted,
            requested,
            dismissed,
            offerSeen,
            consentShownThisProcess,
        )
