// Stand-in for the SeekArc widget (com.triggertrap:seekarc): that library is not served here.
// A full circle starting at 12 o'clock: the arc behind, the progress arc over it.
package com.triggertrap.seekarc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Attributes are ignored and touches do nothing here, while the library widget reads its XML
 * attributes and lets the user drag along the arc.
 */
class SeekArc @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        View(context, attrs, defStyleAttr) {

    private val arcPaint = strokePaint(Color.LTGRAY)
    private val progressPaint = strokePaint(Color.rgb(0x33, 0xB5, 0xE5))
    private val oval = RectF()

    /** 0..[MAX]; out-of-range values are clamped. */
    var progress: Int = 0
        set(value) {
            val clamped = value.coerceIn(0, MAX)
            if (clamped != field) {
                field = clamped
                invalidate()
            }
        }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    fun setArcColor(color: Int) {
        arcPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val diameter = minOf(contentWidth, contentHeight) - STROKE_DP * resources.displayMetrics.density
        if (diameter <= 0f) return
        val cx = paddingLeft + contentWidth / 2f
        val cy = paddingTop + contentHeight / 2f
        oval.set(cx - diameter / 2, cy - diameter / 2, cx + diameter / 2, cy + diameter / 2)
        canvas.drawArc(oval, START_ANGLE, 360f, false, arcPaint)
        if (progress > 0) canvas.drawArc(oval, START_ANGLE, 360f * progress / MAX, false, progressPaint)
    }

    private fun strokePaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = STROKE_DP * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    companion object {
        /**
         * Fixed at 10000 with no setMax, while the library's SeekArc defaults to 100 and lets it
         * be set.
         */
        const val MAX = 10000
        private const val START_ANGLE = -90f
        private const val STROKE_DP = 4f
    }
}
