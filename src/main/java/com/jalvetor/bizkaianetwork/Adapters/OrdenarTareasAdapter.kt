/*
 * Feeds a draggable list of tasks through the draglistview DragItemAdapter, showing each task's
 * title in a row inflated from mLayoutId. The given list of (Long, Task) pairs becomes the
 * library's item list in init, and stable ids come from hashing the entry at each position. Clicks
 * on a row do nothing, and long clicks are reported as consumed; the click interface is stored but
 * not called here.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalvetor.bizkaianetwork.Model.Task
import com.jalvetor.bizkaianetwork.R
import com.woxthebox.draglistview.DragItemAdapter

class OrdenarTareasAdapter(list: ArrayList<Pair<Long, Task>?>, private val mLayoutId: Int,
                           private val mGrabHandleId: Int, private val mDragOnLongPress: Boolean,
                           clickInterface: OrdenarTareasAdapterClickInterface?) :
    DragItemAdapter<Pair<Long, Task>?, OrdenarTareasAdapter.ViewHolder>() {
    var list: ArrayList<Pair<Long, Task>?>
    private var ordenarTareasAdapterClickInterface: OrdenarTareasAdapterClickInterface? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(mLayoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = mItemList.get(position)
        // The !! throws when a list entry is null, which the element type permits.
        val task = item!!.second
        holder.mText.setText(task!!.title)
    }

    override fun getUniqueItemId(position: Int): Long {
        // Equal pairs, or two null entries, produce the same id, because a null hashes to 0.
        return list[position].hashCode().toLong()
    }

    inner class ViewHolder(itemView: View) :
        DragItemAdapter.ViewHolder(itemView, mGrabHandleId, mDragOnLongPress) {
        var mText:TextView

        override fun onItemClicked(view: View) {
        }

        override fun onItemLongClicked(view: View): Boolean {
            return true
        }


        init {
            mText = itemView.findViewById<View?>(R.id.list_item_task_order_titulo_tv) as TextView
        }
    }

    init {
        this.list = list
        // Called in init, before any RecyclerView observes the adapter; RecyclerView rejects
        // changing this flag once observers exist.
        setHasStableIds(true)
        setItemList(this.list)
        ordenarTareasAdapterClickInterface = clickInterface
    }
}
