/*
 * Reacts to the server's reply after a conversation is posted from ProyectoDetalle. On a 200 it
 * opens the Conversacion screen, stores the returned conversation in Globals.conversation and
 * closes the detail screen. On any other status or a thrown error it shows a toast chosen by
 * status and only hides relativeLayout, leaving the user on the detail screen.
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

class ProyectoDetalleConversacionCallback (private val detalle : ProyectoDetalle) : ConversationPostInterface {
    override fun onConversacionEnviada(response: Response<Conversation.RootObject>?, error: Throwable?) {
        if (error == null && response!!.code() == 200)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.conversacion_creada), Toast.LENGTH_SHORT).show()
            val intent = Intent(detalle.applicationContext, Conversacion::class.java)
            // FLAG_ACTIVITY_SINGLE_TOP reuses a Conversacion already at the top of the task
            // instead of stacking a second one.
            intent. flags = Intent. FLAG_ACTIVITY_SINGLE_TOP

            detalle.startActivity(intent)
            Globals.conversation = response.body()!!.data
            // finish removes the detail screen, so going back from the conversation skips it.
            detalle.finish()
        }
        else if (error == null && response!!.code() == 403)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }
        else if (error == null && response!!.code() == 402)
        {
            // A 402 only hides the layout, with no message.
            detalle.relativeLayout!!.visibility = View.GONE
        }
        else if (error == null && response!!.code() == 409)
        {
            // A 409 asks for an app update.
            Toast.makeText(detalle, detalle.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }
        else if ((error==null)&&(response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409))
        {
            // Cualquier otro código de respuesta
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }
        else{
            // Only a non-null error gets here, for example a failed connection, and it shares the
            // message used for unexpected codes.
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }
    }

}
