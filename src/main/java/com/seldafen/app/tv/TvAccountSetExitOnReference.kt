package com.seldafen.app.tv

import com.seldafen.app.mesh.MeshViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/** Adapts [MeshViewModel.setExitOn] to a `(Boolean) -> Unit`; the returned Job is dropped. */
internal class TvAccountSetExitOnReference(
    viewModel: Any,
) : AdaptedFunctionReference(1, viewModel, MeshViewModel::class.java, "setExitOn", "setExitOn(Z)Lkotlinx/coroutines/Job;", 8),
    Function1<Boolean, Any?> {
    /**
     * The flag is passed through unchanged, and invoke does not wait for the Job setExitOn
     * returns.
     */
    override fun invoke(value: Boolean) {
        (receiver as MeshViewModel).setExitOn(value)
    }
}
