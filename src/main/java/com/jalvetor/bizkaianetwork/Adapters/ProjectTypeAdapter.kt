/*
 * Shows project types as rows with a checkbox, where at most one type counts as the current
 * choice, kept in Globals.projectTypePicker. checklist holds one flag per item in list order and
 * is seeded in init from any choice already in Globals. Ticking a box stores that type globally,
 * clears every flag, then re-marks items with the same id. Unticking clears the global choice.
 * notifyDataSetChanged then redraws every row from checklist.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.Filterable
import android.widget.TextView

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.ProjectType
import com.jalvetor.bizkaianetwork.R

class ProjectTypeAdapter(ctx: Context, private val resource:Int, obj: ArrayList<ProjectType>) :
        ArrayAdapter<ProjectType>(ctx, resource, obj),
        Filterable {
    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    private val arrayList:ArrayList<ProjectType>? = obj
    private val original:ArrayList<ProjectType> = obj
    var oldsize = 0
    var width: Int
    var height: Int
    /**
     * Has the same length and order as arrayList, because init adds one false per item.
     */
    private val checklist = ArrayList<Boolean>()

    override fun getView(position:Int, convertView:View?, parent:ViewGroup):View {
        var convertView = convertView
        if (arrayList!!.size != 0) {
            val projectType: ProjectType = arrayList[position]
            val view = mInflater.inflate(resource, null)
            val title: TextView = view.findViewById(R.id.list_item_project_type_title_tv)
            title.text = projectType.title
            val checkBox = view.findViewById(R.id.list_item_project_type_cb) as CheckBox
            // The state is restored before the listener is attached, so binding a row does not
            // fire the selection logic.
            if (checklist[position]) {
                checkBox.isChecked = true
            } else {
                checkBox.isChecked = false
            }
            checkBox.setOnCheckedChangeListener {buttonView: CompoundButton?, isChecked: Boolean ->
                if (checkBox.isChecked) {
                    Globals.projectTypePicker = projectType
                    // Clears all flags first, so a previously checked row shows unchecked after
                    // the redraw.
                    for(i in 0 until checklist.size) {
                        checklist[i] = false
                    }
                    // Marks every item whose id equals the chosen one. For example, with items of
                    // ids 2, 5 and 5 and id 5 chosen, both id-5 rows end up checked.
                    for(r in arrayList) {
                        if (Globals.projectTypePicker!!.id == r.id) {
                            checklist[arrayList.indexOf(r)] = true
                        }
                    }
                    checklist[position] = true
                    // Redraws all rows, because another row's checkbox may have changed.
                    notifyDataSetChanged()
                } else {
                    // Unticking removes the shared global choice and clears only this row's flag.
                    Globals.projectTypePicker = null
                    checklist[position] = false
                    notifyDataSetChanged()
                }
            }
            convertView = view
        }

        // Throws NullPointerException when the list is empty and no convertView was supplied.
        return convertView!!
    }

    override fun getItem(position:Int):ProjectType {
        return arrayList!![position]
    }

    override fun getCount():Int {
        return if (arrayList == null) 0 else arrayList.size
    }

    init {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        width = metrics.widthPixels
        height = metrics.heightPixels

        for(p in obj) {
            checklist.add(false)
        }
        // Restores an earlier choice. If projectTypePicker has id 3, every item with id 3 starts
        // checked.
        if (Globals.projectTypePicker != null) {
            for(p in obj) {
                if (Globals.projectTypePicker!!.id == p.id) {
                    checklist[obj.indexOf(p)] = true
                }
            }
        }
    }
}
