/*
 * The three ways an update-required reason can be shown, chosen by UpdateRequired.rendering.
 */
package com.seldafen.app.update

internal enum class UpdateRequiredRendering {
    GENERIC,
    DOWNLOAD_BUTTON,
    DOWNLOAD_QR,
}
