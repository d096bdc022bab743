package com.seldafen.app.settings

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.seldafen.app.tv.isTv

/**
 * Pure consent logic, held apart from the Android reads so it can be answered
 * by plain JVM tests. The inputs are **facts**, re-read by [read] rather than
 * cached as a boolean.
 *
 * Truth table:
 *  - TV, anything                               -> ON
 *  - sdk >= 33, not granted, requested and no
 *    rationale now (denied for good)            -> BLOCKED_APP
 *  - sdk >= 33, not granted, otherwise          -> ASKABLE
 *  - app disabled in settings                   -> BLOCKED_APP
 *  - account channel off                        -> BLOCKED_CHANNEL
 *  - otherwise                                  -> ON
 */
object NoticeConsent {

    /** Everything [state] decides on. */
    data class Facts(
        val sdk: Int,
        val isTv: Boolean,
        val granted: Boolean,
        val appEnabled: Boolean,
        val accountChannelOff: Boolean,
    )

    /**
     * @param requested whether the runtime prompt has been shown before.
     */
    fun state(
        sdk: Int,
        isTv: Boolean,
        granted: Boolean,
        appEnabled: Boolean,
        accountChannelOff: Boolean,
        requested: Boolean,
        shouldShowRationale: Boolean,
    ): NoticeConsentState = when {
        /**
         * TV is tested first, so a TV always reads ON even with the permission missing, the app
         * switch off or the channel off.
         */
        isTv -> NoticeConsentState.ON
        /**
         * Tested before the app switch so that an ungranted permission reads ASKABLE rather than
         * BLOCKED_APP when the app switch also reads off. The rationale is false both before the
         * first prompt and after a lasting denial, so only requested tells the two apart.
         */
        sdk >= 33 && !granted ->
            if (requested && !shouldShowRationale) NoticeConsentState.BLOCKED_APP
            else NoticeConsentState.ASKABLE
        !appEnabled -> NoticeConsentState.BLOCKED_APP
        accountChannelOff -> NoticeConsentState.BLOCKED_CHANNEL
        else -> NoticeConsentState.ON
    }

    /** Read every fact fresh. A failing read of the app switch counts as
     * enabled; a failing channel read counts as the channel being on. */
    fun read(context: Context): Facts {
        val sdk = Build.VERSION.SDK_INT
        // Below 33 there is no runtime notification permission, so it always counts as granted.
        val granted = sdk < 33 ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        val appEnabled = runCatching {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }.getOrDefault(true)
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        val channel = runCatching {
            notificationManager?.getNotificationChannel("AccountUpdates")
        }.getOrNull()
        // A missing channel, a missing manager or a failed read all leave importance null, which
        // never equals IMPORTANCE_NONE, so the channel counts as on.
        val accountChannelOff = channel?.importance == NotificationManager.IMPORTANCE_NONE
        return Facts(sdk, isTv(context), granted, appEnabled, accountChannelOff)
    }

    /** The rationale question needs an Activity; any other context answers
     * false. */
    fun shouldShowRationale(context: Context): Boolean {
        // With a non-Activity context and requested true, state() maps an ungranted permission to
        // BLOCKED_APP instead of ASKABLE.
        val activity = context as? Activity ?: return false
        return ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /**
     * Whether the consent offer should be shown. Granted, already requested,
     * dismissed, not connected, TV, below Android 13 and an offer already
     * shown in this process all suppress it.
     */
    fun showOffer(
        sdk: Int,
        isTv: Boolean,
        granted: Boolean,
        requested: Boolean,
        dismissed: Boolean,
        connected: Boolean,
        consentShownThisProcess: Boolean,
    ): Boolean =
        !isTv && sdk >= 33 && !granted && !requested && !dismissed &&
            connected && !consentShownThisProcess

}
