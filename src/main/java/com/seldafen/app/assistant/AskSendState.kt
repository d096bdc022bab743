/*
 * Two states for whether a send is idle or in progress.
 */
package com.seldafen.app.assistant

enum class AskSendState {
    IDLE,
    SENDING,
}
