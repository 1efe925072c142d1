/*
 * Shows a four-step setting (0 to 3) as a row of lit pill segments, one per level, drawn in
 * coordinates from a 760x200 design scaled to the view. Touch maps the finger's x into design
 * units and rounds it to the nearest level. Each change calls invalidate, so onDraw repaints from
 * the new progress.
 */
package cn.ch592.led

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import kotlin.math.roundToInt

class VibrationStrengthSlider(context: Context) : SeekBar(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    init {
        setMax(3)
        keyProgressIncrement = 1
        isFocusable = true
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        setPadding(0, 0, 0, 0)
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onDraw(canvas: Canvas) {
        // Segments are laid out on a 760x200 design and scaled to the view size
        val sx = width / 760f
        val sy = height / 200f
        paint.color = Color.rgb(222, 89, 53)

        // At progress 0 the range is empty and nothing is drawn.
        for (level in 1..progress) {
            // Segments start at design x 113, 334 and 555, each 159 wide and 221 apart.
            val left = 111f + (level - 1) * 221f
            bounds.set(
                (left + 2f) * sx,
                72f * sy,
                (left + 161f) * sx,
                124f * sy
            )
            val radius = 28.5f
            // The corner radius is scaled separately on each axis, so corners become elliptical
            // when the view's aspect differs from 760x200.
            canvas.drawRoundRect(bounds, radius * sx, radius * sy, paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
            }

            MotionEvent.ACTION_MOVE -> Unit
            MotionEvent.ACTION_UP -> {
                isPressed = false
                // The parent may intercept again once the gesture ends or is cancelled.
                parent?.requestDisallowInterceptTouchEvent(false)
            }

            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                return true
            }

            else -> return true
        }

        val designX = event.x * 760f / width.coerceAtLeast(1)
        // The 28.5 offset shifts the rounding points. Design x 300 gives 328.5/221 ≈ 1.49, which
        // is level 1. Design x 400 gives ≈ 1.94, which is level 2. Any x left of the first segment
        // gives 0.
        progress = ((designX + 28.5f) / 221f)
            .roundToInt()
            .coerceIn(0, max)
        invalidate()
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
