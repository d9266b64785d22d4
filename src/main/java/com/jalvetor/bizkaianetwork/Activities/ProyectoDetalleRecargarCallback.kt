/*
 * Reacts to the server's reply when ProyectoDetalle reloads its project. A 200 stores the fresh
 * data in Globals.project and in the activity's project field. Every branch, success or not, ends
 * with PintarDatos, so the screen is redrawn with the old data when the reload fails. Unlike the
 * other project callbacks, it never touches relativeLayout.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.widget.Toast
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import retrofit2.Response

class ProyectoDetalleRecargarCallback (private val detalle : ProyectoDetalle) : ProjectInterface {
    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
        if (error == null && response!!.code() == 200)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.datos_actualizados), Toast.LENGTH_SHORT).show()
            // response.body()!! is reached only on a 200 with no error, so a body is expected
            // there.
            Globals.project =  response.body()!!.data
            detalle.project = Globals.project!!
            detalle.PintarDatos()
        }
        else if (error == null && response!!.code() == 403)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
            detalle.PintarDatos()
        }
        else if (error == null && response!!.code() == 402)
        {
            // A 402 redraws without a toast.
            detalle.PintarDatos()
        }
        else if (error == null && response!!.code() == 409)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
            detalle.PintarDatos()
        }
        else if ((error==null)&&(response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409))
        {
            // Cualquier otro código de respuesta
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.PintarDatos()
        }
        else{
            // Only a thrown error reaches here.
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.PintarDatos()
        }

    }


}
