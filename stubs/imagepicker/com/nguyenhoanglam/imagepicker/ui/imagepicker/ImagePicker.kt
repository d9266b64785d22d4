// Stand-in for the ImagePicker library (com.nguyenhoanglam.imagepicker), which no registry serves.
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.Intent
import com.nguyenhoanglam.imagepicker.model.Image

/**
 * Builder that opens ImagePickerActivity for a result; the chosen images come back in the
 * "ImagePickerImages" extra. Colours, folder mode, camera, save path and preselection are
 * accepted and ignored.
 */
class ImagePicker private constructor(private val activity: Activity) {

    private val intent = Intent(activity, ImagePickerActivity::class.java)
    private var requestCode = 100

    fun setToolbarColor(color: String) = this
    fun setStatusBarColor(color: String) = this
    fun setToolbarTextColor(color: String) = this
    fun setToolbarIconColor(color: String) = this
    fun setProgressBarColor(color: String) = this
    fun setBackgroundColor(color: String) = this
    fun setCameraOnly(cameraOnly: Boolean) = this
    fun setFolderMode(folderMode: Boolean) = this
    fun setShowCamera(showCamera: Boolean) = this
    fun setFolderTitle(title: String) = this
    fun setSavePath(path: String) = this
    fun setAlwaysShowDoneButton(always: Boolean) = this
    fun setSelectedImages(images: ArrayList<Image>) = this
    fun setMultipleMode(multiple: Boolean) = apply { intent.putExtra("multiple", multiple) }
    fun setMaxSize(max: Int) = apply { intent.putExtra("max", max) }
    fun setImageTitle(title: String) = apply { intent.putExtra("title", title) }
    fun setDoneTitle(title: String) = apply { intent.putExtra("done", title) }
    fun setKeepScreenOn(keep: Boolean) = apply { intent.putExtra("keepScreenOn", keep) }
    fun setRequestCode(code: Int) = apply { requestCode = code }

    fun start() = activity.startActivityForResult(intent, requestCode)

    companion object {
        const val EXTRA_IMAGES = "ImagePickerImages"

        @JvmStatic
        fun with(activity: Activity) = ImagePicker(activity)
    }
}
