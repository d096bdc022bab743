package com.seldafen.tunnel.door

import com.seldafen.jni.FvpnDoor

/**
 * App-agent call: passes the agent name and its JSON to the native door and
 * returns the agent's raw JSON response unchanged.
 */
object AppCall {
  /**
   * Nothing is parsed here; callers must decode the returned JSON themselves.
   */
  fun call(
    name: String,
    json: String,
  ): String? = FvpnDoor.callApp(name, json)
}
