package com.evsatra.buddy.util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView

/**
 * Small view helpers for the code-built UI: dp to pixels, rounded backgrounds and text labels.
 */
object Ui {

    /** [value] dp in whole pixels for this context's display density. */
    fun dp(context: Context, value: Int): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics))

    /** A filled rectangle with [radius] px corners and, when [strokeWidth] > 0, an outline. */
    fun rounded(fill: Int, radius: Int, strokeColor: Int = 0, strokeWidth: Int = 0): Drawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius.toFloat()
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }

    /** A TextView showing [text] at [sizeSp] in [color], optionally bold. */
    fun label(context: Context, text: String, sizeSp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
}
