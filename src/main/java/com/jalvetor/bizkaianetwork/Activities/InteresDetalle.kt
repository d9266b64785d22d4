/*
 * Shows the detail screen of the interest held in Globals.interest, loading its conversations,
 * resources, actions and projects from APIClient in four independent requests started in onCreate.
 * Each section has a list, a spinner container and header layouts that start hidden; the callback
 * binds the list and reveals the headers on 200, and for other outcomes except 402 shows a toast
 * and hides the container. Taps pass the chosen item to the next screen through Globals, and an
 * action tap first creates a project from its template. The toolbar bell toggles the subscription
 * and copies the response into Globals.interest and the icon.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.jalvetor.bizkaianetwork.Adapters.AccionesAdapter
import com.jalvetor.bizkaianetwork.Adapters.ConversacionesAdapter
import com.jalvetor.bizkaianetwork.Adapters.ProyectosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RecursosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Action
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ActionsInterface
import com.jalvetor.bizkaianetwork.Networking.ConversacionesInterface
import com.jalvetor.bizkaianetwork.Networking.InterestInterface
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.Networking.ProjectsInterface
import com.jalvetor.bizkaianetwork.Networking.RecursosInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import retrofit2.Response

/**
 * Needs Globals.interest to be set before launch: onCreate, every request and the menu dereference
 * it with !!, so opening this screen without it throws a NullPointerException.
 */
class InteresDetalle : AppCompatActivity() {

    /**
     * Saved by onCreateOptionsMenu so the subscription callback can swap the bell icon later; it
     * stays null until the system builds the options menu.
     */
    var menu: Menu? = null
    /**
     * List views that receive an adapter only once their request answers 200; until then they hold
     * no adapter.
     */
    var conversaciones_lv: MyListView? = null
    var entidades_lv: MyListView? = null
    var recursos_lv: MyListView? = null
    var acciones_lv: MyListView? = null
    var proyectos_este_ambito_lv: MyListView? = null
    var proyectos_interesados_lv: MyListView? = null
    /**
     * Not from the layout: each descargar* method builds its spinner in code and adds it to the
     * matching container, so these stay null until that method runs.
     */
    var conversaciones_pb: ProgressBar? = null
    var entidades_pb: ProgressBar? = null
    var proyectos_pb: ProgressBar? = null
    var recursos_pb: ProgressBar? = null
    var acciones_pb: ProgressBar? = null
    /**
     * Containers that show a spinner while a request is in flight; each callback hides its
     * container to end the loading state, except on status 402.
     */
    var conversaciones_rl: RelativeLayout? = null
    var entidades_rl: RelativeLayout? = null
    var recursos_rl: RelativeLayout? = null
    var acciones_rl: RelativeLayout? = null
    var proyectos_este_ambito_rl: RelativeLayout? = null
    var proyectos_interesados_rl: RelativeLayout? = null
    /**
     * Container and spinner used while a project is generated from a tapped action.
     */
    var full_rl: RelativeLayout? = null
    var full_pb: ProgressBar? = null
    /**
     * Header layouts come in pairs per section and are set to GONE in onCreate; only a non-empty
     * result makes a pair visible again.
     */
    var conversaciones_ll: LinearLayout? = null
    var conversaciones_ll2: LinearLayout? = null
    var perfiles_ll: LinearLayout? = null
    var perfiles_ll2: LinearLayout? = null
    var acciones_ll: LinearLayout? = null
    var acciones_ll2: LinearLayout? = null
    var proyectos_ambito_ll: LinearLayout? = null
    var proyectos_ambito_ll2: LinearLayout? = null
    var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated before any findViewById below, or every lookup returns null
        // and the following !! calls throw.
        setContentView(R.layout.activity_interes_detalle)
        toolbar = findViewById(R.id.tool_bar)
        // The toolbar is titled from the shared interest before it is installed as the action bar.
        toolbar!!.setTitle(Globals.interest!!.title)
        setSupportActionBar(toolbar)
        conversaciones_lv = findViewById(R.id.a_interes_detalle_conversaciones_lv)
        entidades_lv = findViewById(R.id.a_interes_detalle_entidades_lv)
        recursos_lv = findViewById(R.id.a_interes_detalle_recursos_lv)
        acciones_lv = findViewById(R.id.a_interes_detalle_acciones_lv)
        proyectos_este_ambito_lv = findViewById(R.id.a_interes_detalle_proyectos_este_ambito_lv)
        conversaciones_rl = findViewById(R.id.a_interes_detalle_conversaciones_rl)
        entidades_rl = findViewById(R.id.a_interes_detalle_entidades_rl)
        recursos_rl = findViewById(R.id.a_interes_detalle_recursos_rl)
        acciones_rl = findViewById(R.id.a_interes_detalle_acciones_rl)
        proyectos_este_ambito_rl = findViewById(R.id.a_interes_detalle_proyectos_este_ambito_rl)
        full_rl = findViewById(R.id.a_interes_detalle_rl)
        conversaciones_ll = findViewById(R.id.a_interes_detalle_conversaciones_ll)
        conversaciones_ll2 = findViewById(R.id.a_interes_detalle_conversaciones_ll2)
        // Headers start hidden so no section shows a header until its data arrives; the
        // cargarLista* methods set them back to VISIBLE.
        conversaciones_ll!!.visibility = View.GONE
        conversaciones_ll2!!.visibility = View.GONE
        perfiles_ll = findViewById(R.id.a_interes_detalle_perfiles_ll)
        perfiles_ll2 = findViewById(R.id.a_interes_detalle_perfiles_ll2)
        perfiles_ll!!.visibility = View.GONE
        perfiles_ll2!!.visibility = View.GONE
        acciones_ll = findViewById(R.id.a_interes_detalle_acciones_ll)
        acciones_ll2 = findViewById(R.id.a_interes_detalle_acciones_ll2)
        acciones_ll!!.visibility = View.GONE
        acciones_ll2!!.visibility = View.GONE
        proyectos_ambito_ll = findViewById(R.id.a_interes_detalle_proyectos_este_ambito_ll)
        proyectos_ambito_ll2 = findViewById(R.id.a_interes_detalle_proyectos_este_ambito_ll2)
        proyectos_ambito_ll!!.visibility = View.GONE
        proyectos_ambito_ll2!!.visibility = View.GONE
        // All four requests start only after every view they touch has been looked up and its
        // headers hidden; they run independently, and their callbacks may arrive in any order,
        // each touching only its own section's views.
        descargarConversaciones()
        descargarRecursos()
        descargarAcciones()
        descargarProyectosEsteAmbito()

        //Comprobar si tiene activity_data que hay que mostrar
        val button_ll = findViewById<LinearLayout>(R.id.a_interes_detalle_activity_ll)
        val button_textview = findViewById<TextView>(R.id.a_interes_detalle_activity_tv)

        // Defaults to "no" when the extra is absent; any other value keeps the block below from
        // running, so the button keeps the visibility set in the layout.
        var fromActivities = "no"
        if (intent.getStringExtra("fromActivities") != null) {
            fromActivities = intent.getStringExtra("fromActivities")!!
        }

        // The return button is offered only when the interest carries activity_data and
        // fromActivities is still "no".
        if (Globals.interest!!.activity_data != null && fromActivities == "no") {
            button_ll.visibility = View.VISIBLE
            // The {x} placeholder in the string resource is replaced by the activity title; for
            // example, a template "Back to {x}" with the title "Run" gives "Back to Run".
            button_textview.text = this.resources.getString(R.string.volver_a_la_actividad).replace("{x}", Globals.interest!!.activity_data!!.title)

            button_ll.setOnClickListener {
                // The activity is handed over through Globals.actividad and is read from
                // Globals.interest at click time, not when the button was set up.
                Globals.actividad = Globals.interest!!.activity_data!!
                val intent = Intent(applicationContext, ActividadDetalle::class.java)
                // SINGLE_TOP reuses ActividadDetalle if it is already on top of the stack instead
                // of stacking a second copy.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }
    }

    override fun attachBaseContext(base: Context) {
        // The context returned by LocaleHelper.onAttach is attached in place of the given one, so
        // resources this screen loads are resolved through it.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }



    /**
     * Starts the conversations request for Globals.interest.id; a 200 answer is passed to
     * cargarListaConversaciones.
     */
    private fun descargarConversaciones() {
        // A new ProgressBar is built on every call and added to the container; it is never
        // removed, only hidden together with the container.
        conversaciones_pb = ProgressBar(this@InteresDetalle, null, android.R.attr.progressBarStyleLarge)
        // RelativeLayout.LayoutParams sizes are in pixels, so the spinner is 100 by 100 px at any
        // screen density, centred in its container.
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        conversaciones_rl!!.addView(conversaciones_pb, params)
        conversaciones_rl!!.visibility = View.VISIBLE
        conversaciones_pb!!.visibility = View.VISIBLE
        // Each request builds its own APIClient from the application object.
        val api = APIClient(application)
        api.interesConversaciones(Globals.interest!!.id, object : ConversacionesInterface {
            // The callback updates views and shows toasts, so it has to be delivered on the main
            // thread.
            override fun onFetched(response: Response<Conversation.RootArray>?, error: Throwable?) {
                // Every status check needs error == null, so a transport failure skips all of them
                // without dereferencing response and ends at the connection-error toast.
                if (error == null) {
                    // On 200 the body must be non-null, because cargarListaConversaciones
                    // dereferences it with !!.
                    if (response!!.code() == 200) {
                        cargarListaConversaciones(response.body())
                        conversaciones_rl!!.visibility = View.GONE
                        return
                    }
                }
                // 403 means the stored credentials were refused: a toast is shown, then the
                // spinner container is hidden.
                if (error == null) {
                    if (response!!.code() == 403) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                        conversaciones_rl!!.visibility = View.GONE
                        return
                    }
                }
                // 402 returns quietly: there is no toast, and the container and spinner are left
                // as they are.
                if (error == null) {
                    if (response!!.code() == 402) {
                        return
                    }
                }
                // 409 asks the user to update the app and ends the loading state.
                if (error == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.actualizacionnecesaria),
                            Toast.LENGTH_LONG
                        ).show()
                        conversaciones_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 403) {
                        if (response.code() == 200) {
                            if (response.code() == 402) {
                                if (response.code() == 409) {
                                    return
                                }
                            }
                        }
                    }
                }
                // Reached for any status not handled above, such as 404 or 500, and whenever error
                // is non-null.
                Toast.makeText(
                    this@InteresDetalle,
                    resources.getString(R.string.errorconexion),
                    Toast.LENGTH_LONG
                ).show()
                conversaciones_rl!!.visibility = View.GONE
            }

        })
    }

    /**
     * Binds the conversation list and its headers; it is called only from the 200 branch, with the
     * response body.
     */
    private fun cargarListaConversaciones(response: Conversation.RootArray?) {
        // The click listener is set before the adapter, so both are in place before any row can be
        // tapped.
        conversaciones_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            Globals.conversation = parent.adapter.getItem(position) as Conversation
            // The tapped conversation reaches the Conversacion screen through
            // Globals.conversation, not intent extras, so it is written before startActivity.
            val detalleIntent = Intent(applicationContext, Conversacion::class.java)
            detalleIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(detalleIntent)

        }
        // response!! throws if the 200 body was null; its data list supplies the rows.
        conversaciones_lv!!.adapter = ConversacionesAdapter(this@InteresDetalle, R.layout.list_item_conversacion, response!!.data)
        // When the data list is empty, the AdapterView shows this view in place of the rows.
        conversaciones_lv!!.emptyView = findViewById(R.id.a_interes_detalle_conversaciones_vs)

        // Headers and the see-more link are shown only for a non-empty list; for an empty one the
        // headers stay GONE from onCreate.
        if(!response.data.isEmpty()){
            conversaciones_ll!!.visibility = View.VISIBLE
            conversaciones_ll2!!.visibility = View.VISIBLE

            val view_all = findViewById<TextView>(R.id.a_interes_detalle_conversaciones_ver_mas_tv)
            view_all.visibility = View.VISIBLE
            // The see-more link opens the interest's view_all_items_url in whatever app handles
            // ACTION_VIEW; all four sections use this same URL.
            view_all.setOnClickListener(View.OnClickListener {view ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Globals.interest!!.view_all_items_url)))
            })
        }
    }

    /**
     * Uses the same spinner and request pattern as the conversations fetch, calling
     * interesProyectosNeeds and feeding cargarListaProyectosEsteAmbito on success.
     */
    private fun descargarProyectosEsteAmbito() {
        proyectos_pb = ProgressBar(this@InteresDetalle, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        proyectos_este_ambito_rl!!.addView(proyectos_pb, params)
        proyectos_este_ambito_rl!!.visibility = View.VISIBLE
        proyectos_pb!!.visibility = View.VISIBLE
        val api = APIClient(application)
        // The status branches below match the conversations fetch but end the loading state by
        // hiding proyectos_este_ambito_rl.
        api.interesProyectosNeeds(Globals.interest!!.id, object : ProjectsInterface {
            override fun onFetched(response: Response<Project.RootArray>?, error: Throwable?) {
                if (error == null) {
                    if (response!!.code() == 200) {
                        // A 200 answer binds the list before the container is hidden, so the rows
                        // are in place when the spinner disappears.
                        cargarListaProyectosEsteAmbito(response.body())
                        proyectos_este_ambito_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 403) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                        proyectos_este_ambito_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 402) {
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.actualizacionnecesaria),
                            Toast.LENGTH_LONG
                        ).show()
                        proyectos_este_ambito_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 403) {
                        if (response.code() == 200) {
                            if (response.code() == 402) {
                                if (response.code() == 409) {
                                    return
                                }
                            }
                        }
                    }
                }
                // Covers both network failures and unhandled codes such as 500.
                Toast.makeText(
                    this@InteresDetalle,
                    resources.getString(R.string.errorconexion),
                    Toast.LENGTH_LONG
                ).show()
                proyectos_este_ambito_rl!!.visibility = View.GONE
            }

        })
    }

    /**
     * Fills the list of projects in this area; a tapped row becomes Globals.project before
     * ProyectoDetalle opens.
     */
    private fun cargarListaProyectosEsteAmbito(response: Project.RootArray?) {
        proyectos_este_ambito_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            Globals.project = parent.adapter.getItem(position) as Project
            val detalleIntent = Intent(applicationContext, ProyectoDetalle::class.java)
            detalleIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(detalleIntent)

        }
        // ProyectosAdapter gets the list_item_proyecto row layout and the body's data list; a null
        // body throws here.
        proyectos_este_ambito_lv!!.adapter = ProyectosAdapter(this@InteresDetalle, R.layout.list_item_proyecto, response!!.data)
        proyectos_este_ambito_lv!!.emptyView = findViewById(R.id.a_interes_detalle_proyectos_este_ambito_vs)

        // A non-empty list reveals the proyectos_ambito header pair and the see-more link.
        if(!response.data.isEmpty()){
            proyectos_ambito_ll!!.visibility = View.VISIBLE
            proyectos_ambito_ll2!!.visibility = View.VISIBLE

            val view_all = findViewById<TextView>(R.id.a_interes_detalle_proyectos_este_ambito_ver_mas_tv)
            view_all.visibility = View.VISIBLE
            view_all.setOnClickListener(View.OnClickListener {view ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Globals.interest!!.view_all_items_url)))
            })
        }
    }


    /**
     * Fetches the resources of the interest through interesRecursos, using the same spinner
     * container and status handling as the other sections.
     */
    private fun descargarRecursos() {
        recursos_pb = ProgressBar(this@InteresDetalle, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        recursos_rl!!.addView(recursos_pb, params)
        recursos_rl!!.visibility = View.VISIBLE
        recursos_pb!!.visibility = View.VISIBLE
        val api = APIClient(application)
        // On 200 the body goes to cargarListaRecursos, and recursos_rl is hidden afterwards.
        api.interesRecursos(Globals.interest!!.id, object : RecursosInterface {
            override fun onFetched(response: Response<Recurso.RootArray>?, error: Throwable?) {
                if (error == null) {
                    if (response!!.code() == 200) {
                        cargarListaRecursos(response.body())
                        recursos_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 403) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                        recursos_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 402) {
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.actualizacionnecesaria),
                            Toast.LENGTH_LONG
                        ).show()
                        recursos_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 403) {
                        if (response.code() == 200) {
                            if (response.code() == 402) {
                                if (response.code() == 409) {
                                    return
                                }
                            }
                        }
                    }
                }
                // Any error or unlisted status ends here with the connection-error toast and the
                // container hidden.
                Toast.makeText(
                    this@InteresDetalle,
                    resources.getString(R.string.errorconexion),
                    Toast.LENGTH_LONG
                ).show()
                recursos_rl!!.visibility = View.GONE
            }

        })
    }

    /**
     * Binds the resources list; a tapped row is passed to RecursoDetalle through Globals.recurso.
     */
    private fun cargarListaRecursos(response: Recurso.RootArray?) {
        recursos_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            Globals.recurso = parent.adapter.getItem(position) as Recurso
            val detalleIntent = Intent(applicationContext, RecursoDetalle::class.java)
            detalleIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(detalleIntent)

        }
        recursos_lv!!.adapter = RecursosAdapter(this@InteresDetalle, R.layout.list_item_resource, response!!.data)
        recursos_lv!!.emptyView = findViewById(R.id.a_interes_detalle_recursos_vs)

        // For a non-empty resource list, the header pair that becomes visible is perfiles_ll and
        // perfiles_ll2.
        if(!response.data.isEmpty()){
            perfiles_ll!!.visibility = View.VISIBLE
            perfiles_ll2!!.visibility = View.VISIBLE

            val view_all = findViewById<TextView>(R.id.a_interes_detalle_recursos_ver_mas_tv)
            view_all.visibility = View.VISIBLE
            view_all.setOnClickListener(View.OnClickListener {view ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Globals.interest!!.view_all_items_url)))
            })
        }
    }

    /**
     * Loads the actions for this interest through interesActions; on 200 the list is bound by
     * cargarListaAcciones.
     */
    private fun descargarAcciones() {
        acciones_pb = ProgressBar(this@InteresDetalle, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        acciones_rl!!.addView(acciones_pb, params)
        acciones_rl!!.visibility = View.VISIBLE
        acciones_pb!!.visibility = View.VISIBLE
        val api = APIClient(application)
        // The status handling matches the other sections and uses acciones_rl as the loading
        // container.
        api.interesActions(Globals.interest!!.id, object : ActionsInterface {
            override fun onFetched(response: Response<Action.RootArray>?, error: Throwable?) {
                if (error == null) {
                    if (response!!.code() == 200) {
                        cargarListaAcciones(response.body())
                        acciones_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 403) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                        acciones_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 402) {
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.actualizacionnecesaria),
                            Toast.LENGTH_LONG
                        ).show()
                        acciones_rl!!.visibility = View.GONE
                        return
                    }
                }
                if (error == null) {
                    if (response!!.code() == 403) {
                        if (response.code() == 200) {
                            if (response.code() == 402) {
                                if (response.code() == 409) {
                                    return
                                }
                            }
                        }
                    }
                }
                Toast.makeText(
                    this@InteresDetalle,
                    resources.getString(R.string.errorconexion),
                    Toast.LENGTH_LONG
                ).show()
                acciones_rl!!.visibility = View.GONE
            }

        })
    }

    /**
     * Binds the actions list; unlike the other lists, a tap opens no detail screen directly but
     * asks the server to create a project from the action's template.
     */
    private fun cargarListaAcciones(response: Action.RootArray?) {
        acciones_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val action = parent.adapter.getItem(position) as Action

            // Each tap builds a new spinner and adds it to full_rl.
            full_pb = ProgressBar(this@InteresDetalle, null, android.R.attr.progressBarStyleLarge)
            val params = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            full_rl!!.addView(full_pb, params)
            full_rl!!.visibility = View.GONE
            full_pb!!.visibility = View.VISIBLE
            // A short toast tells the user that a project is being generated while the request
            // runs.
            Toast.makeText(
                this@InteresDetalle,
                resources.getString(R.string.generando_proyecto),
                Toast.LENGTH_SHORT
            ).show()
            val api = APIClient(application)
            // proyectoCreateFromTemplate is given the action's id, and the project in its response
            // is the one that gets opened.
            api.proyectoCreateFromTemplate(action.id, object : ProjectInterface {
                override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                    if (error == null) {
                        if (response!!.code() == 200) {
                            // The created project is stored in Globals.project before
                            // ProyectoDetalle starts; body() must be non-null here.
                            Globals.project = response.body()!!.data

                            val detalleIntent = Intent(applicationContext, ProyectoDetalle::class.java)
                            detalleIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(detalleIntent)

                            full_rl!!.visibility = View.GONE
                            return
                        }
                    }
                    if (error == null) {
                        if (response!!.code() == 403) {
                            Toast.makeText(
                                this@InteresDetalle,
                                resources.getString(R.string.credenciales_no_validas),
                                Toast.LENGTH_LONG
                            ).show()
                            full_rl!!.visibility = View.GONE
                            return
                        }
                    }
                    if (error == null) {
                        // 402 ends silently, as it does in the list fetches.
                        if (response!!.code() == 402) {
                            return
                        }
                    }
                    if (error == null) {
                        if (response!!.code() == 409) {
                            Toast.makeText(
                                this@InteresDetalle,
                                resources.getString(R.string.actualizacionnecesaria),
                                Toast.LENGTH_LONG
                            ).show()
                            full_rl!!.visibility = View.GONE
                            return
                        }
                    }
                    if (error == null) {
                        if (response!!.code() == 403) {
                            if (response.code() == 200) {
                                if (response.code() == 402) {
                                    if (response.code() == 409) {
                                        return
                                    }
                                }
                            }
                        }
                    }
                    // Any other outcome, including a thrown error, shows the connection-error
                    // toast.
                    Toast.makeText(
                        this@InteresDetalle,
                        resources.getString(R.string.errorconexion),
                        Toast.LENGTH_LONG
                    ).show()
                    full_rl!!.visibility = View.GONE
                }

            })

        }
        // The adapter uses the list_item_action row layout and is set after the click listener.
        acciones_lv!!.adapter = AccionesAdapter(this@InteresDetalle, R.layout.list_item_action, response!!.data)
        acciones_lv!!.emptyView = findViewById(R.id.a_interes_detalle_acciones_vs)

        // A non-empty list of actions reveals the acciones header pair and the see-more link.
        if(!response.data.isEmpty()){
            acciones_ll!!.visibility = View.VISIBLE
            acciones_ll2!!.visibility = View.VISIBLE

            val view_all = findViewById<TextView>(R.id.a_interes_detalle_acciones_ver_mas_tv)
            view_all.visibility = View.VISIBLE
            view_all.setOnClickListener(View.OnClickListener {view ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Globals.interest!!.view_all_items_url)))
            })
        }
    }


    /**
     * Inflates menu_intereses and chooses the bell drawable from the interest's current
     * subscription flag; is_user_enabled must be non-null because of the !!.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_intereses, menu)

        // Item 0 is used as the bell: true shows navbar_bell_disable and false shows
        // navbar_bell_enable, the same mapping the subscription callback uses.
        if(Globals.interest!!.is_user_enabled!!){
            menu.getItem(0).icon = ContextCompat.getDrawable(this@InteresDetalle, R.drawable.navbar_bell_disable)

        }else{
            menu.getItem(0).icon = ContextCompat.getDrawable(this@InteresDetalle, R.drawable.navbar_bell_enable)
        }

        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Only the bell item is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.menu_intereses_bell -> {
                // The toast appears at once, but the icon changes only when the server answers.
                Toast.makeText(
                    this@InteresDetalle,
                    resources.getString(R.string.actualizando_suscripcion),
                    Toast.LENGTH_LONG
                ).show()
                val api = APIClient(application)
                // Only the interest id is sent; the new state is taken from the response rather
                // than computed here.
                api.setInterestSubscription(Globals.interest!!.id, object : InterestInterface {
                    override fun onFetched(response: Response<Interest.RootObject>?, error: Throwable?) {
                        if (error == null) {
                            if (response!!.code() == 200) {
                                // Globals.interest is updated from the response, so later menu
                                // rebuilds and any other code reading it get the returned value.
                                Globals.interest!!.is_user_enabled = response.body()!!.data.is_user_enabled

                                if(response.body()!!.data.is_user_enabled!!) {
                                    // menu is the one saved in onCreateOptionsMenu; if that has
                                    // not run yet, menu!! throws.
                                    menu!!.getItem(0).icon = ContextCompat.getDrawable(applicationContext, R.drawable.navbar_bell_disable)
                                    return
                                }
                                menu!!.getItem(0).icon = ContextCompat.getDrawable(applicationContext, R.drawable.navbar_bell_enable)
                                return
                            }
                        }
                        if (error == null) {
                            // 403 only shows a toast; the flag and the icon keep their previous
                            // values.
                            if (response!!.code() == 403) {
                                Toast.makeText(
                                    this@InteresDetalle,
                                    resources.getString(R.string.credenciales_no_validas),
                                    Toast.LENGTH_LONG
                                ).show()
                                return
                            }
                        }
                        if (error == null) {
                            if (response!!.code() == 402) {
                                return
                            }
                        }
                        if (error == null) {
                            if (response!!.code() == 409) {
                                Toast.makeText(
                                    this@InteresDetalle,
                                    resources.getString(R.string.actualizacionnecesaria),
                                    Toast.LENGTH_LONG
                                ).show()
                                conversaciones_rl!!.visibility = View.GONE
                                return
                            }
                        }
                        if (error == null) {
                            if (response!!.code() == 403) {
                                if (response.code() == 200) {
                                    if (response.code() == 402) {
                                        if (response.code() == 409) {
                                            return
                                        }
                                    }
                                }
                            }
                        }
                        // Network failures and other statuses show this toast and leave the
                        // subscription flag and the icon unchanged.
                        Toast.makeText(
                            this@InteresDetalle,
                            resources.getString(R.string.errorconexion),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                })
                // Returning true marks the selection as handled even though the request result is
                // still pending.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }
}
