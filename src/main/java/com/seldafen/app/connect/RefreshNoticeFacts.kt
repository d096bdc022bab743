package com.seldafen.app.connect

import android.content.Context
import com.seldafen.app.onboarding.OnboardingStore
import com.seldafen.app.settings.NoticeConsent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Reads the notice card's facts afresh (permission granted, prompt requested, offer dismissed,
 * consent sheet shown in this process) and hands them to [viewModel].
 */
internal fun refreshNoticeFacts(
    scope: CoroutineScope,
    store: OnboardingStore,
    context: Context,
    viewModel: ConnectViewModel,
    isTv: Boolean,
) {
    scope.launch {
        viewModel.refreshNoticeFacts(
            isTv = isTv,
            granted = NoticeConsent.read(context).granted,
            requested = store.notificationPermissionRequested.first(),
            dismissed = store.notificationOfferDismissed.first(),
            consentShownThisProcess = ConnectGate.consentShownThisProcess,
        )
    }
}
