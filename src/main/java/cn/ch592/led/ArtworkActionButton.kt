/*
 * Draws a button wholly from supplied bitmaps on a 216-unit design square that is scaled to fit
 * the view and centred in it. Pressing swaps in the active background and icon, disabling fades
 * artwork and label to alpha 120, and focus without a press adds a white rounded outline. Each
 * drawable-state change forces a redraw so these swaps show at once.
 */
package cn.ch592.led

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.widget.Button

internal class ArtworkActionButton(
    context: Context,
    label: String,
    private val icon: Bitmap,
    private val activeIcon: Bitmap,
    private val idleBackground: Bitmap,
    private val activeBackground: Bitmap,
) : Button(context) {
    /**
     * Upper limit on the scale: onDraw takes the smallest of this, width/216 and height/216, so a
     * 150×300 view draws at about 0.69 even with designScale 1.
     */
    var designScale: Float = 1f

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        textSize = 30f
    }
    private val feedbackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundBounds = RectF(0f, 0f, 216f, 216f)
    private val feedbackBounds = RectF(3f, 3f, 213f, 213f)

    init {
        text = label
        isAllCaps = false
        // The built-in background and press animation are removed because onDraw paints the whole
        // look itself.
        background = null
        stateListAnimator = null
        minimumWidth = 0
        minimumHeight = 0
        setPadding(0, 0, 0, 0)
        tooltipText = label
    }

    override fun onDraw(canvas: Canvas) {
        val scale = minOf(designScale, width / 216f, height / 216f)
        // An unmeasured view or a non-positive designScale leaves the button undrawn.
        if (scale <= 0f) return

        canvas.save()
        canvas.translate(
            (width - 216f * scale) / 2f,
            (height - 216f * scale) / 2f,
        )
        canvas.scale(scale, scale)

        bitmapPaint.alpha = if (isEnabled) 255 else 120
        val background = if (isPressed) activeBackground else idleBackground
        canvas.drawBitmap(background, null, backgroundBounds, bitmapPaint)

        // The icon is centred horizontally, with its centre at y 81, above the label baseline at y
        // 174.
        val bitmap = if (isPressed) activeIcon else icon
        canvas.drawBitmap(
            bitmap,
            (216f - bitmap.width) / 2f,
            81f - bitmap.height / 2f,
            bitmapPaint,
        )

        labelPaint.alpha = if (isEnabled) 255 else 120
        canvas.drawText(text.toString(), 108f, 174f, labelPaint)

        if (isFocused && !isPressed) {
            feedbackPaint.style = Paint.Style.STROKE
            feedbackPaint.strokeWidth = 4f
            feedbackPaint.color = Color.WHITE
            canvas.drawRoundRect(feedbackBounds, 50f, 50f, feedbackPaint)
        }
        canvas.restore()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }
}
