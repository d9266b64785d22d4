/*
 * Shows interests as rows with a title and a checkbox, with the user's already enabled interests
 * ticked from the start. Construction fills checklist with false for each item. It then marks each
 * item whose id matches an enabled entry in Globals.userInterests and adds that item's position to
 * Globals.interestsTemp, so both globals must be non-null before the adapter is built. After that,
 * getView restores each checkbox from checklist, and toggling a box keeps checklist and
 * Globals.interestsTemp in step.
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
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.R
import java.util.Objects

class InteresesSeleccionCheckAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Interest>) : ArrayAdapter<Interest>(ctx, resource, objects) {

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    var oldsize: Int = 0
    private val arrayList: ArrayList<Interest>
    private val original: ArrayList<Interest>
    var width: Int = 0
    var height: Int = 0

    // Checked state of each row, by position
    private val checklist: ArrayList<Boolean>

    override fun getCount(): Int {
        return arrayList.size
    }

    override fun getItem(position: Int): Interest? {
        return arrayList[position]
    }


    init {

        this.arrayList = objects
        this.original = objects

        val displaymetrics = context.resources.displayMetrics
        this.width = displaymetrics.widthPixels
        this.height = displaymetrics.heightPixels

        checklist = ArrayList()
        for (i in objects) {
            checklist.add(false)
        }

        // Pre-check the interests the user already has enabled
        for (ui in Globals.userInterests!!) {
            for (i in objects) {
                // Example: if Globals.userInterests holds an enabled interest with id 7 and
                // objects[2] has id 7, then checklist[2] becomes true and 2 is added to
                // Globals.interestsTemp. A match whose is_user_enabled is false leaves the row
                // unticked.
                if (Objects.equals(ui.id, i.id) && ui.is_user_enabled!!) {
                    // indexOf returns the first item equal to i, which is i's own position unless
                    // an equal item appears earlier in the list.
                    checklist[objects.indexOf(i)] = true
                    Globals.interestsTemp!!.add(objects.indexOf(i))
                }

            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (arrayList.size != 0) {

            val actual_interest = arrayList[position]

            convertView = mInflater.inflate(resource, null)

            val titleTW = convertView.findViewById<TextView>(R.id.list_item_intereses_seleccion_title_tv)

            titleTW.text = actual_interest.title

            val checkBox = convertView.findViewById<CheckBox>(R.id.list_item_intereses_seleccion_cb)

            // The state is applied before any listener exists, so restoring a pre-checked row does
            // not add its position to Globals.interestsTemp a second time.
            if (checklist[position])
                checkBox.isChecked = true
            else
                checkBox.isChecked = false

            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (checkBox.isChecked) {
                    Globals.interestsTemp!!.add(position)
                    checklist[position] = true
                } else {
                    checklist[position] = false
                    // Removes every entry equal to this position; on a pre-checked row this also
                    // clears the entry added during construction.
                    val iter = Globals.interestsTemp!!.iterator()
                    while (iter.hasNext()) {
                        val value = iter.next()
                        if (Objects.equals(value, position)) {
                            iter.remove()
                        }
                    }
                }

            }

        }

        return convertView!!
    }

}
