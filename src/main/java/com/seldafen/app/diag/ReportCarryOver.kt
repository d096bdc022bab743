package com.seldafen.app.diag

import android.content.Context
import androidx.work.WorkManager
import com.seldafen.tunnel.identity.NotReportRoute
import com.seldafen.tunnel.identity.TunnelSupport
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * Hands a leftover report, stored as a meta file plus a blob file, to the
 * report upload, after cancelling the older `WorkManager` upload job.
 */
object ReportCarryOver {
    private const val META_FILE = "pending_report_meta.json"
    private const val BLOB_FILE = "pending_report.gz"

    /** What a carry-over attempt did with the leftover. */
    enum class Handoff { NOTHING, HANDED_OFF, DROPPED, KEPT }

    private const val OLD_WORK_NAME = "report-upload"

    /**
     * Android excludes this directory from backups.
     */
    fun defaultDir(context: Context): File = context.noBackupFilesDir

    /**
     * Cancels the old unique upload work, then hands off any leftover report.
     * A failure of either step is ignored.
     */
    suspend fun handOff(context: Context) {
        val appContext = context.applicationContext
        // Each step has its own runCatching, so a failed cancel still lets the hand-off run.
        runCatching { WorkManager.getInstance(appContext).cancelUniqueWork(OLD_WORK_NAME) }
        runCatching {
            handOff(
                defaultDir(appContext),
                System.currentTimeMillis() / 1000,
            ) { url, supportCode, blob ->
                TunnelSupport.uploadReport(url, supportCode, blob, appContext)
            }
        }
    }

    /**
     * Uploads the leftover report in [dir] through [upload] and deletes both
     * files on success. A missing half, an unreadable or expired leftover, or a
     * [NotReportRoute] failure drops the files; an IOException keeps them for a
     * later attempt.
     */
    suspend fun handOff(
        dir: File,
        nowSeconds: Long,
        upload: suspend (
            uploadUrl: String,
            supportCode: String,
            gzippedBlob: ByteArray,
        ) -> Int,
    ): Handoff {
        fun drop(metaFile: File, blobFile: File): Handoff {
            metaFile.delete()
            blobFile.delete()
            return Handoff.DROPPED
        }

        val metaFile = File(dir, META_FILE)
        val blobFile = File(dir, BLOB_FILE)
        if (!metaFile.exists() && !blobFile.exists()) return Handoff.NOTHING
        // Either half alone cannot be uploaded, so a lone meta or blob file is deleted too.
        if (!metaFile.exists() || !blobFile.exists()) return drop(metaFile, blobFile)
        val meta = runCatching {
            Json.decodeFromString(LeftoverReportMeta.serializer(), metaFile.readText())
        }.getOrNull() ?: return drop(metaFile, blobFile)
        val blob = runCatching { blobFile.readBytes() }.getOrNull()
            ?: return drop(metaFile, blobFile)
        // The check is inclusive: a leftover expiring exactly at nowSeconds is dropped, not
        // uploaded.
        if (meta.expiresAtEpochSeconds <= nowSeconds) return drop(metaFile, blobFile)
        return try {
            // The support code is sent as "code.expiry.tag".
            upload(
                meta.uploadUrl,
                "${meta.supportCode}.${meta.expiresAtEpochSeconds}.${meta.uploadTag}",
                blob,
            )
            // Files are deleted only after upload returns without throwing.
            metaFile.delete()
            blobFile.delete()
            Handoff.HANDED_OFF
        } catch (route: NotReportRoute) {
            drop(metaFile, blobFile)
        } catch (e: IOException) {
            // Both files stay so a later call can retry. Exceptions other than NotReportRoute and
            // IOException escape this function.
            Handoff.KEPT
        }
    }

}
