/*
 * Backs a drag-to-reorder list of task groups on top of the draglistview DragItemAdapter. The
 * constructor hands the list of (Long, TaskGroup) pairs to setItemList and turns on stable ids.
 * Binding reads each row's group title from the library's mItemList, while getUniqueItemId hashes
 * the entry at the same position in the list held here. The ViewHolder passes the grab handle id
 * and the long-press flag to the library, which performs the dragging.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalvetor.bizkaianetwork.Model.TaskGroup
import com.jalvetor.bizkaianetwork.R
import com.woxthebox.draglistview.DragItemAdapter

class OrdenarGruposAdapter(list: ArrayList<Pair<Long, TaskGroup?>?>?, private val mLayoutId: Int,
                           private val mGrabHandleId: Int, private val mDragOnLongPress: Boolean,
                           clickInterface: OrdenarGruposAdapterClickInterface?) :
    DragItemAdapter<Pair<Long, TaskGroup?>?, OrdenarGruposAdapter.ViewHolder>() {
    var list: ArrayList<Pair<Long, TaskGroup?>?>?
    private var ordenarGruposAdapterClickInterface:OrdenarGruposAdapterClickInterface? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(mLayoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val item = mItemList.get(position)
        // Both !! throw if an entry or its TaskGroup is null, although the list type allows both.
        val group = item!!.second
        holder.mText.setText(group!!.title)
    }

    /**
     * The id is the pair's hashCode, so equal pairs share an id, and a null entry gives 0.
     */
    override fun getUniqueItemId(position: Int): Long {
        return list!![position].hashCode().toLong()
    }

    inner class ViewHolder(itemView: View) :
        DragItemAdapter.ViewHolder(itemView, mGrabHandleId, mDragOnLongPress) {
        var mText:TextView

        override fun onItemClicked(view: View) {

        }

        /**
         * Returning true reports the long click as consumed.
         */
        override fun onItemLongClicked(view: View): Boolean {
            return true
        }


        init {
            mText = itemView.findViewById<View?>(R.id.list_item_task_group_order_titulo_tv) as TextView
        }
    }

    init {
        this.list = list
        setHasStableIds(true)
        setItemList(this.list)
        this.ordenarGruposAdapterClickInterface = clickInterface
    }
}
