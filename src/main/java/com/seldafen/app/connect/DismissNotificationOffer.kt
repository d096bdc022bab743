/*
 * Saves the notification offer as dismissed in the onboarding store, then recomputes the notice
 * facts for the connect view model.
 */
package com.seldafen.app.connect

import android.content.Context
import com.seldafen.app.onboarding.OnboardingStore
import kotlinx.coroutines.CoroutineScope

internal suspend fun dismissNotificationOffer(
    store: OnboardingStore,
    scope: CoroutineScope,
    context: Context,
    viewModel: ConnectViewModel,
    isTv: Boolean
) {
    store.setNotificationOfferDismissed()
    // Runs after the store write so the refreshed facts can see the dismissal.
    refreshNoticeFacts(scope, store, context, viewModel, isTv)
}
