/*
 * Base for buttons that paint their own artwork. Its init clears minimum sizes, padding,
 * background and all-caps so onDraw gets the full bounds, and each state change redraws.
 */
package cn.ch592.led

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.Button

internal abstract class ArtworkButton(context: Context) : Button(context) {
    protected val artworkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val artworkBounds = RectF()

    init {
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(0, 0, 0, 0)
        setBackgroundColor(Color.TRANSPARENT)
        isAllCaps = false
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }
}
