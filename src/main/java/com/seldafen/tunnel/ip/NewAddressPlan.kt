package com.seldafen.tunnel.ip

/**
 * The plan for the "add an IP" flow.
 *
 *  - [step]: the step to take.
 *  - [newKey]: whether a new key is needed.
 *  - [showCode]: whether the code is shown.
 */
class NewAddressPlan(val step: String, val newKey: Boolean, val showCode: Boolean)
