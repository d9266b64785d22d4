/*
 * Finds the link under the finger when a touch ends, by turning the tap point into a text offset;
 * every other touch is left to LinkMovementMethod.
 */
package com.jalvetor.bizkaianetwork.Utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Hands a tapped link's url to the listener first; when it returns false the link opens as usual.
 */
class InternalLinkMovementMethod(private val listener: OnLinkClickedListener) : LinkMovementMethod() {

    interface OnLinkClickedListener {
        fun onLinkClicked(url: String): Boolean
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val layout = widget.layout
            // Shifts the tap into the text layout's frame: padding is subtracted and scroll is
            // added, so a scrolled TextView still hits the right line.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
            val spans = buffer.getSpans(off, off, URLSpan::class.java)
            // Only the first URLSpan at that offset is offered to the listener.
            if (spans.isNotEmpty() && listener.onLinkClicked(spans[0].url)) return true
        }
        return super.onTouchEvent(widget, buffer, event)
    }
}
