/*
 * A function object that starts the number change on its controller.
 */
package com.seldafen.app.account

internal class ChangeNumberAction2(private val receiver: NumberChangeController) : () -> Unit {
    override fun invoke() {
        receiver.start()
    }
}
