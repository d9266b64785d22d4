/*
 * Cancels underlining for spanned text by clearing the paint's underline flag at draw time.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.text.TextPaint
import android.text.style.UnderlineSpan

internal class SinSubrayadoSpan : UnderlineSpan() {
    override fun updateDrawState(tp: TextPaint) {
        tp.isUnderlineText = false
    }
}
