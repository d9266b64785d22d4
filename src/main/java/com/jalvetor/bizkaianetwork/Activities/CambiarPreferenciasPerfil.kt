/*
 * Lets the signed-in user view and change two notification switches and the app language. onResume
 * fetches the current settings for Globals.usuario, and only a 200 reply fills the switches and
 * then attaches their listeners. After that, a user change triggers enviarPreferencias, which
 * posts both current values. When that post fails or is refused with 409 or an unhandled status,
 * restaurarEstado flips the changed switch back while the restaurando flag is set, so the
 * listeners skip the revert. Picking a language stores it through Language.setIdioma and
 * relaunches the app's launch intent with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Preference
import com.jalvetor.bizkaianetwork.ModelPost.PreferencePost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.PreferenciasInterface
import com.jalvetor.bizkaianetwork.Networking.PreferenciasPostInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.Language
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class CambiarPreferenciasPerfil : AppCompatActivity() {
    var toolbar: Toolbar? = null
    var networking: Switch? = null
    var proyectos: Switch? = null
    var idioma_tv: TextView? = null
    // True while restaurarEstado puts a switch back, so the revert sends nothing.
    var restaurando = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cambiar_preferencias_perfil)
        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.title = resources.getString(R.string.t_preferencias)
        setSupportActionBar(toolbar)
        networking = findViewById(R.id.a_cambiar_pref_perfil_networking_sw)
        proyectos = findViewById(R.id.a_cambiar_pref_perfil_proyectos_sw)
        idioma_tv = findViewById(R.id.a_cambiar_pref_perfil_idioma_tv)
        // When nothing is stored the code defaults to "es"; a stored code outside the four listed
        // leaves the label with its layout text.
        when (PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("idioma", "es")) {
            "es" -> idioma_tv!!.text = resources.getString(R.string.espanol)
            "eu" -> idioma_tv!!.text = resources.getString(R.string.euskera)
            "fr" -> idioma_tv!!.text = resources.getString(R.string.frances)
            "en" -> idioma_tv!!.text = resources.getString(R.string.ingles)
        }
        idioma_tv!!.setOnClickListener {
            val i = packageManager.getLaunchIntentForPackage(packageName)
            val item: Int
            // Maps the stored code to the dialog's item order (Basque, Spanish, English, French);
            // an unknown code gives -1, so the dialog opens with nothing preselected.
            when (PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("idioma", "es")) {
                "eu" -> item = 0
                "es" -> item = 1
                "en" -> item = 2
                "fr" -> item = 3
                else -> item = -1
            }
            val builder = AlertDialog.Builder(this@CambiarPreferenciasPerfil)
            builder.setSingleChoiceItems(arrayOf(resources.getString(R.string.euskera), resources.getString(R.string.espanol), resources.getString(R.string.ingles), resources.getString(R.string.frances)), item) { dialog, which ->
                when (which) {
                    // Each branch closes the dialog and stores the choice before restarting. It
                    // then relaunches the launcher activity with FLAG_ACTIVITY_CLEAR_TOP, so
                    // activities above it are cleared and the screens are rebuilt in the new
                    // language.
                    0 -> {
                        dialog.dismiss()
                        Language.setIdioma("eu", applicationContext)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                    }
                    1 -> {
                        dialog.dismiss()
                        Language.setIdioma("es", applicationContext)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                    }
                    2 -> {
                        dialog.dismiss()
                        Language.setIdioma("en", applicationContext)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                    }
                    3 -> {
                        dialog.dismiss()
                        Language.setIdioma("fr", applicationContext)
                        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                    }
                    else -> {
                    }
                }
            }
            // Cancel has no listener, so it only closes the dialog and the stored language stays
            // as it was.
            builder.setNegativeButton(resources.getString(R.string.cancelar), null)
            builder.setTitle(resources.getString(R.string.selecciona_un_idioma))
            builder.show()
        }
    }

    /**
     * The fetch repeats on every resume, and Globals.usuario must be set before this screen opens
     * because its id is read with !!.
     */
    override fun onResume() {
        super.onResume()
        val client = APIClient(application)
        client.fetchPreferencias(Globals.usuario!!.id, object : PreferenciasInterface {
            override fun onFetched(response: Response<Preference.RootObject>?, t: Throwable?) {
                // Every status check is guarded by t == null, so a failed call with a non-null t
                // skips all branches, including the final toast, and shows nothing.
                if (t == null) {
                    if (response!!.code() == 200) {
                        activarChecks(response)
                        return
                    }
                }
                if (t == null) {
                    if (response!!.code() == 403) {
                        Toast.makeText(applicationContext, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        return
                    }
                }
                if (t == null) {
                    // 402 ends the callback silently, without filling the switches or attaching
                    // their listeners.
                    if (response!!.code() == 402) {
                        return
                    }
                }
                if (t == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(applicationContext, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        return
                    }
                }
                if (t == null) if (response!!.code() == 403 &&
                        response.code() == 200 &&
                        response.code() == 402 &&
                        response.code() == 409) return
                // Statuses other than 200, 402, 403 and 409 end here with a connection-error
                // toast; the switches keep their layout state and get no listeners.
                if (t == null) Toast.makeText(applicationContext, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Values are set before the listeners are attached, so filling the switches from the server
     * does not post anything back. Both flags are read with !!, so the reply must carry both of
     * them.
     */
    private fun activarChecks(response: Response<Preference.RootObject>?) {
        networking!!.isChecked = response!!.body()!!.data.networking_notifications!!
        proyectos!!.isChecked = response.body()!!.data.project_notifications!!
        // The listener ignores isChecked and passes the button itself, so enviarPreferencias can
        // tell restaurarEstado which switch to revert.
        networking!!.setOnCheckedChangeListener { buttonView, isChecked -> if (!restaurando) enviarPreferencias(buttonView) }
        proyectos!!.setOnCheckedChangeListener { buttonView, isChecked -> if (!restaurando) enviarPreferencias(buttonView) }
    }

    /**
     * Both switches' current values are sent together, not just the changed one, e.g. turning
     * networking off while projects is on posts (false, true).
     */
    private fun enviarPreferencias(cambiado: CompoundButton) {
        val client = APIClient(application)
        // pref captures the values at send time; restaurarEstado inverts the toggled one if the
        // server rejects the change or cannot be reached.
        val pref = PreferencePost(networking!!.isChecked,
                proyectos!!.isChecked)
        client.setPreferencias(pref, object : PreferenciasPostInterface {
            override fun onFetched(response: Response<PreferencePost.RootObject>?, t: Throwable?) {
                // A 200 keeps the new state and confirms it with a short toast.
                if (t == null) if (response!!.code() == 200) {
                    Toast.makeText(this@CambiarPreferenciasPerfil, resources.getString(R.string.datos_actualizados), Toast.LENGTH_SHORT).show()
                    return
                }
                // 403 and 402 return here without calling restaurarEstado, so the switch keeps its
                // new value.
                if (t == null) if (response!!.code() == 403) {
                    Toast.makeText(applicationContext, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    return
                }
                if (t == null) if (response!!.code() == 402) {
                    return
                }
                // 409 reverts the changed switch before telling the user that an update is needed.
                if (t == null) if (response!!.code() == 409) {
                    restaurarEstado(pref, cambiado)
                    Toast.makeText(applicationContext, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                    return
                }
                if (t == null) if (response!!.code() == 403 &&
                        response.code() == 200 &&
                        response.code() == 402 &&
                        response.code() == 409) return
                // Unhandled statuses and failed calls revert the toggled switch as well as showing
                // the error.
                Toast.makeText(applicationContext, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                // A thrown error also reaches this line, because every branch above first checks t
                // == null.
                restaurarEstado(pref, cambiado)
            }
        })
    }

    // Puts the toggled switch back to the opposite of the value that failed to be sent
    private fun restaurarEstado(pref: PreferencePost, cambiado: CompoundButton) {
        // The fields are looked up again from the layout, so the comparisons below test cambiado
        // against the views currently in the layout.
        networking = null
        proyectos = null
        networking = findViewById(R.id.a_cambiar_pref_perfil_networking_sw)
        proyectos = findViewById(R.id.a_cambiar_pref_perfil_proyectos_sw)
        // The toggled switch is set to the inverse of the value that was sent, e.g. a sent true
        // becomes unchecked; the other one keeps its value.
        restaurando = true
        // Reference equality with the button from the listener picks the branch, and a button
        // matching neither switch changes nothing.
        if (cambiado == networking) if (pref.networking_notifications!!) {
            networking!!.isChecked = false
        } else {
            networking!!.isChecked = true
        }
        if (cambiado == proyectos) if (pref.project_notifications!!) {
            proyectos!!.isChecked = false
        } else {
            proyectos!!.isChecked = true
        }
        // The flag is cleared only after both assignments, so the listener calls fired by the
        // isChecked changes above return without posting again.
        restaurando = false
    }
}
