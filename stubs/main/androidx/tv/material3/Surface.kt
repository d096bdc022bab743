// A small stand-in for androidx.tv:tv-material, which the package registry doesn't serve: the clickable Surface and
// its per-state shape, colours, scale and border, built on Compose foundation and material3.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/** A border drawn with [border] along [shape]. */
@Immutable
class Border(
    val border: BorderStroke,
    val shape: Shape = RoundedCornerShape(0.dp),
) {
    companion object {
        /** No border. */
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

/** The surface's shape at rest, focused and pressed. */
@Immutable
class ClickableSurfaceShape(val shape: Shape, val focusedShape: Shape, val pressedShape: Shape)

/** The surface's container and content colours at rest, focused and pressed. */
@Immutable
class ClickableSurfaceColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
)

/** The surface's scale at rest, focused and pressed. */
@Immutable
class ClickableSurfaceScale(val scale: Float, val focusedScale: Float, val pressedScale: Float)

/** The surface's border at rest, focused and pressed. */
@Immutable
class ClickableSurfaceBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border)

object ClickableSurfaceDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape(8.dp),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
    ) = ClickableSurfaceShape(shape, focusedShape, pressedShape)

    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surface,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.inverseOnSurface,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
    ) = ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
    ) = ClickableSurfaceBorder(border, focusedBorder, pressedBorder)
}

/**
 * A focusable, clickable surface: [onClick] on a tap or the D-pad centre / Enter key; its shape, colours, scale and
 * border follow the rest, focused and pressed states; the content colour is provided to [content].
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val stateShape = when { pressed -> shape.pressedShape; focused -> shape.focusedShape; else -> shape.shape }
    val container = when { pressed -> colors.pressedContainerColor; focused -> colors.focusedContainerColor; else -> colors.containerColor }
    val contentColor = when { pressed -> colors.pressedContentColor; focused -> colors.focusedContentColor; else -> colors.contentColor }
    val stateScale = when { pressed -> scale.pressedScale; focused -> scale.focusedScale; else -> scale.scale }
    val stateBorder = when { pressed -> border.pressedBorder; focused -> border.focusedBorder; else -> border.border }
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = stateScale; scaleY = stateScale }
            .clip(stateShape)
            .background(container, stateShape)
            .border(stateBorder.border, stateBorder.shape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}
