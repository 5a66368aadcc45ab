/*
 * Draws a divider below each visible RecyclerView child. It insets the divider 16dp past the
 * parent's left and right padding. Its height is the line_divider drawable's intrinsic height.
 * Because the drawing happens in onDrawOver, dividers are painted after, and so on top of, the
 * item views.
 */
package com.ellarel.controllers

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View

import com.ellarel.R

class SimpleDividerItemDecoration(val context: Context) : RecyclerView.ItemDecoration() {
    private var divider: Drawable

    init {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider)
    }

    override fun onDrawOver(c: Canvas?, parent: RecyclerView, state: RecyclerView.State?) {
        //default padding
        val metrics = context.resources.displayMetrics
        // The 16dp converts to pixels for the screen density; at density 2.0 this gives 32px.
        val defaultPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics).toInt()

        val left = parent.paddingLeft + defaultPadding
        val right = parent.width - parent.paddingRight - defaultPadding

        val childCount = parent.childCount
        // The loop covers only the children currently attached to the parent, so off-screen rows
        // get no divider.
        for(i: Int in 0..childCount-1) {
            var child: View = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts just under the child's bottom margin and extends down by the
            // drawable's own height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight
            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }
}
