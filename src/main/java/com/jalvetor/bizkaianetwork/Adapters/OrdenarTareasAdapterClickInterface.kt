/*
 * Callback taking the row position of a button click in the task-ordering list.
 */
package com.jalvetor.bizkaianetwork.Adapters

interface OrdenarTareasAdapterClickInterface {
    fun onBtnClick(position: Int)
}
