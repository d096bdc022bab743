package com.seldafen.app.account.ip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

/**
 * Each val is created once, so recomposition reuses the same lambda while stringResource rereads
 * the text.
 */
val ipSetupNewContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_setup_new)) }

val ipSetupCodeContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_setup_code)) }

val ipCopyContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_copy)) }

val ipRenewPremiumContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_renew_premium))
}

val ipCodeTitleActionContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_code_title_action))
}

val ipNewAddressContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_new_address)) }

/**
 * Uses a paywall string resource rather than an ip_ one.
 */
val paywallManageSubscriptionContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paywall_action_manage_subscription))
}

val ipConnectWithoutContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_connect_without))
}

/**
 * Same string as ipSetupNewContent; editing one leaves the other unchanged.
 */
val ipSetupNewAltContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_setup_new))
}

val ipBackContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_back)) }

/**
 * Unlike the rest, this has no RowScope receiver, so it fits a plain composable slot such as a
 * text field label.
 */
val ipImportLabelContent: @Composable () -> Unit = {
    Text(stringResource(R.string.ip_import_label))
}

val ipImportContinueContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_import_continue))
}

/**
 * Same text as ipBackContent and ipBackThirdContent, but each is a distinct lambda instance.
 */
val ipBackAltContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_back)) }

val ipCodeTitleActionAltContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_code_title_action))
}

val ipCopyAltContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_copy)) }

val ipCodeConfirmContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_code_confirm)) }

val ipCodeSkipContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_code_skip)) }

val ipNewAddressAltContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_new_address)) }

val ipBackThirdContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_back)) }
