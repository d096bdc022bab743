/*
 * Draws the mascot for one OwlExpression by stacking two drawables inside a circular disc.
 * OwlGeometry turns the expression into resource ids, and the silhouette is drawn first so the
 * overlay lands on top.
 */
package com.seldafen.app.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource

/**
 * Fraction of the disc the owl fills.
 */
private const val OwlDiscInsetFraction = 0.72f

/**
 * The mascot owl: a silhouette with an expression overlay on top, both tinted with
 * onSurface, centred inside a circular surfaceVariant disc.
 */
@Composable
fun Owl(expression: OwlExpression, modifier: Modifier = Modifier) {
    // Read once so both layers share one tint.
    val inkColor = MaterialTheme.colorScheme.onSurface
    // aspectRatio(1f) comes before clip, so CircleShape gives a circle, not an oval, and the
    // background fills only that circle.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
                // Each layer fills 72% of the disc, so a 100dp disc holds a 72dp owl.
                Icon(
                    painter = painterResource(OwlGeometry.silhouette(expression)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(OwlDiscInsetFraction),
                    tint = inkColor,
                )
                // The same fraction and centring keep the overlay aligned with the silhouette. A
                // null description makes screen readers skip both layers.
                Icon(
                    painter = painterResource(OwlGeometry.overlay(expression)),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(OwlDiscInsetFraction),
                    tint = inkColor,
                )
    }
}
