package com.seldafen.app.account.ip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

/**
 * The RowScope receiver lets these fill Button-style content slots directly.
 */
val ipRenewContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_renew)) }

val ipOfferButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_offer_button))
}
