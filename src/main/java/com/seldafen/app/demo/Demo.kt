/*
 * Hooks that answer demo-data queries for the rest of the app. Every data hook returns null, so
 * callers fall back to their real sources, while demoShowsPackageNames returns true. demoApply and
 * demoControlPlane accept and ignore their arguments.
 */
package com.seldafen.app.demo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.connect.ApparentIpFamily
import com.seldafen.app.connect.ApparentIpResult
import com.seldafen.app.devices.DeviceAddressesState
import com.seldafen.app.splittunnel.InstalledApp

// Release no-op counterparts of the demo hooks; each returns no demo data.

fun demoShowsPackageNames(): Boolean = true

fun demoInstalledApps(): List<InstalledApp>? = null

fun demoAppIcon(packageName: String): Bitmap? = null

internal fun demoDeviceAddresses(): DeviceAddressesState? = null

fun demoApparentIpFor(family: ApparentIpFamily): ApparentIpResult? = null

fun demoApparentIp(): ApparentIpResult? = null

fun demoControlPlane(@Suppress("UNUSED_PARAMETER") context: Context): ControlPlaneClient? = null

fun demoApply(@Suppress("UNUSED_PARAMETER") intent: Intent?) = Unit

fun demoInitialRoute(): String? = null

/**
 * With no details returned, callers receive no demo device id or session key.
 */
fun demoDeviceDetails(): DemoDeviceDetails? = null
