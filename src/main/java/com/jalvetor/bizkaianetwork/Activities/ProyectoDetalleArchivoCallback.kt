/*
 * Reacts to the server's reply after a project file is updated from ProyectoDetalle, choosing a
 * toast by HTTP status. Only a 200 replaces the shown project; every outcome then hides
 * relativeLayout and calls PintarDatos, so the screen is redrawn with the new project or the one
 * it already had.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.view.View
import android.widget.Toast
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import retrofit2.Response

class ProyectoDetalleArchivoCallback (private val detalle : ProyectoDetalle) : ProjectInterface {
    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
        // error == null is checked first in each condition, so response!! is only read when the
        // call raised nothing.
        if (error == null && response!!.code() == 200)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.archivo_actualizado_correctamente), Toast.LENGTH_SHORT).show()
            // Globals.project and the activity field end up holding the same project before
            // PintarDatos draws it.
            Globals.project =  response.body()!!.data
            detalle.project = Globals.project!!
            detalle.relativeLayout!!.visibility = View.GONE
            detalle.PintarDatos()
        }
        else if (error == null && response!!.code() == 403)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
            detalle.PintarDatos()
        }
        else if (error == null && response!!.code() == 402)
        {
            // A 402 shows no toast.
            detalle.relativeLayout!!.visibility = View.GONE
            detalle.PintarDatos()
        }
        else if (error == null && response!!.code() == 409)
        {
            Toast.makeText(detalle, detalle.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
            detalle.PintarDatos()
        }
        else if ((error==null)&&(response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409))
        {
            // Cualquier otro código de respuesta
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
            detalle.PintarDatos()
        }
        else{
            // Reached only when error is non-null, since the branches above cover every status
            // code.
            Toast.makeText(detalle, detalle.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            detalle.relativeLayout!!.visibility = View.GONE
            detalle.PintarDatos()
        }

    }


}
