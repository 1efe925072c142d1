/*
 * Draws nothing until pressed, then a translucent orange-red disc spanning the shorter side and
 * centred in the view.
 */
package cn.ch592.led

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color

internal class ArtworkReturnButton(context: Context) : ArtworkButton(context) {
    override fun onDraw(canvas: Canvas) {
        if (!isPressed) return
        artworkPaint.color = Color.argb(80, 222, 89, 53)
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, artworkPaint)
    }
}
