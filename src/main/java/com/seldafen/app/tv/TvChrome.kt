package com.seldafen.app.tv

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ColorScheme
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import com.seldafen.app.R
import com.seldafen.app.design.FvpnShapes
import com.seldafen.app.design.FvpnTypography
import com.seldafen.app.design.rememberFvpnColorScheme
import com.seldafen.app.l10n.L10n

// Focus feedback: a slight scale-up of the focused card and an onSurface border that follows the card's shape.
private val FOCUS_SCALE = 1.04f
private val FOCUS_BORDER_WIDTH = 3.dp


/** True when the app runs in the Android TV 10-foot UI — on the TV branch, or a leanback device. */
fun isTv(context: Context): Boolean =
    context.resources.getBoolean(R.bool.isTv) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

/**
 * Maps the phone Material 3 colour scheme [phone] onto tv-material3's [ColorScheme], role by role.
 */
fun fvpnTvColorScheme(phone: androidx.compose.material3.ColorScheme): ColorScheme {
    return ColorScheme(
        primary = phone.primary,
        onPrimary = phone.onPrimary,
        primaryContainer = phone.primaryContainer,
        onPrimaryContainer = phone.onPrimaryContainer,
        inversePrimary = phone.inversePrimary,
        secondary = phone.secondary,
        onSecondary = phone.onSecondary,
        secondaryContainer = phone.secondaryContainer,
        onSecondaryContainer = phone.onSecondaryContainer,
        tertiary = phone.tertiary,
        onTertiary = phone.onTertiary,
        tertiaryContainer = phone.tertiaryContainer,
        onTertiaryContainer = phone.onTertiaryContainer,
        background = phone.background,
        onBackground = phone.onBackground,
        surface = phone.surface,
        onSurface = phone.onSurface,
        surfaceVariant = phone.surfaceVariant,
        onSurfaceVariant = phone.onSurfaceVariant,
        surfaceTint = phone.surfaceTint,
        inverseSurface = phone.inverseSurface,
        inverseOnSurface = phone.inverseOnSurface,
        error = phone.error,
        onError = phone.onError,
        errorContainer = phone.errorContainer,
        onErrorContainer = phone.onErrorContainer,
        // Both border roles carry outlineVariant.
        border = phone.outlineVariant,
        borderVariant = phone.outlineVariant,
        scrim = phone.scrim,
    )
}

/**
 * The phone colour scheme resolved with dark forced on, shared by the Material 3 and the tv-material3 themes.
 */
@Composable
private fun tvForcedDarkPhoneColorScheme(): androidx.compose.material3.ColorScheme =
    rememberFvpnColorScheme(true)

/**
 * Theme for the TV UI: the forced-dark phone scheme with [FvpnShapes] and [FvpnTypography] for Material 3
 * components, its [fvpnTvColorScheme] mapping for tv-material3 components, and onSurface as the content colour.
 */
@Composable
fun TvTheme(content: @Composable () -> Unit) {
    // One scheme instance feeds both themes, so Material 3 and tv-material3 components resolve the
    // same forced-dark colours.
    val scheme = tvForcedDarkPhoneColorScheme()
    // The outer Material 3 theme supplies colours, shapes and typography to the Material 3 Text
    // and Icon used inside TV screens. The nested tv-material3 theme below only carries the mapped
    // colours.
    androidx.compose.material3.MaterialTheme(
        colorScheme = scheme,
        shapes = FvpnShapes,
        typography = FvpnTypography,
    ) {
        // The content colour is provided innermost, inside both themes, so Material 3 Text and
        // Icon default to onSurface.
        MaterialTheme(
            colorScheme = fvpnTvColorScheme(scheme),
            content = {
                CompositionLocalProvider(LocalContentColor provides scheme.onSurface, content = content)
            },
        )
    }
}

/**
 * The shared focusable card: a tv-material3 [Surface] that takes D-pad focus, scales up by [FOCUS_SCALE] on focus
 * and draws an onSurface border of [FOCUS_BORDER_WIDTH] around the whole [shape]. The caller owns the corner radius
 * via [shape]; the same shape clips the surface and frames the focus border.
 */
@Composable
fun TvFocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(12.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // Rest, focused and pressed states share the surface container and onSurface content; focus only adds the
    // scale and the border. No pulse, no inner highlight.
    MaterialTheme.colorScheme.run {
        // Passing the caller's shape to ClickableSurfaceDefaults.shape applies it in every state.
        // The focused Border reuses the same shape, so the frame follows the clipped corners and
        // never draws a square outline around a rounded card.
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = ClickableSurfaceDefaults.shape(shape),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = surface,
                contentColor = onSurface,
                focusedContainerColor = surface,
                focusedContentColor = onSurface,
                pressedContainerColor = surface,
                pressedContentColor = onSurface,
            ),
            scale = ClickableSurfaceDefaults.scale(focusedScale = FOCUS_SCALE),
            border = ClickableSurfaceDefaults.border(
                focusedBorder = Border(
                    BorderStroke(FOCUS_BORDER_WIDTH, MaterialTheme.colorScheme.onSurface),
                    shape = shape,
                ),
            ),
            content = content,
        )
    }
}

/**
 * The shared Back row: a [TvFocusCard] tagged "tv.nav.back" that calls [onBack].
 */
@Composable
fun TvBackRow(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tag is chained after the caller's modifier, so tests find the row by "tv.nav.back"
    // whatever modifier is passed in.
    TvFocusCard(onClick = onBack, modifier = modifier.testTag("tv.nav.back")) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon carries no description because the Back text beside it already labels the
            // card. The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            Text(L10n.str(R.string.action_back))
        }
    }
}

/**
 * Open a link. On TV the full URL is shown in a dialog with selectable text, to be followed from another device;
 * elsewhere the link is opened with an ACTION_VIEW intent.
 */
fun openUrl(context: android.content.Context, url: String) {
    // On TV no intent is fired. The user reads or copies the URL from the dialog and opens it on
    // another device.
    if (isTv(context)) {
        val view = android.widget.TextView(context).apply {
            text = url
            setTextIsSelectable(true)
            // 16dp is converted to pixels for the View padding, e.g. density 2.0 gives 32 px on
            // every side.
            val pad = (16 * context.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        // With a null listener, OK only dismisses the dialog.
        android.app.AlertDialog.Builder(context)
            .setTitle(L10n.str(R.string.tv_link_open_elsewhere_title))
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    } else {
        // If no installed app handles the URI, startActivity throws ActivityNotFoundException, and
        // it reaches the caller.
        context.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)),
        )
    }
}
