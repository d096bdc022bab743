package com.seldafen.app.account.ip

/** The whole screen state. */
class IpUi(
    val view: IpViewOut?,
    val notice: IpNotice?,
    val stage: IpStage,
    val busy: Boolean = false,
    val failed: Boolean = false,
    val limitAt: Long? = null,
    val poolId: String? = null,
    val poolCity: String? = null,
) { companion object { val LOADING = IpUi(null, null, IpStage.Home) } }
