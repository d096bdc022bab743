/*
 * Single entry point that runs one Action and returns its Outcome.
 */
package com.seldafen.app.shell

interface ActionDispatcher {
    fun perform(action: Action): Outcome
}
