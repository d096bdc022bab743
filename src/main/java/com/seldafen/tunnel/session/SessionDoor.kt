package com.seldafen.tunnel.session

/**
 * The dispatcher's face for the door object.
 */
internal interface SessionDoor {
    /** Handle a door-handled verb against the object; false if no live object answered. */
    fun handle(verb: String): Boolean

    /** The earliest scheduled wake the object armed, or null for none. */
    fun nextWake(): Long?

    /** The object's pending state poll. */
    fun poll(): String?
}
