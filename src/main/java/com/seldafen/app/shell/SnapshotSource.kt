package com.seldafen.app.shell

/**
 * Read and write access to the user's selected exit location.
 */
public interface SnapshotSource {
    /** The persisted selection, or null before any location is chosen. */
    fun selectedLocationValue(): SelectedLocation?

    /** Records [location] as the chosen exit. */
    fun setSelectedLocation(location: SelectedLocation)

    /** Clears the selection. */
    fun clearSelectedLocation()
}
