/*
 * Reacts to the server's reply after a project is deleted from ProyectoDetalle. A 200 confirms
 * with a short toast and closes the detail screen without hiding anything, since the activity is
 * going away. Every other status or thrown error shows a long toast chosen by status, with none
 * for 402, and hides relativeLayout.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.view.View
import android.widget.Toast
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import retrofit2.Response

class ProyectoDetalleEliminarCallback(private val detalle : ProyectoDetalle) : ProjectInterface {
    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
        // The error == null check guards response!!, so a thrown error skips every status branch
        // and lands in the final else.
        if (error == null && response!!.code() == 200)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.proyecto_eliminado), Toast.LENGTH_SHORT).show()
            detalle.finish()
        }
        else if (error == null && response!!.code() == 403)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }
        else if (error == null && response!!.code() == 402)
        {
            detalle.relativeLayout!!.visibility = View.GONE
        }
        else if (error == null && response!!.code() == 409)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }
        else if ((error==null)&&(response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409))
        {
            // Cualquier otro código de respuesta
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }else{
            // Same message as an unexpected status code, here for a call that failed with a
            // throwable.
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
        }

    }

}
