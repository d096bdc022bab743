package com.seldafen.app.onboarding

/**
 * The single decision behind first-run gating: the user may proceed only
 * after explicitly accepting the data-use disclosure.
 */
object FirstRun {
    /**
     * Returns the flag unchanged, so only an explicit true lets the user proceed.
     */
    fun mayProceed(dataUseAccepted: Boolean): Boolean = dataUseAccepted
}
