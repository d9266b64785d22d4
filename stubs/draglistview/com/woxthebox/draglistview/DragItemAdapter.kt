// Stand-in for the draglistview library (com.woxthebox), which no registry serves here: only the
// members the app calls. Rows are reordered in place in the list handed to setItemList.
package com.woxthebox.draglistview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class DragItemAdapter<T, VH : DragItemAdapter.ViewHolder> : RecyclerView.Adapter<VH>() {

    protected var mItemList: MutableList<T> = ArrayList()

    fun setItemList(itemList: MutableList<T>?) {
        mItemList = itemList ?: ArrayList()
        notifyDataSetChanged()
    }

    abstract fun getUniqueItemId(position: Int): Long

    override fun getItemId(position: Int): Long = getUniqueItemId(position)

    override fun getItemCount(): Int = mItemList.size

    override fun onBindViewHolder(holder: VH, position: Int) {}

    /** Moves the row at [from] to [to] in the list itself. */
    fun changeItemPosition(from: Int, to: Int) {
        mItemList.add(to, mItemList.removeAt(from))
        notifyItemMoved(from, to)
    }

    /** The grab handle and the long-press flag are taken as the app passes them; any row drags on a long press. */
    open class ViewHolder(itemView: View, handleResId: Int, dragOnLongPress: Boolean) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { onItemClicked(it) }
            itemView.setOnLongClickListener { onItemLongClicked(it) }
        }

        open fun onItemClicked(view: View) {}

        open fun onItemLongClicked(view: View): Boolean = false
    }
}
