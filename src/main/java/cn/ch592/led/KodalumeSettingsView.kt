/*
 * Shows one of four belt settings pages as a fixed 1080×1920 artwork bitmap, scaled uniformly to
 * fit and centred, with controls laid over it in the artwork's own coordinates. The constructor
 * and init add a return button plus the page's controls through place, which records each child's
 * design rectangle. onMeasure turns that scale into centring offsets, and onLayout and onDraw both
 * read them so children stay aligned with the art. Every edit flows through updateDraft into
 * draft, may be pushed at once through onLiveChange, and is finally settled by saveAndReturn
 * calling onSave or onCancel. setControlsEnabled locks the page, and locked slider moves are
 * snapped back by restoreLockedProgress.
 */
package cn.ch592.led

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * onLiveChange defaults to a no-op, so callers that only care about the final result can omit it.
 */
class KodalumeSettingsView(
    context: Context,
    private val page: BeltSettingPage,
    private val initial: BeltConfig,
    private val onSave: (BeltConfig) -> Unit,
    private val onCancel: () -> Unit,
    private val onLiveChange: (BeltConfig) -> Unit = {}
) : ViewGroup(context) {

    // Spoken label for the return button; setControlsEnabled puts it back when controls are
    // re-enabled.
    private val returnDescription = "返回并保存${when (page) {
        BeltSettingPage.BRIGHTNESS -> "亮度"
        BeltSettingPage.TIME -> "时间"
        BeltSettingPage.PULSE -> "闪烁"
        BeltSettingPage.VIBRATION -> "震动"
    }}设置"
    // Working copy of the config, compared with initial by equality to decide whether anything
    // changed.
    private var draft = initial
    private var controlsEnabled = true

    fun saveAndReturn() {
        // hasLiveChanges makes a slider moved away and back to its start still end in onSave,
        // because intermediate values already went out through onLiveChange; while locked, the
        // page always cancels, even with edits.
        if (controlsEnabled && (draft != initial || hasLiveChanges)) onSave(draft) else onCancel()
    }

    fun setControlsEnabled(enabled: Boolean) {
        controlsEnabled = enabled
        // Walks every child added through place; the return button stays usable and only its
        // description changes, and labels are skipped.
        for (child in placements.keys) {
            if (child.tag == "return_settings") {
                child.contentDescription = if (enabled) returnDescription
                else "返回，设备未连接，设置不可修改"
                continue
            }
            if (child !is Button && child !is SeekBar) continue
            child.isEnabled = enabled
            child.alpha = if (enabled) 1f else 0.45f
            // Clears the pressed look so a control disabled mid-touch does not stay highlighted.
            if (!enabled) child.isPressed = false
        }
    }

    private fun restoreLockedProgress(bar: SeekBar) {
        // Maps each slider back to the progress that matches draft; the time slider stores minutes
        // minus one, so 600 s gives progress 9.
        val accepted = when (bar.tag) {
            "red_slider" -> draft.redPercent
            "nir_slider" -> draft.nirPercent
            "time_slider" -> draft.durationSeconds / 60 - 1
            "vibration_slider" -> draft.vibrationLevel
            else -> bar.progress
        }
        // The equality check ends the loop, since setting progress fires onProgressChanged again,
        // which calls back here.
        if (bar.progress != accepted) bar.progress = accepted
    }

    // Decoded once at construction for the page chosen in the constructor.
    private val backgroundBitmap: Bitmap = BitmapFactory.decodeResource(
        resources,
        when (page) {
            BeltSettingPage.BRIGHTNESS -> R.drawable.belt_settings_brightness_v124
            BeltSettingPage.TIME -> R.drawable.belt_settings_time_v124
            BeltSettingPage.PULSE -> R.drawable.belt_settings_pulse_v124
            BeltSettingPage.VIBRATION -> R.drawable.belt_settings_vibration_v124
        }
    )
    // Only on the pulse page, onDraw copies this region of the vibration artwork over the pulse
    // background, under the value label placed at the same rectangle 300, 548, 480×120.
    private val cleanValueBitmap = if (page == BeltSettingPage.PULSE) {
        BitmapFactory.decodeResource(resources, R.drawable.belt_settings_vibration_v124)
    } else null
    private val cleanValueBounds = if (page == BeltSettingPage.PULSE) Rect(300, 548, 780, 680) else null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val backgroundBounds = RectF()
    // Insertion-ordered, so measure and layout visit children in the order place added them.
    private val placements = linkedMapOf<View, RectF>()
    // Text sizes in design pixels, multiplied by designScale in onMeasure.
    private val textSizes = mutableMapOf<TextView, Float>()
    // Written in onMeasure and read by onLayout and onDraw, so these are valid only after a
    // measure pass.
    private var designScale = 1f
    private var leftOffset = 0f
    private var topOffset = 0f
    // Set once any value has been sent live and never reset.
    private var hasLiveChanges = false

    init {
        // A ViewGroup skips onDraw by default; without this the artwork would not be painted.
        setWillNotDraw(false)
        setBackgroundColor(Color.BLACK)
        // Per-page return-button positions that line up with each artwork.
        val returnX = when (page) {
            BeltSettingPage.BRIGHTNESS -> BRIGHTNESS_RETURN_X
            BeltSettingPage.TIME -> TIME_RETURN_X
            BeltSettingPage.PULSE -> PULSE_RETURN_X
            BeltSettingPage.VIBRATION -> VIBRATION_RETURN_X
        }
        val returnY = when (page) {
            BeltSettingPage.BRIGHTNESS, BeltSettingPage.TIME -> RETURN_Y
            BeltSettingPage.PULSE, BeltSettingPage.VIBRATION -> PULSE_VIBRATION_RETURN_Y
        }
        val returnButton = ArtworkReturnButton(context).apply {
            tag = "return_settings"
            contentDescription = returnDescription
            setOnClickListener { saveAndReturn() }
        }
        place(
            returnButton,
            returnX,
            returnY,
            RETURN_SIZE,
            RETURN_SIZE
        )

        when (page) {
            BeltSettingPage.BRIGHTNESS -> brightness()
            BeltSettingPage.TIME -> time()
            BeltSettingPage.PULSE -> pulse()
            BeltSettingPage.VIBRATION -> vibration()
        }
    }

    val settingPage: BeltSettingPage get() = page

    private fun updateDraft(next: BeltConfig) {
        // Ignores input while locked and identical values, so repeated callbacks with the same
        // progress send nothing.
        if (!controlsEnabled || next == draft) return
        draft = next
        // 时间页不做实时下发，只在保存时提交。
        if (page != BeltSettingPage.TIME) {
            hasLiveChanges = true
            onLiveChange(next)
        }
    }

    // Two 0–100 sliders. Labels are created first so the slider callbacks can update them, but
    // added last, so they draw above the lower part of each slider where the rectangles overlap.
    private fun brightness() {
        val redValue = label("${draft.redPercent}%", 54f)
        val nirValue = label("${draft.nirPercent}%", 54f)
        slider(
            name = "660 nm RED PWM",
            maxValue = 100,
            value = draft.redPercent,
            changed = { value ->
                updateDraft(draft.copy(redPercent = value))
                redValue.text = "$value%"
            }
        ).also {
            it.tag = "red_slider"
            it.roundedFill = true
            place(it, 243f, 585f, 183f, 836f)
        }
        slider(
            name = "850 nm NIR PWM",
            maxValue = 100,
            value = draft.nirPercent,
            changed = { value ->
                updateDraft(draft.copy(nirPercent = value))
                nirValue.text = "$value%"
            }
        ).also {
            it.tag = "nir_slider"
            it.roundedFill = true
            place(it, 676f, 583f, 183f, 836f)
        }
        place(redValue, 243f, 1280f, 183f, 80f)
        place(nirValue, 676f, 1280f, 183f, 80f)
    }

    // Progress 0–59 stands for 1–60 minutes: progress 29 stores 1800 s and shows "30MIN". The
    // label truncates durationSeconds, so 90 s reads "1MIN".
    private fun time() {
        val value = label("${draft.durationSeconds / 60}MIN", 62f)
        val timeSlider = slider(
            name = "Time, minutes",
            maxValue = 59,
            value = draft.durationSeconds / 60 - 1,
            changed = { progress ->
                updateDraft(draft.copy(durationSeconds = (progress + 1) * 60))
                value.text = "${progress + 1}MIN"
            }
        ).also {
            it.tag = "time_slider"
            it.roundedFill = true
            place(it, 306f, 513f, 183f, 836f)
        }
        place(value, 564f, 853f, 260f, 150f)
        val plus = ArtworkTimeStepButton(context, true).also {
            it.tag = "time_plus"
            it.setOnClickListener {
                if (controlsEnabled && it.isEnabled) {
                    // Setting progress fires the slider listener, so draft and the label update
                    // through the same path as dragging; steps stop at 59 and 0.
                    timeSlider.progress = (timeSlider.progress + 1).coerceAtMost(59)
                }
            }
        }
        place(plus, 609f, 525f, 170f, 158f)
        val minus = ArtworkTimeStepButton(context, false).also {
            it.tag = "time_minus"
            it.setOnClickListener {
                if (controlsEnabled && it.isEnabled) {
                    timeSlider.progress = (timeSlider.progress - 1).coerceAtLeast(0)
                }
            }
        }
        place(minus, 609f, 1178f, 170f, 158f)
    }

    // Three fixed choices, 0 (shown as OFF), 10 and 40 Hz. The first two are placed side by side
    // and the third full width below.
    private fun pulse() {
        val valueText = label(if (draft.pulseHz == 0) "OFF" else "${draft.pulseHz}Hz", 62f)
        place(valueText, 300f, 548f, 480f, 120f)
        // Filled during the loop and read only when clicked, so each handler sees all three
        // buttons when it re-marks the selection.
        val buttons = mutableListOf<Pair<Button, Int>>()
        listOf(0, 10, 40).forEachIndexed { index, hz ->
            val label = if (hz == 0) "OFF" else "${hz}Hz"
            val button = ArtworkPulseButton(context, label).also {
                it.tag = "pulse_$hz"
                it.setOnClickListener {
                    if (!controlsEnabled || !it.isEnabled) return@setOnClickListener
                    updateDraft(draft.copy(pulseHz = hz))
                    valueText.text = label
                    buttons.forEach { (item, value) ->
                        val itemLabel = if (value == 0) "OFF" else "${value}Hz"
                        select(item, value == hz, "闪烁 $itemLabel")
                    }
                }
            }
            buttons += button to hz
            // If draft.pulseHz matches none of the three, no button starts selected, though the
            // label still shows that value.
            select(button, draft.pulseHz == hz, "闪烁 $label")
            if (index < 2) {
                val x = if (index == 0) 155f else 579f
                place(button, x, 719f, 368f, 348f)
            } else place(button, 155f, 1132f, 785f, 349f)
        }
    }

    private fun vibration() {
        // Progress is set before the listener is attached, so the starting value does not count as
        // an edit; level 0 is described as off.
        val strength = VibrationStrengthSlider(context).also {
            it.tag = "vibration_slider"
            it.progress = draft.vibrationLevel
            it.contentDescription = "震动强度，${it.progress}档${if (it.progress == 0) "，关闭" else ""}，向左滑到起点关闭"
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // A locked bar is snapped back to draft instead of changing it.
                    if (!controlsEnabled || !bar.isEnabled) {
                        restoreLockedProgress(bar)
                        return
                    }
                    updateDraft(draft.copy(vibrationLevel = progress))
                    it.contentDescription = "震动强度，${progress}档${if (progress == 0) "，关闭" else ""}，向左滑到起点关闭"
                    it.invalidate()
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
        place(strength, 120f, 850f, 760f, 200f)
    }

    private fun select(button: Button, selected: Boolean, description: String) {
        button.isSelected = selected
        button.contentDescription = "$description${if (selected) "，已选中" else ""}"
        button.invalidate()
    }

    private fun slider(
        name: String,
        maxValue: Int,
        value: Int,
        changed: (Int) -> Unit
    ): VerticalParameterSlider {
        // max and progress are set before the listener, so the initial value never reaches
        // changed.
        return VerticalParameterSlider(context).apply {
            max = maxValue
            progress = value
            // Names starting with "Time" announce progress plus one so the spoken value is in
            // minutes.
            contentDescription = "$name: ${if (name.startsWith("Time")) value + 1 else value}"
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // While locked, restoreLockedProgress resets the bar; the re-entrant call
                    // finds progress already equal and stops.
                    if (!controlsEnabled || !bar.isEnabled) {
                        restoreLockedProgress(bar)
                        return
                    }
                    // Description is updated before changed runs, and changed updates draft and
                    // the value label.
                    this@apply.contentDescription = "$name: ${if (name.startsWith("Time")) progress + 1 else progress}"
                    changed(progress)
                    this@apply.invalidate()
                }
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        }
    }

    private fun label(text: String, designTextSize: Float): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        includeFontPadding = false
        textSizes[this] = designTextSize
    }

    private fun place(view: View, x: Float, y: Float, width: Float, height: Float) {
        placements[view] = RectF(x, y, x + width, y + height)
        addView(view)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Picks the smaller ratio so the whole design fits: a 1080×2400 view gives scale 1.0,
        // leftOffset 0 and topOffset (2400−1920)/2 = 240.
        designScale = minOf(width / DESIGN_WIDTH, height / DESIGN_HEIGHT)
        leftOffset = (width - DESIGN_WIDTH * designScale) / 2f
        topOffset = (height - DESIGN_HEIGHT * designScale) / 2f
        // Each child is forced to exactly its scaled rectangle, and labels get scaled pixel text
        // sizes, for example 62 at scale 0.5 becomes 31 px.
        placements.forEach { (child, bounds) ->
            child.measure(
                MeasureSpec.makeMeasureSpec((bounds.width() * designScale).roundToInt(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((bounds.height() * designScale).roundToInt(), MeasureSpec.EXACTLY)
            )
            (child as? TextView)?.let { text ->
                textSizes[text]?.let { text.setTextSize(TypedValue.COMPLEX_UNIT_PX, it * designScale) }
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        placements.forEach { (child, bounds) ->
            val left = (leftOffset + bounds.left * designScale).roundToInt()
            val top = (topOffset + bounds.top * designScale).roundToInt()
            // Uses the sizes from onMeasure and rounds only the origin, so a child may sit up to a
            // pixel off its unrounded edge.
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Applies the same offset and scale as onLayout, so the artwork and children share one
        // coordinate space.
        canvas.save()
        canvas.translate(leftOffset, topOffset)
        canvas.scale(designScale, designScale)
        // Reuses one RectF per draw instead of allocating, and stretches the bitmap over the full
        // design rectangle.
        backgroundBounds.set(0f, 0f, DESIGN_WIDTH, DESIGN_HEIGHT)
        canvas.drawBitmap(backgroundBitmap, null, backgroundBounds, paint)
        cleanValueBounds?.let { bounds ->
            cleanValueBitmap?.let {
                backgroundBounds.set(bounds)
                // Copies the same rectangle from the second bitmap onto the same spot in design
                // coordinates.
                canvas.drawBitmap(it, bounds, backgroundBounds, paint)
            }
        }
        canvas.restore()
    }

    companion object {
        /**
         * Every placement and constant below is in these design pixels, not screen pixels.
         */
        private const val DESIGN_WIDTH = 1080f
        private const val DESIGN_HEIGHT = 1920f
        private const val RETURN_SIZE = 233f
        private const val BRIGHTNESS_RETURN_X = 425f
        private const val TIME_RETURN_X = 393f
        private const val PULSE_RETURN_X = 431f
        private const val VIBRATION_RETURN_X = 426f
        private const val RETURN_Y = 1526f
        private const val PULSE_VIBRATION_RETURN_Y = 1524f
    }
}
