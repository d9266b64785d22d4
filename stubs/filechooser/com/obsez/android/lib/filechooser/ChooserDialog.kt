// Stand-in for the android-file-chooser library (com.obsez.android.lib.filechooser), which no registry serves.
package com.obsez.android.lib.filechooser

import android.app.AlertDialog
import android.content.Context
import android.os.Environment
import java.io.File

/**
 * A dialog listing the files of the device's storage that match the filter; the chosen one goes
 * to the listener with its path.
 */
class ChooserDialog {

    fun interface Result {
        fun onChoosePath(path: String, pathFile: File)
    }

    private lateinit var context: Context
    private var dirOnly = false
    private var allowHidden = false
    private var extensions: List<String> = emptyList()
    private var result: Result? = null
    private var dialog: AlertDialog? = null

    fun with(context: Context) = apply { this.context = context }

    fun withFilter(dirOnly: Boolean, allowHidden: Boolean, vararg suffixes: String) = apply {
        this.dirOnly = dirOnly
        this.allowHidden = allowHidden
        extensions = suffixes.map { it.lowercase() }
    }

    fun withChosenListener(r: Result) = apply { result = r }

    fun build() = apply {
        val root = Environment.getExternalStorageDirectory()
        // This stub lists the whole tree under external storage as one flat list of relative
        // paths, fixed when build runs, whereas the library browses one folder at a time.
        val files = root.walkTopDown()
            .onEnter { it == root || allowHidden || !it.isHidden }
            .filter { it != root && (allowHidden || !it.isHidden) }
            .filter { if (dirOnly) it.isDirectory else it.isFile && (extensions.isEmpty() || it.extension.lowercase() in extensions) }
            .sortedBy { it.path }.toList()
        dialog = AlertDialog.Builder(context)
            .setItems(files.map { it.toRelativeString(root) }.toTypedArray()) { _, which ->
                result?.onChoosePath(files[which].absolutePath, files[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    fun show() = apply { dialog!!.show() }
}
