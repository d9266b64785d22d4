// Stand-in for the ImagePicker library (com.nguyenhoanglam.imagepicker), which no registry serves.
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.nguyenhoanglam.imagepicker.model.Image

/**
 * Lists the image files of the pictures folder. Single mode returns the tapped image; multiple
 * mode ticks up to "max" images and returns them with the done button.
 */
class ImagePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val multiple = intent.getBooleanExtra("multiple", false)
        val max = intent.getIntExtra("max", Int.MAX_VALUE)
        title = intent.getStringExtra("title") ?: title
        if (intent.getBooleanExtra("keepScreenOn", false)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val exts = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        // This stub reads only the public Pictures folder, walking the files directly, whereas the
        // library queries the media store and groups images by folder.
        val files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .walkTopDown().filter { it.isFile && it.extension.lowercase() in exts }.sortedBy { it.path }.toList()

        val list = ListView(this)
        list.adapter = ArrayAdapter(this,
            if (multiple) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_1,
            files.map { it.name })
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        if (multiple) {
            list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            list.setOnItemClickListener { _, _, position, _ ->
                if (list.checkedItemCount > max) list.setItemChecked(position, false)
            }
            val done = Button(this)
            done.text = intent.getStringExtra("done") ?: getString(android.R.string.ok)
            done.setOnClickListener {
                val checked = list.checkedItemPositions
                finishWith(files.indices.filter { checked[it] }.map { Image(files[it].path) })
            }
            root.addView(done)
        } else {
            list.setOnItemClickListener { _, _, position, _ -> finishWith(listOf(Image(files[position].path))) }
        }
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    private fun finishWith(images: List<Image>) {
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(ImagePicker.EXTRA_IMAGES, ArrayList(images)))
        finish()
    }
}
