/*
 * Handles the reply to a conversation request made from ConversacionGrupoDetalle: it closes that
 * screen on success and reports failures on it. A 200 ignores the body. It marks the screen's own
 * launching intent with close=true and returns that intent as an OK result, so the activity that
 * started the screen receives the flag. 403, 402 and 409 hide the overlay, with a message for 403
 * and 409. Any other outcome shows a connection error.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Networking.ConversacionInterface
import com.jalvetor.bizkaianetwork.R
import retrofit2.Response

class DetalleFetchedCallback(private val detalle: ConversacionGrupoDetalle) : ConversacionInterface {
    override fun onFetched(response: Response<Conversation.RootObject>?, error: Throwable?) {
        if(error==null && response!!.code()==200){
            val intent=detalle.intent
            // The extra goes onto the intent this activity was started with, and setResult hands
            // that same intent back as the result data.
            intent.putExtra("close",true)
            detalle.setResult(Activity.RESULT_OK, intent)
            detalle.finish()
            return
        }

        if(error==null && response!!.code()==403) {
            Toast.makeText(detalle,detalle.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility= View.GONE
            return
        }
        if(error==null && response!!.code()==402) {
            // A 402 hides the overlay silently.
            detalle.relativeLayout!!.visibility= View. GONE
            return
        }
        if(error==null && response!!.code()==409) {
            Toast.makeText(detalle,detalle.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility= View. GONE
            return
        }
        if(error==null && response!!.code()==403 && response.code()==200 && response.code()==402 && response.code()==409){
        }
        else{
            // Any non-null error or unlisted status, such as 500, ends here.
            Toast.makeText(detalle,detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility= View.GONE
        }
    }
}
