/*
 * Renders the rung card at one list index. Its focal, selected and focus-target status come from
 * equality checks against values fixed at construction. Activating the card either starts a
 * purchase or records a selection.
 */
package com.seldafen.app.paywall

import android.app.Activity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

/**
 * Content of one rung card in the paywall's lazy list.
 *
 * On TV, activating a card starts the purchase; elsewhere it only selects the rung.
 */
internal class RungItemContent(
    private val items: List<PaywallRung>,
    private val state: PaywallCatalogState,
    private val selected: PaywallRung,
    private val focalTarget: PaywallRung,
    private val focalFocusRequester: FocusRequester,
    private val isTv: Boolean,
    private val activity: Activity?,
    private val viewModel: PaywallViewModel,
    private val selectedKey: MutableState<Pair<String?, String?>>,
) {
    /**
     * The scope parameter matches the item-content signature but is never read.
     */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val rung = items[i]
        // Requires state to be Ready; the cast throws otherwise.
        val isFocal = rung == (state as PaywallCatalogState.Ready).focal
        val isSelected = rung == selected
        // Only the focal target card gets the focus requester.
        val focusRequester = focalFocusRequester.takeIf { rung == focalTarget }
        // The lambda is rebuilt only when TV mode, activity, view model or rung change.
        val onCardActivate =
            remember(isTv, activity, viewModel, rung) {
                {
                    if (isTv) {
                        // With a null activity, activation on TV does nothing.
                        activity?.let { viewModel.purchase(it, rung) }
                    } else {
                        // Stores the rung's product and base plan pair as the new selection.
                        selectedKey.value = rung.productId to rung.basePlanId
                    }
                }
            }
        RungCard(
            rung = rung,
            isFocal = isFocal,
            isSelected = isSelected,
            isTv = isTv,
            onActivate = onCardActivate,
            focusRequester = focusRequester,
        )
    }
}
