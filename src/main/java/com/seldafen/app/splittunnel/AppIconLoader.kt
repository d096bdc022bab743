package com.seldafen.app.splittunnel

import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import com.seldafen.app.demo.demoAppIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads app icons for the split-tunnel list off the main thread and caches them in an LRU bounded
 * by total bitmap byte size. Demo-mode packages get their icon from [demoAppIcon] instead.
 */
object AppIconLoader {
    /**
     * Budget is compared against Bitmap.byteCount; a 96x96 ARGB_8888 icon is 36,864 bytes, so
     * about 113 icons fit.
     */
    private const val CACHE_BUDGET_BYTES = 4 * 1024 * 1024 // 4 MB of bitmaps
    private const val ICON_PX = 96

    // LRU map (access order) bounded by total bitmap byte size. All access is guarded by
    // `synchronized(cache)`.
    private val cache = LinkedHashMap<String, Bitmap>(0, 0.75f, true)
    private var cacheBytes = 0

    private fun cacheGet(key: String): Bitmap? = synchronized(cache) { cache[key] }

    private fun cachePut(key: String, value: Bitmap) =
        synchronized(cache) {
            // Subtract the replaced bitmap's bytes first, so re-putting a key doesn't count it
            // twice.
            cache.remove(key)?.let { cacheBytes -= it.byteCount }
            cache[key] = value
            cacheBytes += value.byteCount
            // Access order puts the least recently used entry first. If a single bitmap exceeds
            // the budget, it is evicted too.
            val it = cache.entries.iterator()
            while (cacheBytes > CACHE_BUDGET_BYTES && it.hasNext()) {
                cacheBytes -= it.next().value.byteCount
                it.remove()
            }
        }

    /**
     * Returns an icon bitmap for [packageName]: from the cache if present, otherwise the demo icon
     * (not cached), otherwise the PackageManager icon loaded on Dispatchers.IO and cached on
     * success. Returns null if the icon can't be resolved or converted.
     */
    suspend fun load(context: Context, packageName: String): Bitmap? {
        cacheGet(packageName)?.let { return it }
        // Demo icons bypass the cache and are checked only after a cache miss.
        demoAppIcon(packageName)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Unknown packages throw here. A null result is not cached, so a later call tries
            // again.
            val drawable = runCatching {
                context.packageManager.getApplicationIcon(packageName)
            }.getOrNull() ?: return@withContext null
            val bitmap = runCatching { drawable.toBitmap(ICON_PX, ICON_PX) }.getOrNull()
                ?: return@withContext null
            cachePut(packageName, bitmap)
            bitmap
        }
    }

    // Internal test hooks — exercise the LRU byte-budget eviction without decoding real icons.
    internal fun testPut(packageName: String, bitmap: Bitmap) = cachePut(packageName, bitmap)
    internal fun testGet(packageName: String): Bitmap? = cacheGet(packageName)
    /**
     * Reset the byte total together with the map so the budget stays consistent.
     */
    internal fun testEvictAll() = synchronized(cache) { cache.clear(); cacheBytes = 0 }
    internal fun getTestCacheBudgetBytes(): Int = CACHE_BUDGET_BYTES
}
