package com.seldafen.app.account

import com.seldafen.app.connect.ReasonCopy

// MARK: two-step actions

/** A two-step action: a preview of type [P] followed by a commit of type [C]. */
public sealed interface TwoStep<out P, out C> {
    /**
     * Nothing in both type parameters, with out variance, makes these objects assignable to any
     * TwoStep<P, C>.
     */
    public data object Editing : TwoStep<Nothing, Nothing>
    public data object PreviewLoading : TwoStep<Nothing, Nothing>
    public data class PreviewReady<P>(val preview: P) : TwoStep<P, Nothing>
    public data object Committing : TwoStep<Nothing, Nothing>
    public data class Committed<C>(val commit: C) : TwoStep<Nothing, C>
    /** Failed, with the reason entry to show. */
    public data class Failed(val entry: ReasonCopy.Entry) : TwoStep<Nothing, Nothing>
    /** The commit's outcome is not confirmed. */
    public data object Unconfirmed : TwoStep<Nothing, Nothing>
}
