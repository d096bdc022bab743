/*
 * Loads the plan catalog by delegating to the view-model's action executor catalog call.
 */
package com.seldafen.app.assistant

import com.seldafen.app.paywall.PaywallCatalogState

internal class PlanCatalogLoader(
    private val viewModel : AskViewModel,
)
{
    suspend fun load(): PaywallCatalogState =
        viewModel.actionExecutor.catalog()
}
