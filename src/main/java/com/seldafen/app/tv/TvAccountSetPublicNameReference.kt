package com.seldafen.app.tv

import com.seldafen.app.mesh.MeshViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapts [MeshViewModel.setPublicName] (which returns a [kotlinx.coroutines.Job]) to a
 * `(Boolean) -> Unit`; the returned Job is dropped.
 */
internal class TvAccountSetPublicNameReference(
    viewModel: Any,
) : AdaptedFunctionReference(1, viewModel, MeshViewModel::class.java, "setPublicName", "setPublicName(Z)Lkotlinx/coroutines/Job;", 8),
    Function1<Boolean, Any?> {
    /**
     * Nothing here awaits or cancels the returned Job, so invoke returns without waiting for
     * setPublicName's work to finish.
     */
    override fun invoke(value: Boolean) {
        (receiver as MeshViewModel).setPublicName(value)
    }
}
