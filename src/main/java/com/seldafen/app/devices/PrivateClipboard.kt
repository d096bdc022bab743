package com.seldafen.app.devices

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle

/**
 * Copies device facts to the clipboard with the clip tagged as sensitive.
 */
object PrivateClipboard {
    fun copy(
        context: Context,
        label: String,
        value: String,
    ) {
        // Without a clipboard service this returns quietly, copying nothing and raising no error.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val clip = ClipData.newPlainText(label, value)
        // Tags the clip as sensitive so the system can mask its text in clipboard previews.
        clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        manager.setPrimaryClip(clip)
    }

    /** True on API 33+, where the system itself draws the copy confirmation - so the caller
     *  need not also show its own. */
    fun systemShowsOwnConfirmation(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
