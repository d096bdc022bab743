package com.seldafen.app.tv

import com.seldafen.app.mesh.MeshViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/** Adapts [MeshViewModel.enterCode] to a `(String) -> Unit`; the returned Int is dropped. */
internal class TvAccountEnterCodeReference(
    viewModel: Any,
) : AdaptedFunctionReference(1, viewModel, MeshViewModel::class.java, "enterCode", "enterCode(Ljava/lang/String;)I", 8),
    Function1<String, Any?> {
    /**
     * The code string, even an empty one, goes through unchanged; callers never see the Int
     * result.
     */
    override fun invoke(code: String) {
        (receiver as MeshViewModel).enterCode(code)
    }
}
