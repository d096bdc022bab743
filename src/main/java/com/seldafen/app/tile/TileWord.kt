package com.seldafen.app.tile

import androidx.annotation.StringRes
import com.seldafen.app.R

/** The single word the tile shows at a glance. */
enum class TileWord(@StringRes val labelRes: Int) {
    /**
     * Each word carries its own string resource, so label text changes belong in resources, not
     * the presenter.
     */
    CONNECTED(R.string.tile_label_connected),
    CONNECTING(R.string.tile_label_connecting),
    RECONNECTING(R.string.tile_label_reconnecting),
    DISCONNECTING(R.string.tile_label_disconnecting),
    ATTENTION(R.string.tile_label_attention),
    NOT_CONNECTED(R.string.tile_label_not_connected),
}
