/*
 * Suspending pass-through that stores the given month as the backup-warned month.
 */
package com.seldafen.app.connect

import com.seldafen.app.onboarding.OnboardingStore

internal suspend fun setBackupWarnedMonth(store: OnboardingStore, month: Long): Unit =
    store.setBackupWarnedMonth(month)
