package com.seldafen.app

import android.content.Context
import com.seldafen.tunnel.door.ClientPolicy

/** Reads the client policy for the paywall. */
internal suspend fun clientPolicy(appContext: Context): ClientPolicy.Policy? = ClientPolicy.read(appContext)
