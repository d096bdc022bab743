package com.seldafen.app.account

import com.seldafen.app.registry.NumberAnswer

/**
 * Maps the outcome of a link preview for a stored or pending number into the registry's
 * [NumberAnswer] vocabulary. A refusal without a usable reason code counts as a failure.
 */
public object NumberAnswers {
    /**
     * No else branch, so a new LinkPreview subtype won't compile until it is mapped here.
     */
    public fun of(preview: LinkPreview): NumberAnswer =
        when (preview) {
            is LinkPreview.Ready -> NumberAnswer.OK
            is LinkPreview.Refused ->
                preview.code?.let(NumberAnswer::refused) ?: NumberAnswer.FAILED
        }
}
