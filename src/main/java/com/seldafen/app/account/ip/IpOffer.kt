/*
 * Declares a suspend add-ons lookup plus two composable screens, each taking an account callback
 * and a suspend availability check.
 */
package com.seldafen.app.account.ip

import androidx.compose.runtime.Composable

/**
 * The static-IP offer/renew seam.
 */
interface IpOffer {
    suspend fun addons(): String?
    @Composable fun Offer(onNeedAccount: () -> Unit, stillOffered: suspend () -> Boolean)
    @Composable fun Renew(onNeedAccount: () -> Unit, stillOffered: suspend () -> Boolean)
}
