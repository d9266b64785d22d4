/*
 * Shows two lists of ecosystems fetched through APIClient: clicking an item in the first switches
 * the user's current ecosystem, and clicking one in the second subscribes to it. onCreate binds
 * the views and starts both downloads at once. Each download callback fills its list through
 * cargarLista or cargarListaOthers, which also install the click handlers that send the switch or
 * subscription request. Every request shares the relativeLayout overlay: the request adds a
 * centered ProgressBar and shows the overlay, and the callbacks hide it again. A successful switch
 * relaunches the app, while a successful subscription reloads both lists and refreshes the stored
 * user data without closing the screen.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.jalvetor.bizkaianetwork.Adapters.EcosistemasAdapter
import com.jalvetor.bizkaianetwork.Adapters.EcosistemasOtrosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Ecosystem
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.EcosystemInterface
import com.jalvetor.bizkaianetwork.Networking.EcosystemsInterface
import com.jalvetor.bizkaianetwork.Networking.UsuarioInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import retrofit2.Response

/**
 * Cambiar de Ecosistema
 */
class CambiarEcosistema : AppCompatActivity() {

    var toolbar: Toolbar? = null
    /**
     * Overlay container for the loaders; setting it GONE hides every ProgressBar added to it, so
     * callbacks hide the overlay rather than the bar.
     */
    var relativeLayout: RelativeLayout? = null
    /**
     * Holds only the newest loader, because each request creates a fresh one; earlier bars stay as
     * children of relativeLayout.
     */
    var progressBar : ProgressBar? = null

    /**
     * List filled by cargarLista; its items trigger cambiarEcosistema.
     */
    var listView: MyListView? = null
    /**
     * List filled by cargarListaOthers; its items trigger suscribirseEcosistema.
     */
    var listViewOther: MyListView? = null
    /**
     * Adapters are rebuilt from the response on every load instead of being updated in place.
     */
    var ecosistemasAdapter : EcosistemasAdapter? = null
    var ecosistemasOtrosAdapter : EcosistemasOtrosAdapter? = null

    /**
     * The context returned by LocaleHelper.onAttach replaces the base context, so the strings this
     * activity reads from resources resolve through it.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cambiar_ecosistema)
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_cambiar_ecosistema)
        setSupportActionBar(toolbar)


        // The views are looked up before the downloads start, because the callbacks dereference
        // them with !!.
        relativeLayout = findViewById(R.id.a_cambiar_ecosistema_rl)
        listView = findViewById(R.id.a_cambiar_ecosistema_lv)
        listViewOther = findViewById(R.id.a_cambiar_ecosistema_otro_lv)
        // Both requests run at the same time and share the one overlay, so whichever callback
        // finishes first can hide the loader while the other request is still pending.
        descargarEcosistemas()
        descargarOtrosEcosistemas()

    }

    internal fun descargarEcosistemas() {
        // Passing progressBarStyleLarge as the default style attribute gives the large spinner;
        // the 100 x 100 size below is in pixels, not dp.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        //Creamos los parametros de distribucion del loader centrando en medio y con tamaño 100px x 100px
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        //Los añadimos al layout que es donde queremos que nos salga el loader
        relativeLayout!!.addView(progressBar, params)
        //Ponemos el layout visible, para que solo se vea cuando lo necesitamos y si no pasa nada esta invisible
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.setVisibility(View.VISIBLE)


        val apiClient = APIClient(application)
        apiClient.fetchEcosistemas(object : EcosystemsInterface {
            override fun onFetched(response: Response<Ecosystem.RootArray>?, error: Throwable?) {
                // Branches on the HTTP code: for example, 200 loads the list, 403 shows the
                // invalid-credentials toast and hides the overlay, and 409 shows the update-needed
                // toast but leaves the overlay visible. Any other outcome, such as a thrown error
                // or a 500, reaches the final branch, whose condition holds for every code, and
                // shows the connection error. A null response together with a null error throws at
                // response!!.
                if (error == null && response!!.code() == 200) {
                    cargarLista(response.body())
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.setVisibility(View.GONE)
                } else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.actualizacionnecesaria),  Toast.LENGTH_LONG).show()
                } else if (error != null || response!!.code() != 403 || response.code() != 200 || response.code() != 402 || response.code() != 409) {
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.setVisibility(View.GONE)
                }

            }
        })
    }

    /**
     * Installs the click handler before the adapter, then builds the adapter from request.data,
     * which must be non-null, and finally hides the overlay.
     */
    private fun cargarLista(request: Ecosystem.RootArray?) {
        listView!!.setOnItemClickListener { parent, target, position, id ->
            // Obtenemos el ecosistema de la posición pulsada
            val ecosystem = parent.getAdapter().getItem(position) as Ecosystem
            // Este if nos sirve para comprobar si no queremos pinchar en el mismo ecosistema en el que estamos
            if (Globals.usuario!!.ecosystem_data!!.id == ecosystem.id) {
                // Clicking the ecosystem the user is already in does nothing: no loader is shown
                // and no request is sent.
                return@setOnItemClickListener
            }

            //Creamos el Loader
            progressBar = ProgressBar(this@CambiarEcosistema, null, android.R.attr.progressBarStyleLarge)
            //Creamos los parametros de distribucion del loader centrando en medio y con tamaño 100px x 100px
            val params = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            //Los añadimos al layout que es donde queremos que nos salga el loader
            relativeLayout!!.addView(progressBar, params)
            //Ponemos el layout visible, para que solo se vea cuando lo necesitamos y si no pasa nada esta invisible
            relativeLayout!!.visibility = View.VISIBLE
            progressBar!!.setVisibility(View.VISIBLE)

            val apiClient = APIClient(application)
            // Sends the switch for the clicked item's id; Globals is not updated here, because a
            // successful switch restarts the app from its launch activity.
            apiClient.cambiarEcosistema(ecosystem.id, object : EcosystemInterface {
                override fun onFetched(response: Response<Ecosystem.RootObject>?, error: Throwable?) {
                    if (error == null && response!!.code() == 200) {
                        val intent = packageManager.getLaunchIntentForPackage(packageName)
                        // FLAG_ACTIVITY_CLEAR_TOP clears activities above the launch activity if
                        // it is already in the task, so the app reopens from its entry point with
                        // the new ecosystem.
                        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    } else if (error == null && response!!.code() == 403) {
                        Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.setVisibility(View.GONE)
                    } else if (error == null && response!!.code() == 402) {
                        // A 402 response only hides the overlay, with no message.
                        relativeLayout!!.setVisibility(View.GONE)
                    } else if (error == null && response!!.code() == 409) {
                        Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.actualizacionnecesaria),  Toast.LENGTH_LONG).show()
                    } else if (error != null || response!!.code() != 403 || response.code() != 200 || response.code() != 402 || response.code() != 409) {
                        Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.setVisibility(View.GONE)
                    }

                }
            })
        }


        ecosistemasAdapter = EcosistemasAdapter(
                application,
                R.layout.list_item_ecosistema,
                request!!.data
        )
        listView!!.adapter = ecosistemasAdapter

        //Hacemos desaparecer el loader
        relativeLayout!!.visibility = View.GONE
    }
    
    /**
     * Unlike descargarEcosistemas, this request adds no loader of its own, yet its callbacks still
     * hide the shared overlay.
     */
    private fun descargarOtrosEcosistemas() {
        val apiClient = APIClient(application)
        apiClient.fetchOtrosEcosistemas(object : EcosystemsInterface {
            override fun onFetched(response: Response<Ecosystem.RootArray>?, error: Throwable?) {
                // Handles codes the same way as descargarEcosistemas, with an extra 402 case that
                // silently hides the overlay.
                if (error == null && response!!.code() == 200) {
                    cargarListaOthers(response.body())
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.setVisibility(View.GONE)
                } else if (error == null && response!!.code() == 402) {
                    relativeLayout!!.setVisibility(View.GONE)
                } else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.actualizacionnecesaria),  Toast.LENGTH_LONG).show()
                } else if (error != null || response!!.code() != 403 || response.code() != 200 || response.code() != 402 || response.code() != 409) {
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.setVisibility(View.GONE)
                }

            }
        })
    }
    private fun cargarListaOthers(request: Ecosystem.RootArray?) {
        // This handler has no check against the current ecosystem, so any clicked item sends a
        // subscription request.
        listViewOther!!.setOnItemClickListener { parent, target, position, id ->
            val ecosystem = parent.getAdapter().getItem(position) as Ecosystem
            //Creamos el Loader
            progressBar = ProgressBar(this@CambiarEcosistema, null, android.R.attr.progressBarStyleLarge)
            //Creamos los parametros de distribucion del loader centrando en medio y con tamaño 100px x 100px
            val params = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            //Los añadimos al layout que es donde queremos que nos salga el loader
            relativeLayout!!.addView(progressBar, params)
            //Ponemos el layout visible, para que solo se vea cuando lo necesitamos y si no pasa nada esta invisible
            relativeLayout!!.visibility = View.VISIBLE
            progressBar!!.setVisibility(View.VISIBLE)

            val apiClient = APIClient(application)
            apiClient.suscribirseEcosistema(ecosystem.id, object : EcosystemInterface {
                override fun onFetched(response: Response<Ecosystem.RootObject>?, error: Throwable?) {
                    if (error == null && response!!.code() == 200) {
                        // The subscribed ecosystem becomes the current one. Both lists are then
                        // reloaded and the user data refreshed with cerrar = false, so this screen
                        // stays open.
                        Globals.usuario!!.ecosystem_data = response.body()!!.data
                        // Hiding the overlay before reloading matters because descargarEcosistemas
                        // adds a new loader and shows the overlay again.
                        relativeLayout!!.setVisibility(View.GONE)
                        descargarEcosistemas()
                        descargarOtrosEcosistemas()
                        actualizarDatosUsuario(false)
                    } else if (error == null && response!!.code() == 403) {
                        Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.setVisibility(View.GONE)
                    } else if (error == null && response!!.code() == 409) {
                        Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.actualizacionnecesaria),  Toast.LENGTH_LONG).show()
                    } else if (error != null || response!!.code() != 403 || response.code() != 200 || response.code() != 402 || response.code() != 409) {
                        Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.setVisibility(View.GONE)
                    }

                }
            })
        }


        ecosistemasOtrosAdapter = EcosistemasOtrosAdapter(
                application,
                R.layout.list_item_ecosistema_otros,
                request!!.data
        )
        listViewOther!!.adapter = ecosistemasOtrosAdapter
        // When the adapter holds no items, the list shows the view with id
        // a_cambiar_ecosistema_otro_vs instead.
        listViewOther!!.setEmptyView(findViewById(R.id.a_cambiar_ecosistema_otro_vs))
        //Hacemos desaparecer el loader
        relativeLayout!!.visibility = View.GONE

    }
    
    /**
     * Actualiza los datos del usuario desde el servidor y los guarda en las preferencias.
     * Si [cerrar] es true, termina la activity al acabar.
     */
    internal fun actualizarDatosUsuario(cerrar:Boolean) {
        // The request uses Globals.usuario.id, so a user must be logged in; this call passes the
        // activity itself as the context, while the other calls pass the application.
        val apiClient = APIClient(this)
        apiClient.fetchUserData(Globals.usuario!!.id, object : UsuarioInterface {
            override fun onFetched(response: Response<Usuario.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    // On 200, the global user is replaced and the fields of the returned user are
                    // stored in the default shared preferences. apply() writes them
                    // asynchronously, and the global auth token is set at the same time.
                    Globals.usuario = response.body()!!.data
                    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this@CambiarEcosistema)
                    val editor = sharedPrefs.edit()
                    editor.putString("email", response.body()!!.data.email)
                    editor.putString("id", response.body()!!.data.id)
                    editor.putString("name", response.body()!!.data.name)
                    editor.putString("avatar_image_url", response.body()!!.data.avatar_image_url)
                    editor.putString("avatar_image_thumb_url", response.body()!!.data.avatar_image_thumb_url)
                    editor.putString("auth_token", response.body()!!.data.auth_token)
                    Globals.authToken=response.body()!!.data.auth_token
                    editor.apply()
                    // With cerrar = false, as the subscription handler calls it, the activity
                    // stays open after the refresh.
                    if(cerrar) finish()
                }
                else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    // On 403, the global user and token are cleared and the Login screen is opened
                    // with SINGLE_TOP; this activity itself is not finished.
                    Globals.usuario = null
                    Globals.token = null
                    val myIntent = Intent(this@CambiarEcosistema, Login::class.java)
                    myIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(myIntent)
                } else if (error == null && response!!.code() == 402) {
                    // No se hace nada
                } else if (error != null || response!!.code() != 403 || response.code() != 200 || response.code() != 402) {
                    // Reached for a thrown error or any code other than 200, 403 and 402; no user
                    // data changes in this case.
                    Toast.makeText(this@CambiarEcosistema, this@CambiarEcosistema.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }

            }
        })
    }




}
