/*
 * Draws a dashboard on a fixed 1080×1920 design canvas, scaled and centred inside the window's
 * safe area, with a rotating arc, dial text and tappable child views laid over a bitmap. Callers
 * push a DashboardState through render, which clamps it, compares it with the last state and
 * touches only the labels, accessibility text, enabled state and play/pause icon that depend on
 * changed fields. onMeasure and onLayout map every child from design coordinates to pixels through
 * one shared scale and offset, also read by onDraw. Animation of the arc runs only while the host
 * has called onForeground, the state is running and the view is attached, shown and visible.
 */
package cn.ch592.led

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import kotlin.math.roundToInt

/**
 * Taps on the children are forwarded to the on* callbacks; the view holds no logic for what they
 * do.
 */
class KodalumeDashboardView(context: Context) : ViewGroup(context) {
    /**
     * One precomputed line of dial text in design coordinates; x is the centre because textPaint
     * centres text, and textSize is already shrunk to fit its width.
     */
    private data class DialText(
        val value: String,
        val x: Float,
        val baseline: Float,
        val textSize: Float,
        val dimWhenPaused: Boolean
    )

    /**
     * Each callback defaults to a no-op, so a tap before the host assigns one does nothing.
     */
    var onBrightness: () -> Unit = {}
    var onTime: () -> Unit = {}
    var onPulse: () -> Unit = {}
    var onVibration: () -> Unit = {}
    var onRunToggle: () -> Unit = {}
    var onStop: () -> Unit = {}
    var onConnection: () -> Unit = {}

    /**
     * Decoded once at construction and drawn stretched into artworkBounds on every frame.
     */
    private val artwork = bitmap(R.drawable.kodalume_home_background)
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
    }
    /**
     * The sweep gradient is centred at (560, 588), the centre of ringBounds, so the colour ramp
     * follows the arc and stays aligned with it as the layer turns.
     */
    internal val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 80f; strokeCap = Paint.Cap.ROUND
        shader = SweepGradient(
            560f,
            588f,
            intArrayOf(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                Color.argb(125, 222, 89, 53),
                Color.rgb(222, 89, 53),
                Color.rgb(222, 89, 53)
            ),
            floatArrayOf(0f, 0.50f, 0.62f, 0.745f, 1f)
        )
    }
    /**
     * Arc bounds in design coordinates; its centre (560, 588) is also the centre of the ring
     * layer's design rect 203..917 × 231..945, so rotating the layer about its default centre
     * pivot spins the arc in place.
     */
    internal val ringBounds = RectF(247f, 275f, 873f, 901f)
    // Hardware layer that only draws the arc; it is rotated as a whole while running.
    private val ringLayer = object : View(context) {
        init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; setLayerType(LAYER_TYPE_HARDWARE, null) }
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // The layer is measured from designScale, which can be 0 when no space is available,
            // and then there is nothing to draw.
            if (width <= 0 || height <= 0) return
            canvas.save()
            // Maps the layer's pixels back to design units: a 714-unit layer laid out at 357 px is
            // scaled by 0.5, then shifted by (−203, −231) so ringBounds can be given in
            // full-design coordinates.
            canvas.scale(width / RING_LAYER_SIZE, height / RING_LAYER_SIZE)
            canvas.translate(-RING_LAYER_LEFT, -RING_LAYER_TOP)
            canvas.drawArc(ringBounds, 184f, 82f, false, ringPaint)
            canvas.restore()
        }
    }

    /**
     * Holds the last clamped state; render compares against it to decide what to refresh.
     */
    private var state = DashboardState()
    /**
     * Rebuilt only when text that feeds the dial changes, so onDraw never measures text.
     */
    private var dialText: List<DialText> = emptyList()
    /**
     * Cached result of formatTime; the dial text and the status summary both read it.
     */
    private var formattedTime = ""
    /**
     * False until the first render, so that call treats every field as changed.
     */
    private var rendered = false
    /**
     * Set only by onForeground and onBackground; the animator cannot start while it is false.
     */
    private var foreground = false
    /**
     * Non-null exactly while an animation is running; syncAnimation uses it to avoid starting a
     * second one.
     */
    private var animator: ValueAnimator? = null
    /**
     * Last normalised angle, kept in 0..360 so a restarted animation continues from where the ring
     * stopped.
     */
    private var ringAngleDegrees = 0f
    /**
     * Pixels per design unit, with designLeft and designTop as the pixel offset of the design
     * origin; all are set in updateTransform.
     */
    private var designScale = 1f
    private var designLeft = 0f
    private var designTop = 0f
    /**
     * Guards the visibility callbacks so they do nothing before init has finished assigning the
     * fields syncAnimation reads.
     */
    private var initialized = false
    private val artworkBounds = RectF()

    /**
     * Shared idle and active backgrounds passed to all four action buttons; they must be decoded
     * before the buttons below are built.
     */
    private val actionIdle = bitmap(R.drawable.kodalume_action_idle)
    private val actionActive = bitmap(R.drawable.kodalume_action_active)
    /**
     * Each button's click is routed through action, which checks the enabled flags before calling
     * the host callback.
     */
    private val brightnessButton = action("Brightness", R.drawable.kodalume_brightness, R.drawable.kodalume_brightness_active) { onBrightness() }
    private val timeButton = action("Time", R.drawable.kodalume_time, R.drawable.kodalume_time_active) { onTime() }
    private val pulseButton = action("Pulse", R.drawable.kodalume_pulse, R.drawable.kodalume_pulse_active) { onPulse() }
    private val vibrationButton = action("Vibration", R.drawable.kodalume_vibration, R.drawable.kodalume_vibration_active) { onVibration() }

    /**
     * Invisible view covering the dial so accessibility services can focus one element that reads
     * out the whole dial status.
     */
    private val statusSummary = View(context).apply {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
    }
    /**
     * Text size is not set here; updateTransform sets it in pixels from the current scale.
     */
    private val connectionButton = Button(context).apply {
        isAllCaps = false; setTextColor(Color.rgb(200, 180, 169)); setPadding(12, 0, 12, 0)
        gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        minimumWidth = 0; minimumHeight = 0
        background = RippleDrawable(ColorStateList.valueOf(Color.argb(65, 222, 89, 53)), null,
            GradientDrawable().apply { cornerRadius = 18f; setColor(Color.WHITE) })
        setOnClickListener { onConnection() }
    }
    private val runButton = ImageButton(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(0, 0, 0, 0); minimumWidth = 0; minimumHeight = 0
        background = RippleDrawable(ColorStateList.valueOf(Color.argb(70, 222, 89, 53)), null,
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) })
        // Both isEnabled and state.controlsEnabled are checked, so a click already queued when
        // controls are disabled is dropped.
        setOnClickListener { if (isEnabled && state.controlsEnabled) onRunToggle() }
        // A long press stops the run and resets the time, under the same check.
        setOnLongClickListener { if (isEnabled && state.controlsEnabled) onStop(); true }
    }

    /**
     * The background colour fills any letterbox area around the scaled artwork.
     */
    init {
        setWillNotDraw(false); setBackgroundColor(Color.rgb(4, 0, 0))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(ringLayer); addView(statusSummary); addView(connectionButton)
        addView(brightnessButton); addView(timeButton); addView(pulseButton); addView(vibrationButton); addView(runButton)
        // The safe area combines system bars and display cutouts on API 30 and later, and uses the
        // older system window insets below that.
        setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= 30) {
                val safeInsets = insets.getInsets(WindowInsets.Type.systemBars() or
                    WindowInsets.Type.displayCutout())
                applySafeInsets(
                    safeInsets.left,
                    safeInsets.top,
                    safeInsets.right,
                    safeInsets.bottom
                )
            } else {
                @Suppress("DEPRECATION")
                applySafeInsets(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
            }
            // Insets are returned unchanged, so the listener only records them and does not
            // consume them.
            insets
        }
        // Set before the first render, so the syncAnimation it can trigger is allowed to run.
        initialized = true
        render(state)
    }

    /**
     * Values are clamped before comparing, so two inputs that differ only out of range, such as
     * NIR 120 and NIR 100, count as the same state.
     */
    fun render(value: DashboardState) {
        val incoming = value.copy(
            nirPercent = value.nirPercent.coerceIn(0, 100),
            redPercent = value.redPercent.coerceIn(0, 100),
            remainingSeconds = value.remainingSeconds.coerceAtLeast(0)
        )
        // Re-rendering an equal state after the first call costs nothing and causes no invalidate.
        if (rendered && incoming == state) return
        // On the first call previous stays null, which marks every field as changed below.
        val previous = if (rendered) state else null; state = incoming; rendered = true
        if (previous == null || previous.controlsEnabled != state.controlsEnabled) {
            listOf(brightnessButton, timeButton, pulseButton, vibrationButton, runButton).forEach {
                it.isEnabled = state.controlsEnabled
                // Clears any pressed state still shown when controls are disabled mid-press.
                if (!state.controlsEnabled) it.isPressed = false
            }
            // Only the run button is dimmed here; the action buttons get just isEnabled.
            runButton.alpha = if (state.controlsEnabled) 1f else 0.45f
        }
        val brightnessTextChanged = previous == null || previous.nirPercent != state.nirPercent ||
            previous.redPercent != state.redPercent
        val timeTextChanged = previous == null || previous.remainingSeconds != state.remainingSeconds
        val pulseTextChanged = previous == null || previous.pulseLabel != state.pulseLabel
        val vibrationTextChanged = previous == null || previous.vibrationLabel != state.vibrationLabel
        val runStateChanged = previous == null || previous.running != state.running
        if (brightnessTextChanged) {
            brightnessButton.contentDescription =
                "\u8c03\u5149 Brightness\uff0cNIR ${state.nirPercent}%\uff0cRED ${state.redPercent}%"
        }
        if (timeTextChanged) {
            // Must come before the status summary and prepareDialText below, which both read
            // formattedTime.
            formattedTime = formatTime(state.remainingSeconds)
            timeButton.contentDescription = "\u8bbe\u5b9a\u65f6\u95f4 Time\uff0c\u5269\u4f59 $formattedTime"
        }
        if (pulseTextChanged) {
            pulseButton.contentDescription = "\u706f\u95ea\u70c1 Pulse\uff0c${state.pulseLabel}"
        }
        if (vibrationTextChanged) {
            vibrationButton.contentDescription = "\u9707\u52a8 Vibration\uff0c${state.vibrationLabel}"
        }
        if (previous == null || previous.connectionLabel != state.connectionLabel) {
            connectionButton.text = state.connectionLabel
            connectionButton.contentDescription =
                "\u8bbe\u5907\u8fde\u63a5\uff0c${state.connectionLabel}\uff0c\u70b9\u51fb\u67e5\u770b\u8fde\u63a5\u548c\u65e5\u5fd7"
        }
        if (runStateChanged) {
            runButton.setImageResource(
                if (state.running) R.drawable.kodalume_pause_symbol else R.drawable.kodalume_play_symbol
            )
            runButton.contentDescription = if (state.running) "\u6682\u505c\u8fd0\u884c" else "\u5f00\u59cb\u8fd0\u884c"
            // The tooltip copies the description just set. syncAnimation runs here because running
            // is one of its conditions.
            runButton.tooltipText = runButton.contentDescription; syncAnimation()
        }
        val dialChanged = brightnessTextChanged || timeTextChanged || pulseTextChanged || vibrationTextChanged
        if (dialChanged || runStateChanged) {
            // Rebuilt on run-state changes too, because its final part depends on state.running.
            statusSummary.contentDescription =
                "NIR ${state.nirPercent}%，RED ${state.redPercent}%，" +
                        "剩余 $formattedTime，震动 ${state.vibrationLabel}，" +
                        "灯闪烁 ${state.pulseLabel}，${if (state.running) "正在运行" else "已暂停"}"
        }
        // Run-state changes alone skip this step: the text is the same and only its alpha changes,
        // which onDraw works out from state.running.
        if (dialChanged) {
            prepareDialText()
        }
        // Redraws for a dial change or a run-state change, which alters the dimming; button-only
        // changes redraw their own views.
        if (dialChanged || runStateChanged) invalidate()
    }

    /**
     * Start and stop are tied to these calls from the host; onBackground cancels at once without
     * checking anything else.
     */
    fun onForeground() { foreground = true; syncAnimation() }
    fun onBackground() { foreground = false; stopAnimation() }

    /**
     * Example: −30 gives ((−30 % 360) + 360) % 360 = 330, and 725 gives 5. The layer is only
     * rotated, never redrawn.
     */
    internal fun renderRingAt(angleDegrees: Float) {
        ringAngleDegrees = ((angleDegrees % 360f) + 360f) % 360f
        ringLayer.rotation = ringAngleDegrees
    }

    /**
     * Asks for insets again on attach so applySafeInsets sees the current window's bars and
     * cutouts.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); requestApplyInsets(); syncAnimation() }
    /**
     * Cancels before the base detach so no update listener runs on a detached view.
     */
    override fun onDetachedFromWindow() { stopAnimation(); super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); if (initialized) syncAnimation() }
    override fun onVisibilityChanged(changedView: View, visibility: Int) { super.onVisibilityChanged(changedView, visibility); if (initialized) syncAnimation() }
    /**
     * Every condition is checked on each call, so any change in foreground, running, attachment,
     * visibility or the system animator setting can start or stop the ring. With system animations
     * off, the ring stays still.
     */
    private fun syncAnimation() {
        val canAnimate = foreground && state.running && isAttachedToWindow && isShown &&
            windowVisibility == VISIBLE && ValueAnimator.areAnimatorsEnabled()
        if (!canAnimate) { stopAnimation(); return }
        // Already animating: keeps the current animator so the ring does not jump or speed up.
        if (animator != null) return
        // Animates from the current angle through one full turn every RING_REVOLUTION_MS and
        // repeats forever; renderRingAt folds values above 360 back into range.
        animator = ValueAnimator.ofFloat(ringAngleDegrees, ringAngleDegrees + 360f).apply {
            duration = RING_REVOLUTION_MS; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
            addUpdateListener { renderRingAt(it.animatedValue as Float) }; start()
        }
    }
    /**
     * Safe to call when nothing is running; the next start then begins again from
     * ringAngleDegrees.
     */
    private fun stopAnimation() { animator?.cancel(); animator = null }

    private var insetLeft = 0
    private var insetTop = 0
    private var insetRight = 0
    private var insetBottom = 0
    /**
     * Stores the safe-area insets that updateTransform subtracts from the view size.
     */
    private fun applySafeInsets(left: Int, top: Int, right: Int, bottom: Int) {
        // Unchanged insets skip requestLayout, so repeated inset dispatches do not trigger a new
        // layout each time.
        if (
            left == insetLeft && top == insetTop && right == insetRight && bottom == insetBottom
        ) return
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom
        requestLayout()
    }

    /**
     * Asks for 360×640 dp when the parent allows, which is the same 9:16 ratio as the design.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = dp(360f).roundToInt()
        val desiredHeight = dp(640f).roundToInt()
        setMeasuredDimension(
            resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
        // The transform must be updated before children are measured, since every child size below
        // depends on designScale.
        updateTransform(measuredWidth, measuredHeight)

        // Same rect as RING_LAYER_LEFT, RING_LAYER_TOP and RING_LAYER_SIZE, which the layer's
        // onDraw relies on for its scale.
        val ringRect = RectF(203f, 231f, 917f, 945f)
        ringLayer.measure(
            MeasureSpec.makeMeasureSpec(
                maxOf(ringRect.width() * designScale, 0f).roundToInt(),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                maxOf(ringRect.height() * designScale, 0f).roundToInt(),
                MeasureSpec.EXACTLY
            )
        )

        statusSummary.measure(
            MeasureSpec.makeMeasureSpec(
                maxOf(RectF(286f, 315f, 834f, 861f).width() * designScale, 0f).roundToInt(),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                maxOf(RectF(286f, 315f, 834f, 861f).height() * designScale, 0f).roundToInt(),
                MeasureSpec.EXACTLY
            )
        )
        connectionButton.measure(
            MeasureSpec.makeMeasureSpec(
                maxOf(RectF(145f, 991f, 935f, 1103f).width() * designScale, dp(48f)).roundToInt(),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                maxOf(RectF(145f, 991f, 935f, 1103f).height() * designScale, dp(48f)).roundToInt(),
                MeasureSpec.EXACTLY
            )
        )
        // Tappable children are never smaller than 48 dp. Example: at scale 0.5 with density 3,
        // 216 × 0.5 = 108 px is raised to 144 px.
        val controlHitSize = maxOf(216f * designScale, dp(48f)).roundToInt()
        for (button in listOf(brightnessButton, timeButton, pulseButton, vibrationButton)) {
            button.measure(
                MeasureSpec.makeMeasureSpec(controlHitSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(controlHitSize, MeasureSpec.EXACTLY)
            )
        }
        runButton.measure(
            MeasureSpec.makeMeasureSpec(
                maxOf(RectF(423f, 1600f, 657f, 1833f).width() * designScale, dp(48f)).roundToInt(),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                maxOf(RectF(423f, 1600f, 657f, 1833f).height() * designScale, dp(48f)).roundToInt(),
                MeasureSpec.EXACTLY
            )
        )
    }

    /**
     * Recomputes the transform from the final bounds, which can differ from the measured size.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        updateTransform(right - left, bottom - top)
        // Centres each child on the centre of its design rect, so a child enlarged to the 48 dp
        // minimum grows evenly around the spot in the artwork.
        fun centered(child: View, rect: RectF) {
            val centerX = designLeft + rect.centerX() * designScale
            val centerY = designTop + rect.centerY() * designScale
            val childLeft = (centerX - child.measuredWidth / 2f).roundToInt()
            val childTop = (centerY - child.measuredHeight / 2f).roundToInt()
            child.layout(
                childLeft,
                childTop,
                childLeft + child.measuredWidth,
                childTop + child.measuredHeight
            )
        }
        centered(ringLayer, RectF(203f, 231f, 917f, 945f))
        centered(statusSummary, RectF(286f, 315f, 834f, 861f))
        centered(connectionButton, RectF(145f, 991f, 935f, 1103f))
        centered(brightnessButton, RectF(76f, 1138f, 292f, 1354f))
        centered(timeButton, RectF(328f, 1138f, 544f, 1354f))
        centered(pulseButton, RectF(572f, 1138f, 788f, 1354f))
        centered(vibrationButton, RectF(824f, 1138f, 1040f, 1354f))
        centered(runButton, RectF(423f, 1600f, 657f, 1833f))
    }

    private fun updateTransform(viewWidth: Int, viewHeight: Int) {
        val safeLeft = paddingLeft + insetLeft
        val safeTop = paddingTop + insetTop
        val availableWidth = maxOf(0, viewWidth - safeLeft - paddingRight - insetRight)
        val availableHeight = maxOf(0, viewHeight - safeTop - paddingBottom - insetBottom)
        // Scales uniformly by the tighter axis. Example: 540×1200 px with no padding or insets
        // gives min(0.5, 0.625) = 0.5.
        designScale = minOf(availableWidth / DESIGN_WIDTH, availableHeight / DESIGN_HEIGHT)
        // Centres the leftover space. In the example above, designLeft = 0 and designTop = (1200 −
        // 960) / 2 = 120.
        designLeft = safeLeft + (availableWidth - DESIGN_WIDTH * designScale) / 2f
        designTop = safeTop + (availableHeight - DESIGN_HEIGHT * designScale) / 2f
        artworkBounds.set(
            designLeft,
            designTop,
            designLeft + DESIGN_WIDTH * designScale,
            designTop + DESIGN_HEIGHT * designScale
        )
        // The action buttons get the same scale as the parent so they can draw their artwork to
        // match it.
        listOf(brightnessButton, timeButton, pulseButton, vibrationButton).forEach {
            it.designScale = designScale
        }
        // The text grows with the artwork but never drops below 11 dp.
        connectionButton.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            maxOf(designScale * 29f, dp(11f))
        )
    }

    private fun forEachPosition(block: (View, RectF, Boolean) -> Unit) {
        block(ringLayer, RectF(203f, 231f, 917f, 945f), false)
        block(statusSummary, RectF(286f, 315f, 834f, 861f), false)
        block(connectionButton, RectF(145f, 991f, 935f, 1103f), true)
        block(brightnessButton, RectF(76f, 1138f, 292f, 1354f), true)
        block(timeButton, RectF(328f, 1138f, 544f, 1354f), true)
        block(pulseButton, RectF(572f, 1138f, 788f, 1354f), true)
        block(vibrationButton, RectF(824f, 1138f, 1040f, 1354f), true)
        block(runButton, RectF(423f, 1600f, 657f, 1833f), true)
    }

    /**
     * A scale of 0 or less means no room is available, so nothing past the background is drawn.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); if (designScale <= 0f) return
        canvas.drawBitmap(artwork, null, artworkBounds, bitmapPaint)
        canvas.save()
        canvas.translate(designLeft, designTop)
        canvas.scale(designScale, designScale)
        for (item in dialText) {
            textPaint.textSize = item.textSize
            // Values are drawn at half alpha while paused; the fixed "Vibration" and "Pulse"
            // headings stay fully opaque.
            textPaint.alpha = if (state.running || !item.dimWhenPaused) 255 else 128
            canvas.drawText(item.value, item.x, item.baseline, textPaint)
        }
        // textPaint is shared with makeDialText, so its alpha is put back for the next use.
        textPaint.alpha = 255
        canvas.restore()
    }

    // Shrinks the text size proportionally when the text would be wider than maximumWidth.
    private fun makeDialText(
        value: String,
        centerX: Float,
        baseline: Float,
        maximumSize: Float,
        maximumWidth: Float,
        dimWhenPaused: Boolean = true
    ): DialText {
        // Measures at the largest size. It changes textPaint.textSize, which onDraw sets again for
        // each item before drawing.
        textPaint.textSize = maximumSize
        val measured = textPaint.measureText(value)
        // Shrinks linearly: text 600 units wide at size 54 with a 470 limit becomes 54 × 470 / 600
        // ≈ 42.3, since text width grows in proportion to text size.
        val size = if (measured > maximumWidth) maximumSize * maximumWidth / measured else maximumSize
        return DialText(value, centerX, baseline, size, dimWhenPaused)
    }

    /**
     * All positions and sizes are in design units; onDraw applies the scale, so this only needs to
     * run when the text changes.
     */
    private fun prepareDialText() {
        dialText = listOf(
            makeDialText("NIR:${state.nirPercent}%", 560f, 414f, 54f, 470f),
            makeDialText("RED:${state.redPercent}%", 560f, 484f, 54f, 470f),
            makeDialText(formattedTime, 560f, 618f, 156f, 492f),
            makeDialText("Vibration", 472f, 725f, 46f, 210f, dimWhenPaused = false),
            makeDialText(state.vibrationLabel, 472f, 777f, 46f, 202f),
            makeDialText("Pulse", 669f, 725f, 46f, 166f, dimWhenPaused = false),
            makeDialText(state.pulseLabel, 669f, 777f, 46f, 166f)
        )
    }
    /**
     * Decodes the icon and active icon for one button; the shared backgrounds come from actionIdle
     * and actionActive.
     */
    private fun action(label: String, icon: Int, active: Int, callback: () -> Unit): ArtworkActionButton {
        return ArtworkActionButton(context, label, bitmap(icon), bitmap(active), actionIdle, actionActive).apply {
            // Checks the same two enabled flags as the run button before calling the callback.
            setOnClickListener { if (isEnabled && state.controlsEnabled) callback() }
        }
    }
    /**
     * Each call decodes a new bitmap, so resources used in several places are decoded once and
     * kept in fields.
     */
    private fun bitmap(id: Int): Bitmap = BitmapFactory.decodeResource(resources, id)
    /**
     * Converts dp to pixels with the display density: 48 dp at density 2.75 is 132 px.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density

    companion object {
        /**
         * One full turn of the ring in milliseconds.
         */
        const val RING_REVOLUTION_MS = 4_000L
        private const val DESIGN_WIDTH = 1_080f; private const val DESIGN_HEIGHT = 1_920f
        private const val RING_LAYER_LEFT = 203f; private const val RING_LAYER_TOP = 231f
        private const val RING_LAYER_SIZE = 714f
        /**
         * Negative input becomes 0. Example: 125 gives 02:05, and 6000 gives 100:00, since minutes
         * are not capped at two digits.
         */
        internal fun formatTime(totalSeconds: Int): String {
            val safe = totalSeconds.coerceAtLeast(0)
            return "${(safe / 60).toString().padStart(2, '0')}:${(safe % 60).toString().padStart(2, '0')}"
        }
    }
}
