package com.seldafen.app.assistant

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.FragmentActivity
import com.seldafen.app.R
import com.seldafen.app.account.PromptOutcome
import com.seldafen.app.billing.web.EXTRA_CUSTOM_TAB_SESSION
import com.seldafen.app.l10n.L10n
import com.seldafen.tunnel.net.BatteryExemption

/**
 * Open [url] with an external viewer in a new task; failures are ignored.
 */
fun openUrl(context: Context, url: String) {
    // NEW_TASK lets a non-Activity context start this. A missing viewer's exception is swallowed
    // here.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Open [url] as a Custom Tab — only when it is https; anything else is
 * ignored.
 */
fun openCustomTab(context: Context, url: String) {
    // Non-https URLs return before any intent is built.
    if (!url.startsWith("https://")) return
    val extras = Bundle().apply {
        // The session extra with a null binder asks for a Custom Tab without binding a session.
        putBinder(EXTRA_CUSTOM_TAB_SESSION, null)
    }
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, url.toUri())
                .putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * Open the OS settings screen named by [screen]. Unknown names do nothing.
 */
fun openOsScreen(context: Context, screen: String) {
    // Any unknown name returns here, so nothing is started.
    val intent = when (screen) {
        "os_battery" -> BatteryExemption.intent(context)
        "os_vpn" -> Intent(Settings.ACTION_VPN_SETTINGS)
        "os_network" -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
        "os_notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        else -> return
    }
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/**
 * Contact support by email: opens a pre-filled `mailto:` draft. The subject
 * carries [handoffCode] when there is one; [body] is appended when given.
 * If the first attempt fails, it is retried in a new task.
 */
fun openMailto(context: Context, handoffCode: String?, body: String? = null) {
    val to = "support@helpdesk.example"
    val subject = handoffCode
        ?.let { L10n.str(R.string.ask_mailto_subject_with_code, it) }
        ?: L10n.str(R.string.ask_mailto_subject)
    val bodyPart = body
        ?.let { "&body=${AskEmailSummary.encodeComponent(it)}" } ?: ""
    val uri = "mailto:$to?subject=${Uri.encode(subject)}$bodyPart".toUri()
    // The first attempt has no NEW_TASK, which works from an Activity. From another context it
    // throws, so the retry adds the flag.
    val sent = runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, uri)) }
    if (sent.isFailure)
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_SENDTO, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
}

/**
 * Walks the baseContext chain through wrappers. It returns null when no Activity is reached, as
 * with an application context.
 */
fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Same walk, but it stops only at a FragmentActivity, which BiometricPrompt requires.
 */
fun Context.findFragmentActivity(): FragmentActivity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is FragmentActivity) return context
        context = context.baseContext
    }
    return null
}

/**
 * Biometric step-up ahead of a sensitive reveal, with device-credential
 * fallback allowed so it can be completed on any device.
 */
internal fun promptAskReveal(
    activity: FragmentActivity,
    onResult: (PromptOutcome) -> Unit,
) {
    // The callbacks run on the main thread.
    val executor = ContextCompat.getMainExecutor(activity)
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
            onResult(PromptOutcome.SUCCEEDED)

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
            onResult(PromptOutcome.FAILED_OR_CANCELLED)

        // This fires for each rejected biometric while the prompt stays open, so it reports
        // nothing; the final outcome comes from the callbacks above.
        override fun onAuthenticationFailed() {}
    }
    val prompt = BiometricPrompt(activity, executor, callback)
    // No negative button is set. With DEVICE_CREDENTIAL allowed, build() throws if one is.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(activity.getString(R.string.ask_account_number_title))
        .setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
                or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
        .build()
    prompt.authenticate(info)
}
