/*
 * Marks the notification permission as requested, then asks the system for POST_NOTIFICATIONS
 * through the given launcher.
 */
package com.seldafen.app.connect

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import com.seldafen.app.onboarding.OnboardingStore

internal suspend fun requestNotificationPermission(
    store: OnboardingStore,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Stored first, so the request is recorded before the launcher's result callback runs.
    store.setNotificationPermissionRequested()
    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}
