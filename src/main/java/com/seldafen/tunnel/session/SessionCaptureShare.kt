package com.seldafen.tunnel.session

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Where a session capture is exported from.
 */
object SessionCaptureShare {

    /** The provider authority, derived from the package name. */
    fun authority(context: Context): String = "${context.packageName}.session_capture"

    /** The capture file, or null when it is missing or empty. */
    internal fun file(context: Context): File? {
        val file = File(File(context.filesDir, "session"), "session.capture")
        // An empty file counts as missing, so callers never share a zero-byte capture.
        return file.takeIf { it.isFile && it.length() > 0 }
    }

    /**
     * The intent that shares the capture.
     *
     * `null` when there is nothing to export.
     */
    fun intent(context: Context): Intent? {
        val file = file(context) ?: return null
        // Throws IllegalArgumentException when the file lies outside the roots configured for this
        // authority.
        val uri = FileProvider.getUriForFile(context, authority(context), file)

        // The read grant lets the receiving app open the content URI.
        return Intent(Intent.ACTION_SEND)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
