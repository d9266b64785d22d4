/*
 * Handles the reply to a request that posts a conversation and reports the outcome on the
 * ConversacionGrupoDetalle screen it was built with. A 200 stores the returned data in
 * Globals.conversation, opens Conversacion and finishes that screen. 403, 402 and 409 each get
 * their own branch, and any other outcome shows a connection error. Every failure branch except
 * 409 hides relativeLayout.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Networking.ConversationPostInterface
import com.jalvetor.bizkaianetwork.R
import retrofit2.Response

class ConversacionEnviadaCallback(private val detalle: ConversacionGrupoDetalle) : ConversationPostInterface {
    override fun onConversacionEnviada(response: Response<Conversation.RootObject>?, error: Throwable?) {
        if(error==null && response!!.code()==200){
            Toast.makeText(detalle,detalle.resources.getString(R.string.conversacion_creada), Toast.LENGTH_SHORT).show()

            val intent=Intent(detalle.applicationContext,Conversacion::class.java)
            // SINGLE_TOP reuses a Conversacion instance that is already at the top of the task
            // instead of stacking a second one.
            intent.flags= Intent.FLAG_ACTIVITY_SINGLE_TOP
            detalle.startActivity(intent)
            Globals.conversation=response.body()!!.data
            // Finishing removes the detail screen, so going back from Conversacion does not return
            // to it.
            detalle.finish()
            return
        }

        if(error==null && response!!.code()==403) {
            Toast.makeText(detalle,detalle.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility= View.GONE
            return
        }
        if(error==null && response!!.code()==402) {
            // A 402 hides the overlay without showing any message.
            detalle.relativeLayout!!.visibility= View.GONE
            return
        }
        if(error==null && response!!.code()==409) {
            // Unlike the other failures, a 409 here leaves the overlay visible.
            Toast.makeText(detalle,detalle.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
            return
        }
        if(error==null && response!!.code()==403 && response.code()==200 && response.code()==402 && response.code()==409){
        }
        else{
            // Reached when error is non-null or the status matches none of 200, 402, 403 or 409,
            // for example a 500 or a timeout.
            Toast.makeText(detalle,detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility= View.GONE
        }
    }
}
