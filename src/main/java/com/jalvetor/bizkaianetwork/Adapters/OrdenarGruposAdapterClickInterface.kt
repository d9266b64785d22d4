/*
 * Callback taking the row position of a button click in the group-ordering list.
 */
package com.jalvetor.bizkaianetwork.Adapters

interface OrdenarGruposAdapterClickInterface {
    fun onBtnClick(position: Int)
}
