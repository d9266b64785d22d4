/*
 * Handles a fetched conversation like PintarDatosHideOverlayCallback, except that a 200 stores the
 * data in Globals.conversation and calls pintarDatos() without changing relativeLayout. Every
 * failure branch hides the overlay: 403 and 409 with a message, 402 silently, and any other error
 * or status with a connection-error toast.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.view.View
import android.widget.Toast
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Networking.ConversacionInterface
import com.jalvetor.bizkaianetwork.R
import retrofit2.Response

class PintarDatosKeepOverlayCallback(private val detalle: ConversacionGrupoDetalle) : ConversacionInterface {
    override fun onFetched(response: Response<Conversation.RootObject>?, error: Throwable?) {
        if(error==null && response!!.code()==200){
            Globals.conversation=response.body()!!.data
            detalle.pintarDatos()
            // On success relativeLayout keeps whatever visibility it already had.
            return
        }

        if(error==null && response!!.code()==403) {
            Toast.makeText(detalle,detalle.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility= View.GONE
            return
        }
        if(error==null && response!!.code()==402) {
            detalle.relativeLayout!!.visibility= View. GONE
            return
        }
        if(error==null && response!!.code()==409) {
            Toast.makeText(detalle,detalle.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
            // Unlike PintarDatosHideOverlayCallback, this callback also hides the overlay on a
            // 409.
            detalle.relativeLayout!!.visibility= View.GONE
            return
        }
        if(error==null && response!!.code()==403 && response.code()==200 && response.code()==402 && response.code()==409){
        }
        else{
            // An error such as a timeout, or a status such as 500, shows this toast.
            Toast.makeText(detalle,detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility= View.GONE
        }
    }
}
