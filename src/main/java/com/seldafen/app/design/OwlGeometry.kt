package com.seldafen.app.design

import com.seldafen.app.R

/**
 * Drawable sources for the rasterized owl. The pipeline is two assets:
 * - silhouette: the owl's full shape; Sad has a silhouette of its own.
 * - overlay: one per expression, drawn on top of the silhouette.
 */
object OwlGeometry {

    /**
     * Returns a drawable resource id. The else branch means a new expression silently gets the
     * shared silhouette.
     */
    fun silhouette(expression: OwlExpression): Int = when (expression) {
        OwlExpression.Sad -> R.drawable.owl_silhouette_sad
        else -> R.drawable.owl_silhouette
    }

    /**
     * No else branch: a new expression will not compile until it has an overlay drawable. Every
     * entry needs one, since the overlay is always drawn.
     */
    fun overlay(expression: OwlExpression): Int = when (expression) {
        OwlExpression.ClosedEyes   -> R.drawable.owl_overlay_closed_eyes
        OwlExpression.Normal       -> R.drawable.owl_overlay_normal
        OwlExpression.LookingDown  -> R.drawable.owl_overlay_looking_down
        OwlExpression.Love         -> R.drawable.owl_overlay_love
        OwlExpression.Starry       -> R.drawable.owl_overlay_starry
        OwlExpression.LookingUp    -> R.drawable.owl_overlay_looking_up
        OwlExpression.Happy        -> R.drawable.owl_overlay_happy
        OwlExpression.Wink         -> R.drawable.owl_overlay_wink
        OwlExpression.Sparkle      -> R.drawable.owl_overlay_sparkle
        OwlExpression.Value        -> R.drawable.owl_overlay_value
        OwlExpression.Sad          -> R.drawable.owl_overlay_sad
        OwlExpression.Dizzy        -> R.drawable.owl_overlay_dizzy
    }
}
