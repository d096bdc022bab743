package com.seldafen.app.billing.web

import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

/**
 * Opens the checkout in a Custom Tab. Input is the checkout URL; there is deliberately no result.
 */
class CheckoutTabContract : ActivityResultContract<String, Unit>() {
    /**
     * Sheet height is derived from the display's pixel height, so the tab opens at 90% of the
     * screen.
     */
    override fun createIntent(context: Context, input: String): Intent =
        checkoutTabIntent(input, context.resources.displayMetrics.heightPixels)

    override fun parseResult(resultCode: Int, intent: Intent?) {
        // No result by contract — see the class note.
    }
}
