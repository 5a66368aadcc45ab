package com.ellarel.views

import android.content.Context
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * A TextView that shrinks its text, down to a third of the size it was given, until the text fits
 * its width.
 */
class AutoResizeTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    /**
     * Read once at construction, before any shrinking, so it stays the upper bound of every fit.
     */
    private val maxTextSize = textSize

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // New text may need another size, which onLayout works out.
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val available = width - paddingLeft - paddingRight
        // Before the first layout, or with padding as wide as the view, there is no width to fit.
        if (available <= 0) return
        val measure = TextPaint(paint).apply { textSize = maxTextSize }
        var size = maxTextSize
        // Steps down 1 px at a time: from 48 px it stops at 16 px, even if the text still
        // overflows.
        while (size > maxTextSize / 3 && measure.measureText(text.toString()) > available) {
            size -= 1f
            measure.textSize = size
        }
        // Only a changed size is set, as setting it asks for another layout.
        if (size != textSize) setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
