/*
 * Shows each shared File as a list row holding either an image preview or the file's type written
 * in upper case, plus its name. getView inflates a new row and chooses the branch from is_image.
 * getItem and getCount index the same list that is passed to ArrayAdapter.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.File
import com.jalvetor.bizkaianetwork.R

import java.util.Locale

// arrayList es una referencia al original
class FilesAdapter(ctx: Context,
                   private val resource: Int,
                   private val arrayList: ArrayList<File>
): ArrayAdapter<File>(ctx, resource, arrayList), Filterable{

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    private val original: ArrayList<File> = arrayList
    var oldsize: Int = 0

    var width: Int
    var height: Int

    init {
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }

    /**
     * Image files show a Picasso thumbnail loaded from item.url with the text label hidden; other
     * files hide the image and show the type, for example "pdf" shown as "PDF".
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var cv = convertView
        if(arrayList.size != 0){

            val item = arrayList[position]
            // Because every row is inflated fresh, visibility set to GONE in one branch never
            // leaks into another item's row.
            cv = mInflater.inflate(resource, null)

            val iconIv = cv.findViewById<ImageView>(R.id.list_item_file_iv)
            val fileTv = cv.findViewById<TextView>(R.id.list_item_file_tv)

            // is_image must be non-null, since a null value throws before either branch runs.
            if (item.is_image!!) {
                fileTv.visibility = View.GONE

                Picasso.with(context).load(item.url)
                        .placeholder(R.drawable.shared_image_placeholder)
                        .error(R.drawable.shared_image_placeholder)
                        .into(iconIv)
            } else {
                iconIv.visibility = View.GONE

                // item.type must also be non-null for files that are not images; the upper-casing
                // uses the device's default locale.
                fileTv.text = item.type!!.toUpperCase(Locale.getDefault())

            }

            val nameTv = cv.findViewById<TextView>(R.id.list_item_file_title_tv)
            nameTv.text = item.name
        }

        return cv!!
    }

    /**
     * Returns the list element at position, the same File that getView drew into that row.
     */
    override fun getItem(position: Int): File {
        return arrayList[position]
    }

    override fun getCount(): Int {
        return arrayList.size
    }

}
