/*
 * Shows a list of needs as checkbox rows broken up by section headers, and keeps the user's picks
 * in Globals.needsTemp as list positions. Entries whose id is null are drawn as header titles, and
 * every other entry gets a checkbox. The constructor builds checklist with one flag per position
 * and seeds both checklist and needsTemp from Globals.selectedNeedsOffers by matching ids, so that
 * list must be set before the adapter is built. getView then draws each checkbox from checklist,
 * and the checkbox listener keeps checklist and needsTemp in step as the user ticks boxes.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Need
import com.jalvetor.bizkaianetwork.R

class NeedsSeleccionCheckAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Need>) : ArrayAdapter<Need>(ctx, resource, objects) {
    private val mInflater: LayoutInflater =  LayoutInflater.from(ctx)
    private val needArrayList : ArrayList<Need>
    private val original : ArrayList<Need>
    var width: Int = 0
    var height: Int = 0
    var oldsize : Int = 0
    /**
     * Runs parallel to needArrayList: index i is true while row i is ticked. Rows are inflated
     * fresh on each call, so this list is what restores a tick when a row is drawn again.
     */
    private val checklist = ArrayList<Boolean>()


    init {
        needArrayList = objects
        original = objects
        val dm = context.resources.displayMetrics
        width = dm.widthPixels
        height = dm.heightPixels
        for (i in needArrayList.indices) {
            checklist.add(false);
        }

        // Mark the needs that were already selected. A rebuilt list starts needsTemp over from them.
        Globals.needsTemp!!.clear()
        for (i in Globals.selectedNeedsOffers!!) {
            for (n in objects) {
                if (i.id == n.id) {
                    // For example, a selected need with id 7 found at index 3 sets checklist[3] to
                    // true and adds 3 to needsTemp.
                    checklist.set(objects.indexOf(n), true);
                    Globals.needsTemp!!.add(objects.indexOf(n));
                }
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (needArrayList.size!=0) {
            var need = needArrayList[position]
            if (need.id == null) {
                convertView = mInflater.inflate(R.layout.list_item_listview_section, null)
                val title = convertView.findViewById(R.id.list_item_listview_section_title_tv) as TextView
                title.text = need.title
            } else {
                convertView = mInflater.inflate(R.layout.list_item_need_seleccion_check, null)
                val title = convertView.findViewById(R.id.list_item_need_seleccion_title_tv) as TextView
                title.text = need.title
                val cb = convertView.findViewById(R.id.list_item_need_seleccion_cb) as CheckBox
                // The checkbox state is set before the listener is attached, so setting isChecked
                // here leaves needsTemp unchanged.
                if(checklist[position]){
                    cb.isChecked = true
                }
                else{
                    cb.isChecked = false
                }
                cb.setOnCheckedChangeListener { _, isChecked ->
                    if (cb.isChecked) {
                        Globals.needsTemp!!.add(position);
                        checklist.set(position, true);
                    } else {
                        checklist.set(position, false);
                        // Removes every entry equal to position, not just the first one.
                        var iter = Globals.needsTemp!!.iterator();
                        while (iter.hasNext()) {
                            var value = iter.next();
                            if (value == position)
                                iter.remove();
                        }
                    }
                }
            }
        }
        return convertView!!
    }

    override fun getItem(position: Int): Need {
        return needArrayList[position]
    }

    override fun getCount(): Int {
        return needArrayList.size
    }
}
