/*
 * A function object that starts the number change on its controller.
 */
package com.seldafen.app.account

internal class ChangeNumberAction1(private val receiver: NumberChangeController) : () -> Unit {
    override fun invoke() {
        receiver.start()
    }
}
