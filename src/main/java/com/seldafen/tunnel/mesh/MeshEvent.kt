package com.seldafen.tunnel.mesh

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The nine typed mesh events, parsed from event JSON objects. Each event
 * carries a stable code and a subject used to build its notification key.
 */
sealed class MeshEvent {

    /**
     * The part of noticeKey after the code, so repeat events about the same exit or member share
     * one key.
     */
    abstract val subject: String

    data class NewDevice(val member: String, val device: String) : MeshEvent() {
        override val subject get() = member
    }

    data class DeviceJoined(val member: String, val device: String) : MeshEvent() {
        override val subject get() = member
    }

    data class ShareEndsSoon(val person: String, val exit: String) : MeshEvent() {
        override val subject get() = exit
    }

    data class ShareEnded(val exit: String) : MeshEvent() {
        override val subject get() = exit
    }

    data class Blocked(val exit: String) : MeshEvent() {
        override val subject get() = exit
    }

    data class GuestAccepted(val person: String, val exit: String) : MeshEvent() {
        override val subject get() = exit
    }

    data class ExitPaused(val exit: String) : MeshEvent() {
        override val subject get() = exit
    }

    /**
     * Example: GuestAddedDevice("p", "x", true) gives noticeKey "E8.x.approve"; with false it
     * gives "E8.x".
     */
    data class GuestAddedDevice(val person: String, val exit: String, val needsApprove: Boolean) :
        MeshEvent() {
        override val subject get() = exit
    }

    /** Notification key: code and subject, with an `.approve` suffix for a guest device awaiting approval. */
    val noticeKey: String
        get() = if (this is GuestAddedDevice && needsApprove) "$code.$subject.approve"
        else "$code.$subject"

    /** The stable error code. */
    val code: String
        get() = when (this) {
            is NewDevice -> "E7"
            is DeviceJoined -> "E9"
            is ShareEndsSoon -> "E6"
            is ShareEnded -> "E3"
            is Blocked -> "E2"
            is GuestAccepted -> "E4"
            is ExitPaused -> "E5"
            is GuestAddedDevice -> "E8"
            is FailedOver -> "E1"
        }

    /**
     * The when in code is exhaustive over the sealed subclasses, so a new subclass will not
     * compile until it gets a code.
     */
    data class FailedOver(val exit: String, val backup: String) : MeshEvent() {
        override val subject get() = exit
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A missing key or JSON null gives an empty string, so fields are never null. A
         * non-primitive value throws, and only the text overload catches that.
         */
        private fun JsonObject.s(key: String): String =
            this[key]?.jsonPrimitive?.contentOrNull ?: ""

        /** Build one typed event from an event object. Null = unknown id (forward-compatible). */
        fun parse(event: JsonObject): MeshEvent? {
            // A missing id reads as an empty string and falls through to null.
            return when (event.s("id")) {
                "new_device_wants_to_connect" -> NewDevice(member = event.s("member"), device = event.s("device"))
                "device_joined" -> DeviceJoined(member = event.s("member"), device = event.s("device"))
                "share_ends_soon" -> ShareEndsSoon(person = event.s("person"), exit = event.s("exit"))
                "share_ended" -> ShareEnded(exit = event.s("exit"))
                "blocked" -> Blocked(exit = event.s("exit"))
                "guest_accepted" -> GuestAccepted(person = event.s("person"), exit = event.s("exit"))
                "exit_paused" -> ExitPaused(exit = event.s("exit"))
                "guest_added_device" ->
                    GuestAddedDevice(
                        person = event.s("person"),
                        exit = event.s("exit"),
                        needsApprove = event["needs_approve"]?.jsonPrimitive?.booleanOrNull == true,
                    )
                "failed_over" -> FailedOver(exit = event.s("exit"), backup = event.s("backup"))
                else -> null // unknown event ids stay forward-compatible
            }
        }

        /** Parse one event directly from its JSON text. Null = not an event / unknown id. */
        fun parse(text: String): MeshEvent? = runCatching {
            // Malformed text, or a top-level value that is not an object, throws here and becomes
            // null.
            parse(json.parseToJsonElement(text).jsonObject)
        }.getOrNull()
    }
}
