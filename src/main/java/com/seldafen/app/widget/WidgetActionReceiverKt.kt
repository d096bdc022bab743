/*
 * Pure helpers that judge whether a snapshot is ready and map it to the widget toggle's action.
 */
@file:JvmName("WidgetActionReceiverKt")

package com.seldafen.app.widget

import com.seldafen.app.shell.AppSnapshot

fun isSettledSnapshot(snapshot: AppSnapshot): Boolean =
    snapshot !== AppSnapshot.EMPTY && !snapshot.locationsLoading

fun widgetToggleTarget(snapshot: AppSnapshot): WidgetToggleTarget {
    val selectedLocation = snapshot.selectedLocation
    return when {
        // With no selected location, the app opens even if a connection would allow disconnecting.
        selectedLocation == null -> WidgetToggleTarget.OpenApp
        snapshot.connection.tapDisconnects -> WidgetToggleTarget.Disconnect
        else -> WidgetToggleTarget.Connect(selectedLocation)
    }
}
