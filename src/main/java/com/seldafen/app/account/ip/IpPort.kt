package com.seldafen.app.account.ip

import com.seldafen.tunnel.ip.IpKeyOut
import com.seldafen.tunnel.ip.NewAddressPlan

import kotlinx.serialization.json.JsonObject

/** What the IP screen reads from and writes to the key side. */
interface IpPort {
    /** The inputs the screen is built from. */
    suspend fun inputs(): IpInputs

    /** Builds the view from [input]. */
    fun view(input: JsonObject): JsonObject?

    /** A new key. */
    suspend fun newKey(): IpKeyOut?

    /** The key behind an imported [code]. */
    suspend fun importCode(code: String): IpKeyOut?

    /** How a new address should be made; [lost] when the old key is lost. */
    suspend fun newAddressPlan(lost: Boolean): NewAddressPlan?

    /** The code of the key held on this device. */
    suspend fun codeOfHeldKey(): IpKeyOut?

    /** Carries out [plan] with the [fresh] key. */
    suspend fun applyNewAddress(plan: NewAddressPlan, fresh: IpKeyOut?): NewAddressResult

    /** Takes [key] as this device's key. */
    suspend fun adoptKey(key: IpKeyOut, saved: Boolean)

    /** Marks the presented key as saved. */
    suspend fun markSaved()
}
