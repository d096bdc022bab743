package com.seldafen.tunnel.log

import android.content.Context

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

// File layout (RandomAccessFile, big-endian):
//
//   0..20    header: magic "FVR1" · nextSeq:u64 · droppedTotal:u64
//   20..N    1200 slots × 405 bytes, slot i at 20 + (i % 1200)·405:
//              +0   len:u32 (≤ 384)
//              +4   seq:u64
//              +12  millis:u64
//              +20  level:u8
//              +21  payload bytes[384] (UTF-8, truncated at a CHAR BOUNDARY,
//                                       zero-padded)
//
// A slot is valid iff slot.seq == the expected serial number and len is
// within 0..384; other slots are skipped by readAll.
// Each append tries an exclusive `tryLock` on the whole file and holds it for
// the whole append; if the lock is not obtained the record is written anyway.
//
// Overflow-drop accounting: appending over an already used slot
// (nextSeq ≥ 1200) bumps droppedTotal.
//
// Snapshot lines (path.facts / route.road / net.kind) identical to the last
// line of the same kind are skipped while fewer than 1200 appends have
// happened since that line, so a real change always appends.
// The dedup state lives in this instance only.
/**
 * The on-disk debug ring (FVR1), Kotlin side.
 *
 * Thread-safety: all public operations are serialized by
 * [lock] within this process.
 *
 * Storage: ring.fvrl is created with size [FILE_SIZE] in the no-backup
 * files dir ([RingLog.defaultFile]). If opening the file or an append fails
 * with an IOException, all further records stay in a bounded in-memory ring
 * ([storageMode] = PURGED).
 */
class RingLog(private val file: File) {
    enum class StorageMode { FILE, PURGED }

    private val lock = Any()

    // Last line per snapshot kind and the append count it was seen at.
    private val lastSnapshot = HashMap<String, Pair<String, Long>>()
    /**
     * Counts only appends made through this instance, excluding skipped snapshot lines; the dedup
     * window is measured in it.
     */
    private var appends = 0L

    // In-memory fallback ring, used once no file is available.
    private var memoryNextSeq = 0L
    private var memoryDroppedTotal = 0L
    /**
     * Holds only records appended after the switch to PURGED; earlier file records are not copied
     * in.
     */
    private val memory = ArrayDeque<RingRecord>(SLOT_COUNT)

    @Volatile
    var storageMode: StorageMode = StorageMode.FILE
        private set

    /**
     * Opened during construction, so a failure here sets PURGED before the first append.
     */
    private var raf: RandomAccessFile? = openOrReset()

    /** Opens the ring file, resetting it when its size or magic is wrong; null on failure. */
    private fun openOrReset(): RandomAccessFile? = try {
        file.parentFile?.mkdirs()
        // A missing file or one of any other size is reset; an existing one keeps its nextSeq, so
        // numbering continues across restarts.
        val reset = !(file.exists() && file.length() == FILE_SIZE)
        val handle = RandomAccessFile(file, "rw")
        try {
            if (reset) {
                handle.setLength(FILE_SIZE)
                writeHeader(handle, 0L, 0L)
            } else if (!readHeader(handle).magicOk) {
                handle.setLength(FILE_SIZE)
                writeHeader(handle, 0L, 0L)
            }
        } catch (e: IOException) {
            runCatching { handle.close() }
            throw e
        }
        handle
    } catch (_: IOException) {
        storageMode = StorageMode.PURGED
        null
    }

    /**
     * Appends one record, skipping a snapshot line that repeats the last one
     * of its kind.
     */
    fun append(millis: Long, level: Int, line: String) {
        synchronized(lock) {
            val kind = snapshotKind(line)
            if (kind != null) {
                val last = lastSnapshot[kind]
                // Example: a line stored at appends = 5 is skipped up to appends = 1204; at 1205
                // the 1200-append window has passed and it is written again.
                if (last != null && last.first == line && appends - last.second < SLOT_COUNT) {
                    return // previous snapshot of same kind still alive in the ring
                }
                // Stored before the increment, so the count equals this line's own append index.
                lastSnapshot[kind] = line to appends
            }
            appends++
            val handle = raf
            if (handle == null) {
                appendToMemory(millis, level, line)
                return
            }
            try {
                appendToFile(handle, millis, level, line)
            } catch (_: IOException) {
                // Everything stays in the in-memory ring from now on.
                runCatching { handle.close() }
                raf = null
                storageMode = StorageMode.PURGED
                appendToMemory(millis, level, line)
            }
        }
    }

    private fun appendToFile(handle: RandomAccessFile, millis: Long, level: Int, line: String) {
        // Non-blocking: if the lock is not obtained, the record is still written.
        val lock = tryLockWhole(handle)
        try {
            val header = readHeader(handle)
            val seq = header.nextSeq
            // Once 1200 records exist, every write lands on an occupied slot: seq 1200 overwrites
            // slot 0 (seq 0) and counts one drop.
            val dropped = if (seq >= SLOT_COUNT) header.droppedTotal + 1 else header.droppedTotal
            val payload = truncateUtf8(line, PAYLOAD_CAP).toByteArray(Charsets.UTF_8)
            // Example: seq 1205 goes to slot 5, at 20 + 5·405 = 2045.
            val slotOffset = HEADER_SIZE + (seq % SLOT_COUNT) * SLOT_SIZE
            handle.apply {
                seek(slotOffset)
                writeInt(payload.size)
                writeLong(seq)
                writeLong(millis)
                writeByte(level)
                write(payload)
                // Padding keeps every slot exactly 405 bytes; bytes past len are never decoded.
                val padding = PAYLOAD_CAP - payload.size
                if (padding > 0) write(ByteArray(padding))
            }
            // The header is written after the slot, so if a slot write throws, nextSeq does not
            // advance over it.
            writeHeader(handle, seq + 1, dropped)
        } finally {
            lock?.release()
        }
    }

    private fun appendToMemory(millis: Long, level: Int, line: String) {
        val seq = memoryNextSeq
        // Same overflow rule as the file: the oldest record goes and counts as a drop.
        if (memory.size >= SLOT_COUNT) {
            memory.removeFirst()
            memoryDroppedTotal++
        }
        memory.addLast(RingRecord(seq, millis, level, truncateUtf8(line, PAYLOAD_CAP)))
        memoryNextSeq++
    }

    /**
     * Valid records, ordered ascending by seq; invalid slots are skipped.
     * At most the most recent 1200 are returned.
     */
    fun readAll(): List<RingRecord> {
        synchronized(lock) {
            val handle = raf ?: return memory.toList()
            return try {
                readAllFromFile(handle)
            } catch (_: IOException) {
                // A read failure returns the memory ring but keeps FILE mode; later appends still
                // try the file.
                memory.toList()
            }
        }
    }

    /** Overwrites counted in the ring header, or in the in-memory ring without a file. */
    val droppedTotal: Long
        get() = synchronized(lock) {
            val handle = raf
            // A failed header read falls back to the in-memory count.
            if (handle == null) memoryDroppedTotal else runCatching { readHeader(handle).droppedTotal }.getOrElse { memoryDroppedTotal }
        }

    private fun readAllFromFile(handle: RandomAccessFile): List<RingRecord> {
        val header = readHeader(handle)
        if (header.nextSeq == 0L) return emptyList()
        // Example: nextSeq 1500 reads seq 300..1499; older seqs have already been overwritten.
        val firstSeq = maxOf(0L, header.nextSeq - SLOT_COUNT)
        // The count is at most 1200, so toInt cannot overflow.
        val records = ArrayList<RingRecord>((header.nextSeq - firstSeq).toInt())
        for (seq in firstSeq until header.nextSeq) {
            val slotOffset = HEADER_SIZE + (seq % SLOT_COUNT) * SLOT_SIZE
            handle.seek(slotOffset)
            val len = handle.readInt()
            val slotSeq = handle.readLong()
            val millis = handle.readLong()
            val level = handle.readByte().toInt()
            // Stale or torn slot: slot.seq ≠ expected serial number or bad length → skip.
            if (slotSeq != seq || len !in 0..PAYLOAD_CAP) continue
            val payload = ByteArray(len)
            handle.readFully(payload)
            records += RingRecord(seq, millis, level, payload.toString(Charsets.UTF_8))
        }
        return records
    }

    // -- file layout -----------------------------------------------------

    private fun writeHeader(handle: RandomAccessFile, nextSeq: Long, droppedTotal: Long) {
        handle.apply {
            seek(0)
            write(MAGIC)
            writeLong(nextSeq)
            writeLong(droppedTotal)
        }
    }

    private fun readHeader(handle: RandomAccessFile): Header {
        handle.seek(0)
        val magic = ByteArray(MAGIC.size)
        handle.readFully(magic)
        return Header(
            magicOk = magic.contentEquals(MAGIC),
            nextSeq = handle.readLong(),
            droppedTotal = handle.readLong(),
        )
    }

    private fun tryLockWhole(handle: RandomAccessFile): FileLock? = try {
        handle.channel.tryLock()
    } catch (_: IOException) {
        null // lock unavailable — still appending is better than losing the event
    } catch (_: OverlappingFileLockException) {
        null // already held within this JVM: append without the lock
    }

    private data class Header(val magicOk: Boolean, val nextSeq: Long, val droppedTotal: Long)

    companion object {
        const val SLOT_COUNT = 1200
        const val PAYLOAD_CAP = 384

        /** Slot header plus payload. */
        const val SLOT_SIZE = 405L

        /** Total file size: header plus all slots. */
        const val FILE_SIZE = 20L + SLOT_COUNT * SLOT_SIZE // 486020 bytes
        private const val HEADER_SIZE = 20L
        private const val SLOT_HEADER = 21L
        private val MAGIC = byteArrayOf('F'.code.toByte(), 'V'.code.toByte(), 'R'.code.toByte(), '1'.code.toByte())

        // Lines of these kinds are deduplicated in append.
        private val SNAPSHOT_KIND = Regex("""^(?:\w+: )?(path\.facts|route\.road|net\.kind)(?: |$)""")

        /**
         * Returns the kind name, e.g. "net.kind" for "tun: net.kind wifi"; the kind must be
         * followed by a space or the end of the line.
         */
        internal fun snapshotKind(line: String): String? = SNAPSHOT_KIND.find(line)?.groupValues?.get(1)

        /** Ring path in the app's no-backup files dir. */
        fun defaultFile(context: Context): File = File(context.noBackupFilesDir, "ring.fvrl")

        /** Cuts [s] to at most [maxBytes] UTF-8 bytes at a CHAR BOUNDARY —
         *  a mid-character cut would corrupt the decode in [readAll]. */
        internal fun truncateUtf8(s: String, maxBytes: Int): String {
            val bytes = s.toByteArray(Charsets.UTF_8)
            // A string that already fits is returned unchanged.
            if (bytes.size <= maxBytes) return s
            var end = maxBytes
            // Back up past continuation bytes (10xxxxxx) so the partial character is dropped.
            // Example: cap 384 with a 2-byte character at bytes 383..384: bytes[384] is a
            // continuation byte, end becomes 383, and 383 bytes are kept.
            while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end-- // continuation byte at the cut
            return String(bytes, 0, end, Charsets.UTF_8)
        }
    }
}
