/*
 * Draws a SeekBar as an upright capsule with a dark track, an accent fill rising from the bottom
 * in proportion to progress/max, and an outline on top. Touch input sets progress from the
 * finger's height, so the top edge maps to max and the bottom to 0. Each change calls invalidate,
 * so onDraw repaints from the new progress.
 */
package cn.ch592.led

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.widget.SeekBar
import kotlin.math.roundToInt

class VerticalParameterSlider(context: Context) : SeekBar(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private val fillBounds = RectF()
    private val clipPath = Path()
    /**
     * When true, the fill's top edge is drawn as a half-round cap instead of a flat line.
     */
    var roundedFill = false

    init {
        keyProgressIncrement = 1
        isFocusable = true
        setPadding(0, 0, 0, 0)
    }

    override fun onDraw(canvas: Canvas) {
        // Stroke width is proportional to the view width (4 units on a 183-unit design)
        val stroke = width * 4f / 183f
        // Insetting by half the stroke keeps the outline inside the view, so at width 183 the
        // bounds start at 2 and end 2 short of each edge.
        bounds.set(stroke / 2f, stroke / 2f, width - stroke / 2f, height - stroke / 2f)
        val radius = width / 2f
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(64, 32, 25)
        canvas.drawRoundRect(bounds, radius, radius, paint)

        // Save and restore confine the capsule clip to the fill, so the outline drawn afterwards
        // is not clipped.
        canvas.save()
        clipPath.rewind()
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW)
        canvas.clipPath(clipPath)
        // Guarding max against zero avoids a division by zero. With bounds height 200 and progress
        // 30 of 100, the fill is 60 high.
        val fillHeight = bounds.height() * progress / max.coerceAtLeast(1)
        paint.color = Color.rgb(222, 89, 53)
        if (roundedFill && fillHeight > 0f) {
            val arcRadius = bounds.width() / 2f
            // The rectangle runs one arc radius past the bottom, so only its top corners show as
            // rounded and the clip trims the rest.
            fillBounds.set(
                bounds.left,
                bounds.bottom - fillHeight,
                bounds.right,
                bounds.bottom + arcRadius
            )
            canvas.drawRoundRect(fillBounds, arcRadius, arcRadius, paint)
        } else if (fillHeight > 0f) {
            canvas.drawRect(
                bounds.left,
                bounds.bottom - fillHeight,
                bounds.right,
                bounds.bottom,
                paint
            )
        }
        canvas.restore()

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        canvas.drawRoundRect(bounds, radius, radius, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled slider ignores touches, and the parent can handle them instead.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This stops a scrolling parent from taking the drag once it starts.
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
            }

            MotionEvent.ACTION_UP -> {
                isPressed = false
            }

            MotionEvent.ACTION_CANCEL -> {
                isPressed = false
                // A cancelled gesture returns before the position update, so progress keeps its
                // last value.
                return true
            }
        }
        // Y is inverted so the top means full. With height 200 and y 50, normalized is 0.75, which
        // gives 75 of max 100. Touches outside the view are clamped by coerceIn.
        val normalized = 1f - (event.y / height.coerceAtLeast(1))
        progress = (normalized * max).roundToInt().coerceIn(0, max)
        invalidate()
        // Click fires only after the released position is applied.
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
