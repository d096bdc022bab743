package com.seldafen.tunnel.service

/**
 * The roam control document. `dial_memory` is always present - empty when no
 * memory is given.
 */
object RoamDocument {
    /**
     * A null memory gives an empty value; output always ends with a blank line.
     */
    fun roam(interfaceName: String, dialMemory: String?): String =
        "dial_memory=${dialMemory.orEmpty()}\nroam=$interfaceName\n\n"
}
