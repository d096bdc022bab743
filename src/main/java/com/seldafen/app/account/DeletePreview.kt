package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

/**
 * Result of rendering the delete-account sheet summary.
 */
sealed interface DeletePreview {
    /**
     * Happy path: the preview lookup returned a usable impact summary.
     */
    data class Ready(
        val accountLast4: String,
        val linkedDevices: Int,
        val activeSubscriptions: Int,
    ) : DeletePreview

    /**
     * Failure during preview lookup. The [entry] carries the copy to show.
     */
    data class Refused(val entry: ReasonCopy.Entry) : DeletePreview
}
