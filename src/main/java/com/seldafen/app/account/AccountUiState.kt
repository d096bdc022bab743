package com.seldafen.app.account

/**
 * Everything the Account screen needs for this state.
 */
data class AccountUiState(
    val plan: PlanSection,
    val quota: List<QuotaRow>,
    val connections: ConnectionsSection?,
    val subscriptions: List<SubscriptionRowUi>,
    val linked: Boolean,
    val accountLast4: String?,
    val maskedNumber: String?,
    val removable: Boolean,
    val numberChange: Boolean = false,
    val numberStale: Boolean = false,
    val numberStaleCardVisible: Boolean = false,
    val payingTwice: Boolean,
    val notices: List<NoticeUi>,
    /** null when there is no backup route to show. */
    val backupRoute: BackupRouteRow? = null,
)
