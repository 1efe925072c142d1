/*
 * Shows nothing unless selected or pressed, then fills the view with an orange-red rounded
 * rectangle and centres the caption in white. Both are sized against a 348-unit reference height.
 */
package cn.ch592.led

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

internal class ArtworkPulseButton(
    context: Context,
    caption: String,
) : ArtworkButton(context) {
    init { setText(caption) }

    override fun onDraw(canvas: Canvas) {
        if (!isSelected && !isPressed) return
        artworkPaint.color = Color.rgb(222, 89, 53)
        artworkBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        val radius = height * 80f / 348f
        canvas.drawRoundRect(artworkBounds, radius, radius, artworkPaint)
        artworkPaint.color = Color.WHITE
        artworkPaint.textSize = height * 72f / 348f
        artworkPaint.textAlign = Paint.Align.CENTER
        // Subtracting half of ascent plus descent centres the glyphs vertically; at height 348 the
        // text size is 72 and the corner radius 80.
        val baseline = height / 2f - (artworkPaint.ascent() + artworkPaint.descent()) / 2f
        canvas.drawText(text.toString(), width / 2f, baseline, artworkPaint)
    }
}
