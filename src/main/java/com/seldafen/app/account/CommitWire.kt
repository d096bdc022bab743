package com.seldafen.app.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire shape of a commit response. */
@Serializable
internal data class CommitWire(
    val linked: Boolean = false,
    val paired: Boolean = false,
    @SerialName("already_linked") val alreadyLinked: Boolean = false,
    @SerialName("already_paired") val alreadyPaired: Boolean = false,
    @SerialName("account_id_last4") val accountIdLast4: String? = null,
    @SerialName("duplicate_subscription") val duplicateSubscription: Boolean = false,
    @SerialName("released_device") val releasedDevice: ReleasedDeviceWire? = null,
)
