package com.seldafen.app.mesh

/**
 * What one exit row reads as: a word, a detail, and whether the detail is shown with the name.
 *
 * [detailWithName] is its own fact rather than a consequence of [detail].
 */
data class ExitRowText(val word: Int?, val detail: Int?, val detailWithName: Boolean)
