@file:JvmName("DoorKt")

package com.seldafen.jni

/** fvpnd_call status for which [FvpnDoor.Companion.call] returns null. */
const val DOOR_INVALID_ARGUMENT = -8
