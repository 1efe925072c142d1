/*
 * Plus or minus step button: the flag picks the glyph and the content description. Only while
 * pressed does it draw a translucent rounded rectangle with a corner radius of 45/170 of the
 * width.
 */
package cn.ch592.led

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color

internal class ArtworkTimeStepButton(
    context: Context,
    private val increasing: Boolean,
) : ArtworkButton(context) {
    init {
        setText(if (increasing) "+" else "−")
        contentDescription = if (increasing) "增加一分钟" else "减少一分钟"
    }

    override fun onDraw(canvas: Canvas) {
        if (!isPressed) return
        artworkPaint.color = Color.argb(90, 222, 89, 53)
        artworkBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(artworkBounds, width * 45f / 170f, width * 45f / 170f, artworkPaint)
    }
}
