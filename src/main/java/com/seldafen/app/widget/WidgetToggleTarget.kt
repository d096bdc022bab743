package com.seldafen.app.widget

import com.seldafen.app.shell.SelectedLocation

/**
 * What a tap on the widget's toggle button resolves to.
 */
sealed interface WidgetToggleTarget {

    /** Connect to the selected [location]. */
    data class Connect(val location: SelectedLocation) : WidgetToggleTarget

    /** Disconnect the running tunnel. */
    data object Disconnect : WidgetToggleTarget

    /** Open the app so its UI handles the request. */
    data object OpenApp : WidgetToggleTarget
}
