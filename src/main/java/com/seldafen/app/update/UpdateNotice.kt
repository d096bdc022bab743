package com.seldafen.app.update

import android.content.Context
import com.seldafen.app.billing.policyOrNull
import com.seldafen.app.edition.Edition
import com.seldafen.app.registry.AppRegistry
import com.seldafen.tunnel.door.AppCall
import com.seldafen.tunnel.door.ClientPolicy
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * In-app new-version discovery, Direct-only. Asks the door
 * (`app.update_notice`) whether the build should carry a dismissible
 * "Update available" badge; the call site sits behind `Edition.isDirect`.
 */
object UpdateNotice {

    /** Pure decision. Returns the advertised version iff the single
     *  `app.update_notice` door call shows a badge; null on every other
     *  answer, or when the door call fails (logged and swallowed). */
    internal fun decide(
        direct: Boolean,
        latest: String?,
        dismissed: String?,
        current: String,
        door: (String) -> String?,
    ): String? {
        // Non-Direct builds never reach the door, so no parameters are built.
        if (!direct) return null
        val params = buildJsonObject {
            put("current", current)
            put("latest", latest)
            // A null dismissed or latest is written as JSON null, so the key is still present.
            put("dismissed", dismissed)
        }
        val answer = try {
            door(params.toString())?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.update_notice", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.update_notice", e.javaClass.simpleName)
            null
        } ?: return null
        // A missing, false or non-boolean `show` means no badge.
        if ((answer["show"] as? JsonPrimitive)?.booleanOrNull != true) return null
        // Only a JSON string is accepted, so a numeric or null `version` gives no badge.
        return (answer["version"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }

    /**
     * The version to show a badge for, or null when this is not a Direct
     * build or no cached policy advertises a latest build.
     */
    suspend fun pending(
        context: Context,
        door: (String) -> String? = { AppCall.call("app.update_notice", it) },
    ): String? {
        if (!Edition.isDirect) return null
        // Without a cached policy the door is never called.
        val cached = policyOrNull { ClientPolicy.read(context) } ?: return null
        val latest = cached.apkLatest ?: return null
        val dismissed = dismissed(context)
        val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: return null
        return decide(true, latest, dismissed, current, door)
    }

    /** Remember the dismissed version so it is sent to the door next time. */
    fun dismiss(context: Context, version: String) {
        // Only one dismissed version is kept, and each call replaces the last.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, version).apply()
    }

    private fun dismissed(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    /**
     * Renaming either constant loses the stored dismissal, so an already dismissed badge
     * reappears.
     */
    private const val PREFS = "update_notice"
    private const val KEY = "update_notice_dismissed"
}
