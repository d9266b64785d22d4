// Stand-in for the draglistview library (com.woxthebox), which no registry serves here: a
// RecyclerView whose rows are dragged up and down after a long press.
package com.woxthebox.draglistview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Only the two-argument constructor exists in this stub, so the view can be inflated from XML but
 * not built from a Context alone, which the library's DragListView allows.
 */
class DragListView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val recyclerView = RecyclerView(context)

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                (rv.adapter as DragItemAdapter<*, *>).changeItemPosition(from.adapterPosition, to.adapterPosition)
                return true
            }

            override fun isLongPressDragEnabled() = true

            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(recyclerView)
    }

    fun setLayoutManager(layout: RecyclerView.LayoutManager) {
        recyclerView.layoutManager = layout
    }

    fun setAdapter(adapter: DragItemAdapter<*, *>, hasFixedItemSize: Boolean) {
        recyclerView.setHasFixedSize(hasFixedItemSize)
        recyclerView.adapter = adapter
    }
}
