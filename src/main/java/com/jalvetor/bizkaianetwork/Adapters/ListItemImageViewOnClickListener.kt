/*
 * Callback for a click on a list row's image, passing the row position.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.view.View

interface ListItemImageViewOnClickListener {

    fun onClick(v: View, position: Int)

}
