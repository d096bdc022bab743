package com.seldafen.app.design

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.seldafen.app.R
import kotlin.math.PI
import kotlin.math.cos
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The connect ring drawn from a [StateSignal.Value]: a track orbit (optionally with a nick), a
 * foreground arc or broken dashes rotated by the value's motion, an optional dimmed seek head and
 * the power glyph at the center.
 *
 * Motion time comes from a frame loop ([ringElapsedNanos]); tests drive [ringProgressAt] and
 * [ringAlphaAt] directly. With [reduceMotion] the rotation stops and the arc breathes instead.
 */
@Suppress("ParameterName", "LongParameterList", "CyclomaticComplexMethod", "LongMethod")
@Composable
fun ConnectRing(
    value: StateSignal.Value,
    stateWord: String,
    willDisconnectOnTap: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    diameter: Dp = PhoneRingSpec.diameter,
    strokeWidth: Dp = PhoneRingSpec.lineWidth,
    trackStrokeWidth: Dp = PhoneRingSpec.trackLineWidth,
    /** Broken-dash scale applied to the dash on/off lengths. */
    dashScale: Float = 1f,
    reduceMotion: Boolean = false,
) {
    val trackColor = StateSignal.Role.Off.toColor()
    val arcColor = value.role.toColor()
    val restColor = StateSignal.Role.Dim.toColor()
    val glyphColor = value.glyphRole.toColor()
    // Progress and alpha both read this one elapsed value, so rotation and breath stay in step
    // within a frame.
    val elapsedNanos = ringElapsedNanos(value.motion)
    val progress = ringProgressAt(value.motion, elapsedNanos, reduceMotion)
    val alpha = ringAlphaAt(value.motion, elapsedNanos, reduceMotion)

    // Press response: a slight scale-down while pressed.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) PRESS_SCALE else 1f,
        animationSpec = tween(durationMillis = PRESS_DURATION_MS, easing = LinearOutSlowInEasing),
        label = "connectRingPress",
    )

    // The completion pulse: a brief swell on the not-protected → protected transition,
    // never on steady-state repaints.
    val wasProtected = remember { mutableStateOf(value.role == StateSignal.Role.Protected) }
    val pulsing = remember { mutableStateOf(false) }
    val pulseScale by animateFloatAsState(
        targetValue = if (pulsing.value) PULSE_SCALE else 1f,
        animationSpec = spring(
            dampingRatio = PULSE_DAMPING_RATIO,
            stiffness = PULSE_STIFFNESS,
        ),
        label = "connectRingPulse",
    )
    LaunchedEffect(value.role, reduceMotion) {
        val isProtected = value.role == StateSignal.Role.Protected
        // The pulse fires only on a false-to-true change of Protected. It is skipped under
        // reduce-motion, and repaints that keep the same role never reach it.
        if (!reduceMotion && isProtected && !wasProtected.value) {
            try {
                pulsing.value = true
                delay(PULSE_HOLD_MS)
            } finally {
                pulsing.value = false
            }
        }
        // This is updated even when no pulse ran, so a state that was already Protected does not
        // pulse later when reduce-motion is switched off.
        wasProtected.value = isProtected
    }

    // Tap debounce — a connect beat must not double-fire.
    val scope = rememberCoroutineScope()
    var debouncing by remember { mutableStateOf(false) }

    val a11yLabel = stringResource(
        if (willDisconnectOnTap) R.string.shell_ring_disconnect_label else R.string.shell_ring_connect_label,
    )
    val ringModifier = modifier
        .testTag(CONNECT_RING_TEST_TAG)
        .size(diameter)
        .scale(pressScale * pulseScale)
        .clip(CircleShape)
        .clickable(
            interactionSource = interactionSource,
            indication = null, // the vortex isn't a button shape; press feedback is the scale + the swell
            role = Role.Button,
            onClickLabel = a11yLabel,
        ) {
            // A tap accepted here blocks further taps for 350 ms. Taps during that window are
            // dropped, not queued.
            if (!debouncing) {
                debouncing = true
                onClick()
                scope.launch {
                    delay(TAP_DEBOUNCE_MS)
                    debouncing = false
                }
            }
        }
        .semantics { contentDescription = stateWord }

    Canvas(ringModifier) {
        val stroke = strokeWidth.toPx()
        val trackStroke = trackStrokeWidth.toPx()
        // The inset uses the wider of the two strokes so that neither stroke is cut off by the
        // circular clip. For example, 200 px with an 8 px stroke gives a radius of 96.
        val arcRadius = size.minDimension / 2f - maxOf(stroke, trackStroke) / 2f
        val arcOffset = Offset(center.x - arcRadius, center.y - arcRadius)
        val arcSize = Size(arcRadius * 2f, arcRadius * 2f)

        // Track: the full orbit at the track weight, or the orbit minus the nick span when the
        // value carries one.
        val nick = value.nickDegrees
        if (nick != null) {
            drawArc(
                color = trackColor,
                startAngle = nick / 2f - 90f,
                sweepAngle = 360f - nick,
                useCenter = false,
                topLeft = arcOffset,
                size = arcSize,
                style = Stroke(width = trackStroke, cap = StrokeCap.Round), // nick ends match the arc's round terminal
            )
        } else {
            drawCircle(
                color = trackColor,
                radius = arcRadius,
                style = Stroke(width = trackStroke), // hairline orbit
            )
        }

        // Foreground arc / broken dashes, rotated by the motion's progress.
        if (value.arcDegrees > 0f) {
            // OrbitGap moves the arc's start by the rotation plus half the gap. The other motions
            // keep the arc anchored at the top.
            val gapAdjust = when (val motion = value.motion) {
                is StateSignal.Motion.OrbitGap -> progress + motion.gapDegrees / 2f
                is StateSignal.Motion.None -> 0f
                is StateSignal.Motion.Seek -> 0f
                is StateSignal.Motion.ReverseSeek -> 0f
            }
            val dashStyle = value.dash
            val solidColor = when (value.motion) {
                is StateSignal.Motion.OrbitGap -> arcColor.copy(alpha = alpha) // the breath
                is StateSignal.Motion.None -> arcColor
                is StateSignal.Motion.Seek -> arcColor
                is StateSignal.Motion.ReverseSeek -> arcColor
            }
            // Dashes use butt caps, because round caps would lengthen every dash past its on
            // length. Without a dash, the arc is solid with round ends.
            val gapPathEffect = if (dashStyle != null) {
                PathEffect.dashPathEffect(
                    floatArrayOf(dashStyle.on * dashScale, dashStyle.off * dashScale),
                    0f, // fixed dash phase
                )
            } else {
                null
            }
            drawArc(
                color = solidColor,
                startAngle = gapAdjust - 90f,
                sweepAngle = value.arcDegrees,
                useCenter = false,
                topLeft = arcOffset,
                size = arcSize,
                style = Stroke(
                    width = stroke,
                    cap = if (dashStyle != null) StrokeCap.Butt else StrokeCap.Round,
                    pathEffect = gapPathEffect,
                ),
            )
        }

        // The seek head: a short dimmed segment at the leading edge.
        val leadDegrees: Float? = when (val motion = value.motion) {
            is StateSignal.Motion.Seek -> motion.headDegrees + progress
            is StateSignal.Motion.ReverseSeek -> progress + 360f
            else -> null // none, OrbitGap — no head segment
        }
        if (leadDegrees != null) {
            drawArc(
                color = restColor.copy(alpha = 0.55f * alpha),
                startAngle = leadDegrees - 90f,
                sweepAngle = 40f,
                useCenter = false,
                topLeft = arcOffset,
                size = arcSize,
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }

        // The power glyph at the center.
        drawPowerGlyph(center, arcRadius, stroke, glyphColor)
    }
}

/** Draws the power symbol; the glyph stroke is floored at 12 % of the ring radius. */
private fun DrawScope.drawPowerGlyph(center: Offset, arcRadius: Float, stroke: Float, color: Color) {
    val glyphRadius = arcRadius * 0.34f
    // The glyph stroke never drops below 12 % of the ring radius, so a thin ring stroke still
    // produces a legible glyph.
    val glyphStroke = stroke.coerceAtLeast(arcRadius * 0.12f)
    val arcOffset = Offset(center.x - glyphRadius, center.y - glyphRadius)
    // Starting at -65° and sweeping 310° leaves a 50° gap centred at the top, which is where the
    // bar passes through.
    drawArc(
        color = color,
        startAngle = -65f,
        sweepAngle = 310f,
        useCenter = false,
        topLeft = arcOffset,
        size = Size(glyphRadius * 2f, glyphRadius * 2f),
        style = Stroke(width = glyphStroke, cap = StrokeCap.Round),
    )
    // The power symbol's vertical bar: from above the arc-top break down to just above center.
    drawLine(
        color = color,
        start = Offset(center.x, center.y - glyphRadius * 1.25f),
        end = Offset(center.x, center.y - glyphRadius * 0.20f),
        strokeWidth = glyphStroke,
        cap = StrokeCap.Round,
    )
}

// region frame loop

/**
 * Elapsed nanoseconds of the ring's motion, advanced by a frame loop started once in an effect.
 * Returns 0 for the static [StateSignal.Motion.None].
 */
@Composable
private fun ringElapsedNanos(motion: StateSignal.Motion): Long {
    // Returning before the key means a static ring starts no frame loop and does not recompose
    // every frame.
    if (motion is StateSignal.Motion.None) {
        return 0L
    }
    // Keyed by motion, so a mode change restarts the loop from zero.
    return key(motion) {
        val elapsed = remember { mutableLongStateOf(0L) }
        LaunchedEffect(Unit) {
            // The first frame's timestamp is the origin, so elapsed time starts at 0 on the first
            // frame after the loop (re)starts.
            val start = withFrameNanos { it }
            while (true) {
                withFrameNanos { now -> elapsed.longValue = now - start }
            }
        }
        elapsed.longValue
    }
}

/**
 * The arc's rotation progress in degrees for [motion] at [elapsedNanos]. Returns 0 for the static
 * case or under reduce-motion; otherwise advances linearly and wraps at the period.
 */
internal fun ringProgressAt(motion: StateSignal.Motion, elapsedNanos: Long, reduceMotion: Boolean = false): Float {
    // Under reduce-motion the rotation is pinned at 0, and ringAlphaAt supplies the motion
    // instead.
    if (motion is StateSignal.Motion.None || reduceMotion) return 0f
    val (target, periodMs) = motionTarget(motion)
    // Long arithmetic is needed here: a 3000 ms period is 3,000,000,000 ns, which is more than Int
    // can hold.
    val periodNanos = periodMs * 1_000_000L
    // Progress wraps each period, so an arc that takes 2000 ms per turn has phase 0.25 at 2500 ms,
    // giving 90° for a 360° target.
    val phase = (elapsedNanos % periodNanos).toFloat() / periodNanos
    return target * phase
}

/**
 * The reduce-motion breath: while a moving state has reduce-motion on, α follows a slow cosine
 * over a 1.6 s period between 0.35 and 1.0. Otherwise the ring stays fully opaque.
 */
internal fun ringAlphaAt(motion: StateSignal.Motion, elapsedNanos: Long, reduceMotion: Boolean): Float {
    if (motion !is StateSignal.Motion.None && reduceMotion) {
        val phase = (elapsedNanos % REDUCED_PULSE_PERIOD_NANOS).toDouble() / REDUCED_PULSE_PERIOD_NANOS
        val wave = (1.0 - cos(phase * (2.0 * PI))) / 2.0 // 0 → 1 → 0 over the period, eased
        // The wave runs from 0 to 1, so alpha goes from 0.35 at phase 0 to 1.0 at phase 0.5 and
        // back.
        return wave.toFloat() * 0.65f + REDUCED_PULSE_MIN_ALPHA
    }
    return 1f
}

/**
 * None pairs with a zero period, but ringProgressAt returns before calling this for None, so that
 * zero never reaches the modulo.
 */
private fun motionTarget(motion: StateSignal.Motion): Pair<Float, Int> = when (motion) {
    is StateSignal.Motion.None -> 0f to 0
    is StateSignal.Motion.Seek -> {
        // Seek sweeps only the span after its head; with a 40° head the target is 320°.
        val degrees = 360f - motion.headDegrees
        degrees to periodMillis(degrees, motion.ratePerSecond)
    }
    is StateSignal.Motion.ReverseSeek -> -360f to periodMillis(360f, motion.ratePerSecond)
    is StateSignal.Motion.OrbitGap -> 360f to periodMillis(360f, motion.ratePerSecond)
}

/**
 * Period is degrees over rate, so 360° at 120°/s gives 3000 ms. A result that truncates to 0 or
 * below is floored at 1 ms, so the modulo in ringProgressAt never divides by zero.
 */
private fun periodMillis(degrees: Float, ratePerSecond: Float): Int =
    (degrees / ratePerSecond * 1_000f).toInt().coerceAtLeast(1)

// endregion

/**
 * The TV focus echo: a halo ring drawn just outside the vortex while focused.
 */
fun Modifier.tvRingFocusHalo(focused: Boolean, color: Color): Modifier = drawBehind {
    if (focused) {
        val ringStroke = TvRingSpec.focusHaloStroke.toPx()
        val gap = TvRingSpec.focusHaloPadding.toPx()
        // The radius adds the gap plus half the halo stroke, so the halo's inner edge sits exactly
        // one gap outside the ring's bounds.
        val haloRadius = minOf(size.width, size.height) / 2f + gap + ringStroke / 2f
        drawCircle(
            color = color,
            radius = haloRadius,
            style = Stroke(width = ringStroke),
        )
    }
}

// region motion/geometry constants

private const val PRESS_SCALE = 0.96f
private const val PRESS_DURATION_MS = 100
private const val PULSE_SCALE = 1.04f
private const val PULSE_HOLD_MS = 350L
private const val PULSE_DAMPING_RATIO = 0.6f
private val PULSE_STIFFNESS = 322.27286f
private const val TAP_DEBOUNCE_MS = 350L

private const val REDUCED_PULSE_MIN_ALPHA = 0.35f
private const val REDUCED_PULSE_PERIOD_NANOS = 1_600_000_000L

/** Test tag of the connect ring. */
const val CONNECT_RING_TEST_TAG = "connect.ring"

// endregion
