package com.seldafen.jni

// Readiness callback installed with FvpnDoor.setReady.
fun interface DoorReady { fun onReady() }
