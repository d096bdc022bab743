package com.seldafen.app.shell

/**
 * The user's chosen exit location. [id] is the location id used as the store key;
 * [displayName] is the label the UI renders.
 */
public data class SelectedLocation(val id: String, val displayName: String)
