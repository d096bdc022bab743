/*
 * Requests notification permission from the Settings screen after recording that it was asked.
 */
package com.seldafen.app.settings

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher

import com.seldafen.app.onboarding.OnboardingStore

internal suspend fun settingsScreenNotificationPermission(
    onboardingStore: OnboardingStore,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Stored before the launch so the request is recorded whatever the dialog returns.
    onboardingStore.setNotificationPermissionRequested()
    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
}
