package com.jalvetor.bizkaianetwork.Utils

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/** A ListView that shows all its rows at full height, for lists inside a scrolling page. */
class MyListView : ListView {

    constructor(context: Context?) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
