package com.seldafen.app.billing.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.seldafen.app.MainActivity

/**
 * Browsers read this exact key; without it the VIEW intent opens as a plain browser page.
 */
const val EXTRA_CUSTOM_TAB_SESSION = "android.support.customtabs.extra.SESSION"

/** Initial height of the Custom Tab when shown as a bottom sheet. */
const val EXTRA_INITIAL_ACTIVITY_HEIGHT_PX = "androidx.browser.customtabs.extra.INITIAL_ACTIVITY_HEIGHT_PX"

/**
 * The checkout tab: a Custom Tab VIEW intent for [url], shown as a bottom sheet 90% of
 * [windowHeightPx] high.
 */
fun checkoutTabIntent(url: String, windowHeightPx: Int): Intent {
    // The session extra, even with a null binder, marks the intent as a Custom Tab.
    val session = Bundle().apply { putBinder(EXTRA_CUSTOM_TAB_SESSION, null) }
    // The 90% height truncates toward zero: 1999 px gives 1799 px.
    return Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .putExtras(session)
        .putExtra(
            EXTRA_INITIAL_ACTIVITY_HEIGHT_PX,
            (windowHeightPx * 0.9).toInt(),
        )
}

/**
 * Brings the app's [MainActivity] back to the front, reusing the existing instance.
 */
fun bringAppToFront(activity: Activity) {
    // With CLEAR_TOP and SINGLE_TOP, activities above MainActivity are finished and the running
    // instance gets the intent in onNewIntent instead of being recreated.
    activity.startActivity(
        Intent(activity, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    )
}
