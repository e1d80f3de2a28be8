/*
 * Draws two animated Compose canvas backgrounds: a drifting network of dots joined by fading
 * lines, and a globe whose halo, ripples, status ring, orbit ring and rotation follow the VPN
 * status. Both read elapsed seconds from a shared frame clock that runs at about 30 fps only while
 * the lifecycle is resumed, scales time by the system animator duration scale and runs no loop
 * when that scale is 0. GlobeMotion holds the eased strength and the turning longitude, which the
 * clock callback advances and the draw lambda reads. The globe lambda hands projected land dots
 * and the orbit ring to native-canvas renderers, and the orbit renderer must be prepared before
 * either of its two draw passes.
 */
package io.prirofen.android.ui

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import io.prirofen.android.vpn.VpnStatus
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.isActive

@Composable
fun NeuronBackground(modifier: Modifier, primary: Color, dark: Boolean) {
    // Built once per composition from a fixed seed, so every instance gets the same layout. x and
    // y are fractions of the canvas size in [0, 1), and velocity is in dp per second, with a speed
    // of 4 to 9 in a uniform random direction.
    val neurons =
        remember {
            val random = Random(9_173)
            List(38) {
                val angle = random.nextFloat() * TwoPi
                val speed = 4f + random.nextFloat() * 5f
                Neuron(
                    x = random.nextFloat(),
                    y = random.nextFloat(),
                    vx = cos(angle) * speed,
                    vy = sin(angle) * speed,
                    radius = 1.05f + random.nextFloat() * 0.85f,
                    phase = random.nextFloat() * TwoPi,
                )
            }
        }
    // No frame callback is needed here; reading clock.seconds inside the Canvas lambda makes each
    // clock tick invalidate only the drawing.
    val clock = rememberDrawClock()
    // Reused across frames to avoid allocating positions on every draw.
    val positions = remember { Array(neurons.size) { Offset.Zero } }
    Canvas(modifier) {
        val time = clock.seconds.value
        val nodeColor = if (dark) Color(0xFF66D3FF) else primary
        // Link cutoff distance. At density 2 on a 300 px wide canvas, 142 dp is 284 px and 0.38 *
        // 300 is 114, so lines join only dots closer than 114 px.
        val maxDistance = min(142.dp.toPx(), size.width * 0.38f)
        // An empty canvas or a zero cutoff skips the frame, which also keeps reflect and
        // neuronVisibility from dividing by a zero size.
        if (size.width <= 0f || size.height <= 0f || maxDistance <= 0f) return@Canvas
        // Squared distances are compared against this, so pairs out of range never need a square
        // root.
        val range = maxDistance * maxDistance

        // Each position is the start point plus velocity times elapsed time, folded back into the
        // canvas by reflect, so dots bounce off the edges without any stored per-frame state.
        neurons.forEachIndexed { index, neuron ->
            positions[index] = Offset(
                reflect(neuron.x * size.width + neuron.vx * density * time, size.width),
                reflect(neuron.y * size.height + neuron.vy * density * time, size.height),
            )
        }

        // Every unordered pair is checked once, which is 703 pairs for 38 dots on each frame.
        for (first in positions.indices) {
            for (second in first + 1 until positions.size) {
                val start = positions[first]
                val end = positions[second]
                val dx = start.x - end.x
                val dy = start.y - end.y
                val distance = dx * dx + dy * dy
                if (distance >= range) continue
                val midpoint = Offset((start.x + end.x) * 0.5f, (start.y + end.y) * 0.5f)
                val focus = neuronVisibility(midpoint)
                // Opacity falls linearly with distance. A pair at half the cutoff gets 0.5 * 0.25
                // = 0.125 in dark mode before the visibility factor is applied.
                val alpha = (1f - sqrt(distance) / maxDistance) * if (dark) 0.25f else 0.18f
                drawLine(
                    color = primary.copy(alpha = alpha * focus),
                    start = start,
                    end = end,
                    strokeWidth = 0.75.dp.toPx(),
                )
            }
        }

        neurons.forEachIndexed { index, neuron ->
            val point = positions[index]
            // Pulse swings between 0.76 and 1.0, and each dot has its own phase so they do not
            // pulse in step.
            val pulse = 0.88f + sin(time * 0.65f + neuron.phase) * 0.12f
            val focus = neuronVisibility(point)
            // Soft glow 3.6 times the core radius, fading to transparent, drawn under the solid
            // core.
            drawCircle(
                brush =
                    Brush.radialGradient(
                        colors = listOf(nodeColor.copy(alpha = 0.13f * pulse * focus), Color.Transparent),
                        center = point,
                        radius = neuron.radius * density * 3.6f,
                    ),
                radius = neuron.radius * density * 3.6f,
                center = point,
            )
            drawCircle(
                color = nodeColor.copy(alpha = (if (dark) 0.78f else 0.56f) * pulse * focus),
                radius = neuron.radius * density,
                center = point,
            )
        }
    }
}

/**
 * Weights a point so dots and lines are brighter towards the left and right edges and a little
 * dimmer towards the bottom. At the horizontal centre sideBoost is 0.57 and at either edge it is
 * 1.0, while verticalFocus goes from 1.0 at the top to 0.82 at the bottom, so the result stays
 * between about 0.47 and 1.0.
 */
private fun DrawScope.neuronVisibility(point: Offset): Float {
    val horizontal = abs(point.x / size.width - 0.5f) * 2f
    val sideBoost = 0.57f + horizontal * 0.43f
    val verticalFocus = 1f - (point.y * 0.18f) / size.height
    return sideBoost * verticalFocus
}

@Composable
fun ConnectionGlobe(
    modifier: Modifier,
    primary: Color,
    status: VpnStatus,
    dark: Boolean,
    initialLongitude: Float = 0.31f,
    previewSeconds: Float? = null,
) {
    // VPN-status choreography: a breathing halo, ripple waves and a status ring.
    val motion = remember { GlobeMotion() }
    // The lambda captures the current status, and the clock keeps its latest callback, so a status
    // change takes effect without restarting the frame loop. With a fixed preview time the motion
    // is never advanced.
    val clock = rememberDrawClock { dt -> if (previewSeconds == null) motion.advance(dt, status) }
    // Renderers and the clip path are remembered because they hold native Paint objects and
    // per-frame state that are reused instead of reallocated.
    val dotRenderer = remember { GlobeDotRenderer(GlobeLandPoints.coordinates) }
    val orbitRenderer = remember { GlobeOrbitRenderer() }
    val globeClip = remember { Path() }

    // Reduced motion and fixed preview times show the settled state.
    SideEffect {
        // With reduced motion no frame loop runs, so advance is never called and strength would
        // stay at 0; settle jumps it straight to the status level instead.
        if (clock.reducedMotion || previewSeconds != null) {
            motion.settle(status)
        }
    }

    Canvas(modifier) {
        val time = previewSeconds ?: clock.seconds.value
        // Globe radius is 40.5% of the shorter side. It is zero when either dimension is zero, and
        // the guard below then skips drawing.
        val globeRadius = size.minDimension * 0.405f
        if (globeRadius <= 0f) return@Canvas
        val center = this.center
        // Eased status level: about 0 when disconnected, 0.55 when connecting and 1 when
        // connected, once the easing has caught up.
        val activity = motion.strength
        val reducedMotion = clock.reducedMotion
        // A constant breathing value when motion is reduced.
        val breathing = if (reducedMotion) 0.5f else 0.5f + sin(time * 1.05f) * 0.5f
        val glowColor = Color(if (dark) 0xFF5ACFFF else 0xFF258ED0)
        val ringColor = Color(if (dark) 0xFFB8F0FF else 0xFF82CAEB)
        // A slim status ring around the limb.
        val ringStrength = (if (dark) 0.52f else 0.34f) + activity * 0.18f
        // The gradient radius is 1.085 R, so the brightest stop at 0.918 lies at about 0.996 R,
        // right on the globe edge, and fades out within a few percent either side.
        val ringGradient =
            Brush.radialGradient(
                0f to Color.Transparent,
                0.860f to Color.Transparent,
                0.895f to glowColor.copy(alpha = ringStrength * 0.12f),
                0.918f to ringColor.copy(alpha = ringStrength),
                0.930f to glowColor.copy(alpha = ringStrength * 0.60f),
                0.961f to primary.copy(alpha = ringStrength * 0.16f),
                1f to Color.Transparent,
                center = center,
                radius = globeRadius * 1.085f,
            )

        // Contact shadow: a flattened low-opacity ellipse under the globe.
        withTransform(
            {
                // The shadow is centred 1.16 R below the globe centre and squashed to 16% of its
                // height, which turns the circle into a flat ellipse.
                translate(center.x, center.y + globeRadius * 1.16f)
                scale(1f, 0.16f, Offset.Zero)
            },
            {
                drawCircle(
                    brush =
                        Brush.radialGradient(
                            listOf(
                                (if (dark) Color.Black else Color(0xFF39718E)).copy(alpha = if (dark) 0.24f else 0.13f),
                                Color.Transparent,
                            ),
                            center = Offset.Zero,
                            radius = globeRadius * 0.92f,
                        ),
                    radius = globeRadius * 0.92f,
                    center = Offset.Zero,
                )
            },
        )

        // Soft halo breathes with the connected state, behind the surface.
        val haloBase = if (dark) 0.12f else 0.08f
        // Dark and fully connected at peak breathing gives 0.12 + 0.125 = 0.245, while
        // disconnected leaves only the 0.12 base.
        val haloAlpha = haloBase + (0.10f + breathing * 0.025f) * activity
        drawCircle(
            brush = Brush.radialGradient(
                0f to Color.Transparent,
                0.630f to glowColor.copy(alpha = haloAlpha * 0.10f),
                0.730f to glowColor.copy(alpha = haloAlpha),
                0.830f to primary.copy(alpha = haloAlpha * 0.46f),
                1f to Color.Transparent,
                center = center,
                radius = globeRadius * (1.34f + breathing * 0.012f * activity),
            ),
            radius = globeRadius * 1.36f,
            center = center,
        )

        // Three cadence-offset ripple waves, scaled by the ripple activity.
        val rippleActivity = GlobeRipple.activity(status, activity, reducedMotion)
        // Ripples draw only while connecting or connected with motion enabled, and fade in with
        // the eased strength.
        if (rippleActivity > 0f) {
            val rippleInk = if (dark) 0.12f else 0.095f
            // The three waves are a third of a period apart, so one starts every 1.2 seconds.
            repeat(3) { index ->
                val progress = GlobeRipple.progress(time, index)
                val alpha = rippleInk * rippleActivity * GlobeRipple.envelope(progress)
                // The envelope is 0 at the start of each cycle, so a wave that is not visible
                // draws nothing.
                if (alpha <= 0f) return@repeat
                val waveRadius = globeRadius * GlobeRipple.radiusFactor(progress)
                val band = globeRadius * 0.022f
                // Builds a thin ring out of a radial gradient whose stops are fractions of the
                // outer radius. For R = 100 at progress 0.5, waveRadius is 123 and band is 2.2, so
                // the ring rises from about 0.965 to its peak at 0.982 of 125.2.
                val stroke = Brush.radialGradient(
                    0f to Color.Transparent,
                    (waveRadius - band) / (waveRadius + band) to Color.Transparent,
                    (waveRadius - band * 0.4f) / (waveRadius + band) to glowColor.copy(alpha = alpha * 0.24f),
                    waveRadius / (waveRadius + band) to glowColor.copy(alpha = alpha),
                    (waveRadius + band * 0.4f) / (waveRadius + band) to glowColor.copy(alpha = alpha * 0.24f),
                    1f to Color.Transparent,
                    center = center,
                    radius = waveRadius + band,
                )
                drawCircle(brush = stroke, radius = waveRadius + band, center = center)
            }
        }

        // Behind-surface orbit arcs.
        orbitRenderer.prepare(
            time,
            center.x,
            center.y,
            globeRadius,
            dark,
            activity,
            reducedMotion,
        )
        // The back half of the orbit is drawn first, so the globe surface painted next covers the
        // part that passes behind it.
        drawIntoCanvas { canvas -> orbitRenderer.draw(canvas.nativeCanvas, false) }

        // The path is reused and rebuilt on every frame, because the centre and radius change with
        // the canvas size.
        globeClip.reset()
        globeClip.addOval(Rect(center - Offset(globeRadius, globeRadius), center + Offset(globeRadius, globeRadius)))

        // Everything in this block is clipped to the globe disc, so the surface gradients and dots
        // near the edge end exactly at the limb.
        withTransform(
            {
                clipPath(globeClip, ClipOp.Intersect)
            },
            {
                // Light comes from the upper left, and the ocean gradient is centred there instead
                // of on the globe.
                val lightCenter = center + Offset(-globeRadius * 0.38f, -globeRadius * 0.56f)
                val ocean =
                    Brush.radialGradient(
                        0f to if (dark) Color(0xFF12334D) else Color(0xFFE2F4FC),
                        0.45f to if (dark) Color(0xFF0B223A) else Color(0xFFBDDFEF),
                        0.78f to if (dark) Color(0xFF07172A) else Color(0xFF81B4D2),
                        1f to if (dark) Color(0xFF040C19) else Color(0xFF416F96),
                        center = lightCenter,
                        radius = globeRadius * 1.90f,
                    )
                drawCircle(brush = ocean, radius = globeRadius, center = center)
                drawCircle(
                    brush =
                        Brush.radialGradient(
                            0f to if (dark) glowColor.copy(alpha = 0.05f) else Color.White.copy(alpha = 0.16f),
                            1f to Color.Transparent,
                            center = lightCenter,
                            radius = globeRadius * 1.16f,
                        ),
                    radius = globeRadius,
                    center = center,
                )
                // Darkens the limb from 63% of the radius outward, which gives the disc a rounded
                // look.
                drawCircle(
                    brush =
                        Brush.radialGradient(
                            0f to Color.Transparent,
                            0.630f to Color.Transparent,
                            1f to Color(if (dark) 0xFF000916 else 0xFF1E567D).copy(alpha = if (dark) 0.42f else 0.16f),
                            center = center,
                            radius = globeRadius,
                        ),
                    radius = globeRadius,
                    center = center,
                )
                // A small sway is added to the turning longitude. It disappears as activity
                // reaches 1 and is dropped entirely with reduced motion.
                val renderLongitude =
                    initialLongitude + motion.longitude +
                        if (reducedMotion) 0f else sin(time * 0.16f) * 0.025f * (1f - activity)
                drawIntoCanvas { canvas ->
                    dotRenderer.draw(
                        canvas.nativeCanvas,
                        renderLongitude,
                        0.22f,
                        center.x,
                        center.y,
                        globeRadius,
                        dark,
                        activity,
                    )
                }
            },
        )

        drawCircle(ringGradient, radius = globeRadius * 1.085f, center = center)
        drawIntoCanvas { canvas ->
            orbitRenderer.draw(canvas.nativeCanvas, true)
        }
    }
}

/**
 * Owns the frame clock of a canvas animation: while the lifecycle is resumed,
 * frames drive [onFrame] (with the perceived elapsed seconds) and the
 * [DrawClock.seconds] counter read by the draw lambda. No frames are
 * scheduled while backgrounded, and the coroutine is cancelled with the
 * composition. When the system animator scale is 0, no frame loop runs at all.
 */
@Composable
private fun rememberDrawClock(onFrame: (deltaSeconds: Float) -> Unit = {}): DrawClock {
    // Accumulated perceived seconds. It survives lifecycle pauses, so the animation resumes where
    // it stopped rather than jumping ahead.
    val seconds = remember { mutableFloatStateOf(0f) }
    // LaunchedEffect restarts only when its keys change, so observing
    // the latest callback must not require restarting the frame loop.
    val latestOnFrame by rememberUpdatedState(onFrame)
    val lifecycleOwner = LocalLifecycleOwner.current
    val animatorScale = rememberAnimatorScale().value
    // Keyed on the scale, so a changed animator scale restarts the loop with the new divisor while
    // the accumulated seconds are kept.
    LaunchedEffect(lifecycleOwner, animatorScale) {
        // A scale of 0 means no loop at all: seconds stays frozen and the returned clock reports
        // reduced motion.
        if (animatorScale <= 0f) return@LaunchedEffect
        // Domain time advances at the user-perceived rate: the system animator
        // scale stretches/compresses the real frame delta.
        val perceivedDt = { realDt: Float -> realDt / animatorScale }
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Reset on every resume, so the first frame afterwards only records a timestamp and
            // time spent paused is never counted.
            var last = 0L
            // Pace the animation to ~30 fps. The callback receives the perceived
            // elapsed seconds since its last run, so physics stays
            // rate-independent at the lower cadence.
            while (isActive) {
                val frameNanos = withFrameNanos { it }
                if (last != 0L) {
                    val deltaNanos = frameNanos - last
                    // Frames that arrive sooner than the interval are skipped without moving last,
                    // so on a 60 Hz display about every second frame does work.
                    if (deltaNanos >= FRAME_INTERVAL_NANOS) {
                        // The real delta is capped at 80 ms so a stall cannot make the animation
                        // jump. The cap applies before scaling, so with a scale of 0.5 a step can
                        // still reach 160 ms.
                        val deltaSeconds = min(deltaNanos / 1_000_000_000f, 0.080f)
                        val physicsSeconds = perceivedDt(deltaSeconds)
                        // The callback runs before seconds is updated, so motion state and the
                        // drawn time move forward together on the same frame.
                        latestOnFrame(physicsSeconds)
                        seconds.floatValue += physicsSeconds
                        last = frameNanos
                    }
                } else {
                    last = frameNanos
                }
            }
        }
    }
    // reducedMotion is true exactly when the scale is 0, which is also when the loop above returns
    // without running.
    return DrawClock(seconds, reducedMotion = animatorScale <= 0f)
}

/** Observes Settings.Global animator_duration_scale; re-reads it when the
 *  lifecycle resumes and on any change of the setting. */
@Composable
private fun rememberAnimatorScale(): State<Float> {
    val contentResolver = LocalContext.current.contentResolver
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read synchronously on first composition, so the first frame already knows whether motion is
    // reduced.
    val scale = remember(contentResolver) { mutableFloatStateOf(readAnimatorScale(contentResolver)) }
    DisposableEffect(contentResolver, lifecycleOwner) {
        // The observer posts to the main looper, so the state write happens on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        val observer =
            object : ContentObserver(mainHandler) {
                override fun onChange(selfChange: Boolean) {
                    scale.floatValue = readAnimatorScale(contentResolver)
                }
            }
        // A failed registration is caught, and this flag makes dispose unregister only an observer
        // that was actually registered.
        val observerRegistered =
            try {
                contentResolver.registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false,
                    observer,
                )
                true
            } catch (_: Throwable) {
                false
            }
        // Also re-reads the setting on each resume, independent of the settings observer.
        val resumeObserver =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    scale.floatValue = readAnimatorScale(contentResolver)
                }
            }
        lifecycleOwner.lifecycle.addObserver(resumeObserver)
        // Both observers are removed when the keys change or the composable leaves, so nothing
        // outlives the composition.
        onDispose {
            if (observerRegistered) {
                contentResolver.unregisterContentObserver(observer)
            }
            lifecycleOwner.lifecycle.removeObserver(resumeObserver)
        }
    }
    return scale
}

/**
 * A missing setting reads as 1. NaN, infinite and negative values also become 1, while 0 passes
 * through and turns the frame loop off.
 */
private fun readAnimatorScale(contentResolver: ContentResolver): Float =
    try {
        // A failed settings read falls back to the default scale instead of crashing.
        val measuredScale = Settings.Global.getFloat(
            contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        )
        if (measuredScale.isFinite() && measuredScale >= 0f) measuredScale else 1f
    } catch (_: Throwable) {
        1f
    }

/** One frame period at 30 fps, in nanoseconds. */
private const val FRAME_INTERVAL_NANOS = 1_000_000_000L / 30L

private const val TwoPi = (PI * 2.0).toFloat()

/** Folds a drifting coordinate into [0, `size`] as a triangle wave of period
 *  2*`size`, so particles bounce off the edges. */
private fun reflect(value: Float, size: Float): Float {
    val period = 2f * size
    val phase = ((value % period) + period) % period
    return if (phase <= size) phase else period - phase
}

/**
 * Motion state of the globe: [strength] eases towards the level of the VPN status and [longitude]
 * (radians) turns faster as the connection gets stronger.
 */
internal class GlobeMotion {
    /**
     * Eased level between 0 and 1 that follows globeStrength of the current status.
     */
    var strength = 0f
        private set
    var longitude = 0f
        private set

    /**
     * Called once per clock step with perceived seconds. At dt = 1/30 the easing factor is about
     * 0.077, so strength goes from 0 to about 0.077 on the first step towards connected.
     */
    fun advance(dt: Float, status: VpnStatus) {
        // Closes about 90% of the gap to the target in one second.
        strength += (globeStrength(status) - strength) * min(1f, dt * 2.3f)
        // Turns at 0.05 rad/s when disconnected and 0.30 rad/s when connected, and wraps at a full
        // turn so the value stays small.
        longitude = (longitude + dt * (0.05f + 0.25f * strength)) % TwoPi
    }

    /**
     * Only strength is snapped; longitude keeps its last value, so the globe does not jump.
     */
    fun settle(status: VpnStatus) {
        strength = globeStrength(status)
    }
}

/**
 * Any status other than connected or connecting maps to 0.
 */
private fun globeStrength(status: VpnStatus): Float = when (status) {
    VpnStatus.CONNECTED -> 1f
    VpnStatus.CONNECTING -> 0.55f
    else -> 0f
}

/** Land points of the globe as (latitude, longitude) pairs in radians, filled from coarse continent ovals. */
internal object GlobeLandPoints {
    // Centre latitude, centre longitude, latitude radius and longitude radius, in degrees.
    private val continents = listOf(
        floatArrayOf(48f, -100f, 18f, 28f), floatArrayOf(18f, -95f, 8f, 10f), floatArrayOf(72f, -42f, 10f, 14f),
        floatArrayOf(-15f, -60f, 22f, 14f), floatArrayOf(50f, 15f, 12f, 22f), floatArrayOf(5f, 20f, 28f, 18f),
        floatArrayOf(28f, 45f, 10f, 12f), floatArrayOf(60f, 95f, 12f, 60f), floatArrayOf(35f, 100f, 15f, 30f),
        floatArrayOf(20f, 78f, 10f, 8f), floatArrayOf(5f, 110f, 8f, 12f), floatArrayOf(-25f, 134f, 10f, 16f),
    )

    /**
     * Computed once when the object is first used: a 3 degree grid of 47 latitude rows from -60 to
     * 78 and 120 longitude columns from -180 to 177. A grid point is kept, once, if it falls
     * inside any of the ovals.
     */
    val coordinates: FloatArray = buildList {
        for (lat in -60..80 step 3) for (lon in -180 until 180 step 3) {
            // Standard ellipse test on the 4 destructured values. Latitude 66, longitude -100
            // gives a = 1 and b = 0 for the first oval, and counts as land because the boundary is
            // included.
            val land = continents.any { (cLat, cLon, rLat, rLon) ->
                val a = (lat - cLat) / rLat
                val b = (lon - cLon) / rLon
                a * a + b * b <= 1f
            }
            // Stored flat as latitude then longitude in radians, so readers step through the array
            // two values at a time.
            if (land) {
                add(lat * PI.toFloat() / 180f)
                add(lon * PI.toFloat() / 180f)
            }
        }
    }.toFloatArray()
}

/** Draws the land points on the visible hemisphere, dimming them towards the limb. */
internal class GlobeDotRenderer(private val coordinates: FloatArray) {
    /**
     * One Paint is shared by all dots; its colour is overwritten for each dot.
     */
    private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)

    fun draw(
        canvas: android.graphics.Canvas,
        longitude: Float,
        tilt: Float,
        cx: Float,
        cy: Float,
        radius: Float,
        dark: Boolean,
        activity: Float,
    ) {
        // RGB only; each dot's alpha is OR-ed into the top byte.
        val color = if (dark) 0x9BE3FF else 0x1D6E9E
        // Steps over the flat array two at a time and reads each pair.
        for (index in coordinates.indices step 2) {
            val lat = coordinates[index]
            val lon = coordinates[index + 1] + longitude
            // Projects onto a unit sphere with z pointing towards the viewer and longitude shifted
            // by the current rotation.
            val x = cos(lat) * sin(lon)
            val y = sin(lat)
            val z = cos(lat) * cos(lon)
            // Tilting around the horizontal axis shows a little of the northern hemisphere.
            val tiltedY = y * cos(tilt) - z * sin(tilt)
            val depth = y * sin(tilt) + z * cos(tilt)
            // Points on the far hemisphere are culled.
            if (depth <= 0f) continue
            // Depth 1 at full activity gives 1.0, which is 255. Depth 0.1 at zero activity gives
            // 0.305, about 77, so dots fade towards the limb.
            val alpha = ((0.25f + 0.55f * depth + 0.2f * activity).coerceIn(0f, 1f) * 255).toInt()
            paint.color = (alpha shl 24) or color
            // Screen y grows downward, hence the minus. Dot size is 1.1% of the radius, scaled
            // from 0.6 to 1.0 by depth.
            canvas.drawCircle(cx + x * radius, cy - tiltedY * radius, radius * 0.011f * (0.6f + 0.4f * depth), paint)
        }
    }
}

/** A tilted orbit ring with a travelling dot; its far half is drawn behind the globe and its near half in front. */
internal class GlobeOrbitRenderer {
    private val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        style = android.graphics.Paint.Style.STROKE
    }
    /**
     * The orbit ellipse in unrotated coordinates, reused on every frame.
     */
    private val oval = android.graphics.RectF()
    /**
     * These fields are written by prepare and read by both draw passes.
     */
    private var cx = 0f
    private var cy = 0f
    private var radius = 0f
    private var color = 0
    private var alpha = 0f
    private var dotAngle = 0f

    fun prepare(time: Float, cx: Float, cy: Float, radius: Float, dark: Boolean, activity: Float, reducedMotion: Boolean) {
        this.cx = cx
        this.cy = cy
        this.radius = radius
        // RGB only; draw combines it with the alpha.
        color = if (dark) 0x7FD8FF else 0x258ED0
        // Ring opacity goes from 0.16 when idle to 0.46 when connected.
        alpha = 0.16f + 0.3f * activity
        // The dot moves 34 degrees per second. With reduced motion it is held at 30 degrees, which
        // lies on the front half.
        dotAngle = if (reducedMotion) 30f else (time * 34f) % 360f
        // The ellipse is 2.4 R wide and 0.68 R tall, centred on the globe.
        oval.set(cx - radius * 1.2f, cy - radius * 0.34f, cx + radius * 1.2f, cy + radius * 0.34f)
    }

    fun draw(canvas: android.graphics.Canvas, front: Boolean) {
        // Radius stays 0 until prepare first runs, so nothing is drawn before then.
        if (radius <= 0f) return
        // The style is reset because the dot step below leaves the paint in FILL.
        paint.style = android.graphics.Paint.Style.STROKE
        paint.strokeWidth = radius * 0.012f
        paint.color = ((alpha * 255).toInt() shl 24) or color
        // The rotation is confined between save and restore, so later drawing on the same canvas
        // is not tilted.
        canvas.save()
        // Tilts the ring by 16 degrees about the globe centre.
        canvas.rotate(-16f, cx, cy)
        // Angles 0..180 run along the lower, near half of the oval.
        canvas.drawArc(oval, if (front) 0f else 180f, 180f, false, paint)
        // The dot is drawn only in the pass for the half it lies on: angles under 180 in the front
        // pass, the rest in the back pass.
        if ((dotAngle < 180f) == front) {
            val radians = dotAngle * PI.toFloat() / 180f
            paint.style = android.graphics.Paint.Style.FILL
            // The dot is 2.5 times as opaque as the ring, capped at 1; when connected, 0.46
            // becomes 1.15 and is capped to 255.
            paint.color = ((min(1f, alpha * 2.5f) * 255).toInt() shl 24) or color
            // Dot position on the unrotated ellipse; the canvas rotation applies the tilt.
            canvas.drawCircle(cx + cos(radians) * oval.width() / 2f, cy + sin(radians) * oval.height() / 2f, radius * 0.03f, paint)
        }
        canvas.restore()
    }
}

/** Timing of the three ripple waves that run while the VPN connects or is connected. */
internal object GlobeRipple {
    /**
     * One full wave cycle, in seconds.
     */
    private const val PERIOD_SECONDS = 3.6f

    /**
     * Zero with reduced motion or with any status but connected or connecting; otherwise passes
     * the eased strength through.
     */
    fun activity(status: VpnStatus, activity: Float, reducedMotion: Boolean): Float =
        if (reducedMotion || (status != VpnStatus.CONNECTED && status != VpnStatus.CONNECTING)) 0f else activity

    /**
     * Wave index shifts the phase by a third. At time 1.8 s, wave 1 is at 0.5 + 0.333, which is
     * about 0.833.
     */
    fun progress(time: Float, index: Int): Float = (time / PERIOD_SECONDS + index / 3f) % 1f

    // Fades in and out, so a wave appears and vanishes without a jump.
    fun envelope(progress: Float): Float = sin(PI.toFloat() * progress)

    /**
     * A wave grows from 1.02 R to 1.44 R over one cycle.
     */
    fun radiusFactor(progress: Float): Float = 1.02f + 0.42f * progress
}
