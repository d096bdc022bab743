package com.seldafen.app.registry

/**
 * One step of the code history.
 *
 * @property append the codes this step appends.
 * @property dropFront how many codes are dropped from the front.
 */
data class CodeHistoryStep(
    val append: List<String>,
    val dropFront: Int,
)
