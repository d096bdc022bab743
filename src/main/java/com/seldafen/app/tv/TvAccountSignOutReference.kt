package com.seldafen.app.tv

import com.seldafen.app.account.AccountViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [AccountViewModel.signOut] on the bound view model. */
internal class TvAccountSignOutReference(
    viewModel: Any,
) : FunctionReferenceImpl(0, viewModel, AccountViewModel::class.java, "signOut", "signOut()V", 0),
    Function0<Any?> {
    /**
     * The receiver is stored untyped; a receiver of another type throws ClassCastException on
     * invoke.
     */
    override fun invoke() {
        (receiver as AccountViewModel).signOut()
    }
}
