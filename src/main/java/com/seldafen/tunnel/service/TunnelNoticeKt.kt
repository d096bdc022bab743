/*
 * Returns this app's launch intent from the package manager, or null.
 */
@file:JvmName("TunnelNoticeKt")

package com.seldafen.tunnel.service

import android.content.Context
import android.content.Intent

fun launcherIntent(context: Context): Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
