/*
 * Shows the signed-in user's profile screen. It fills the header from Globals.usuario, wires each
 * settings row to launch an activity, and on every resume starts three independent loads through
 * APIClient: resources, projects and notifications. Each load adds a large ProgressBar to its
 * section's RelativeLayout and shows it. On a 200 response, and only while the fragment is still
 * added, it binds the list through an adapter, sets an empty view when there are no items, and
 * hides the section container. onViewCreated must run before onResume, because the download and
 * bind methods dereference the list and container fields it caches. Picking any list item stores
 * the chosen model in a Globals field before starting a detail activity, and notification items
 * are routed by type through abrirNotificacion.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Activities.Ayuda
import com.jalvetor.bizkaianetwork.Activities.CambiarPreferenciasPerfil
import com.jalvetor.bizkaianetwork.Activities.Conversacion
import com.jalvetor.bizkaianetwork.Activities.EditarDatosPerfil
import com.jalvetor.bizkaianetwork.Activities.FiltrosProyectos
import com.jalvetor.bizkaianetwork.Activities.InteresDetalle
import com.jalvetor.bizkaianetwork.Activities.ProyectoDetalle
import com.jalvetor.bizkaianetwork.Activities.RecursoDetalle
import com.jalvetor.bizkaianetwork.Adapters.NotificactionFeedsAdapter
import com.jalvetor.bizkaianetwork.Adapters.ProyectosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RecursosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.NotificationFeed
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.NotificationFeedsInterface
import com.jalvetor.bizkaianetwork.Networking.ProjectsInterface
import com.jalvetor.bizkaianetwork.Networking.RecursosInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LoginAttempt
import com.jalvetor.bizkaianetwork.Utils.MyListView

import de.hdodenhof.circleimageview.CircleImageView

import retrofit2.Response

/**
 * All views are found through requireActivity(), so every lookup depends on the fragment's layout
 * already being part of the activity's hierarchy.
 */
class Perfil : Fragment() {

    /**
     * Held per Perfil object, so the cache in getInstance belongs to whichever Perfil it is called
     * on.
     */
    private var instance: Perfil? = null
    var toolbar: Toolbar? = null

    var relativeLayout_MisEntidades: RelativeLayout? = null
    var progressBar_MisEntidades: ProgressBar? = null

    var relativeLayout_MisProyectos: RelativeLayout? = null
    var progressBar_MisProyectos: ProgressBar? = null

    var relativeLayout_Notificaciones: RelativeLayout? = null
    var progressBar_Notificaciones: ProgressBar? = null

    var entidades_lv: MyListView? = null
    var notificaciones_lv: MyListView? = null

    /**
     * Creates a new Perfil on the first call on this object and returns that same one on later
     * calls. A different Perfil object has its own separate cache.
     */
    fun getInstance(): Perfil {
        if (instance == null) {
            instance = Perfil()
        }

        return instance!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_perfil, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These IDs are looked up in the activity's view hierarchy, not in the fragment's own
        // view.
        entidades_lv = requireActivity().findViewById(R.id.f_perfil_misentidades_lv)
        notificaciones_lv = requireActivity().findViewById(R.id.f_perfil_notificaciones_lv)

        // These containers are cached once and reused by every download, so the spinners from all
        // resumes are added to the same three parents.
        relativeLayout_MisEntidades = requireActivity().findViewById(R.id.f_perfil_misentidades_rl)
        relativeLayout_MisProyectos = requireActivity().findViewById(R.id.f_perfil_misproyectos_rl)
        relativeLayout_Notificaciones =
            requireActivity().findViewById(R.id.f_perfil_notificaciones_rl)

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the shared activity toolbar gets this screen's title back after
        // another fragment has changed it.
        toolbar = requireActivity().findViewById(R.id.tool_bar)
        toolbar!!.title = resources.getString(R.string.t_perfil_usuario)

        val avatarImageView: CircleImageView =
            requireActivity().findViewById(R.id.f_perfil_iv)
        // Globals.usuario must be set before resume, or the !! throws NullPointerException. The
        // placeholder shows while the image loads and replaces it if the URL fails.
        Picasso.with(activity)
            .load(Globals.usuario!!.avatar_image_url)
            .placeholder(R.drawable.user_placeholder)
            .error(R.drawable.user_placeholder)
            .into(avatarImageView)

        val nombreTextView: TextView = requireActivity().findViewById(R.id.f_perfil_nombre_tv)
        nombreTextView.text = Globals.usuario!!.name

        val emailTextView: TextView = requireActivity().findViewById(R.id.f_perfil_email_tv)
        emailTextView.text = Globals.usuario!!.email

        val editarDatosLayout: LinearLayout = requireActivity().findViewById(R.id.f_perfil_editar_ll)
        // With FLAG_ACTIVITY_SINGLE_TOP, no second instance is created if the editor is already at
        // the top of the task.
        editarDatosLayout.setOnClickListener {
            val editar_datos_perfil_intent = Intent(activity, EditarDatosPerfil::class.java)
            editar_datos_perfil_intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(editar_datos_perfil_intent)
        }

        val editarPerfilLayout: LinearLayout =
            requireActivity().findViewById(R.id.f_perfil_editar2_ll)
        // Opens the same editor activity as the row above, from a second entry point.
        editarPerfilLayout.setOnClickListener {
            val editar_datos_perfil_intent = Intent(activity, EditarDatosPerfil::class.java)
            editar_datos_perfil_intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(editar_datos_perfil_intent)
        }

        val cambiarPreferenciasLayout: LinearLayout =
            requireActivity().findViewById(R.id.f_perfil_preferencias_ll)
        cambiarPreferenciasLayout.setOnClickListener {
            val cambiar_preferencias_perfil_intent =
                Intent(activity, CambiarPreferenciasPerfil::class.java)
            cambiar_preferencias_perfil_intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(cambiar_preferencias_perfil_intent)
        }

        val ayudaLayout: LinearLayout = requireActivity().findViewById(R.id.f_perfil_ayuda_ll)
        ayudaLayout.setOnClickListener {
            val ayuda_intent = Intent(activity, Ayuda::class.java)
            ayuda_intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(ayuda_intent)
        }

        val cerrarSesionLayout: LinearLayout =
            requireActivity().findViewById(R.id.f_perfil_cerrar_sesion_ll)
        cerrarSesionLayout.setOnClickListener {
            // Logs out, then closes the host activity. No other screen is started from here.
            LoginAttempt.Logout(requireContext())
            requireActivity().finish()
        }

        val filtros_tv: TextView = requireActivity().findViewById(R.id.f_perfil_filtros_tv)
        // Changes made to the filter preferences take effect on the next resume, when
        // descargarProyectos reads them again.
        filtros_tv.setOnClickListener {
            val intent = Intent(activity, FiltrosProyectos::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        // The three requests run concurrently, and each section fills independently in whatever
        // order its response arrives.
        descargarRecursos()
        descargarProyectos()
        descargarNotificaciones()
    }

    private fun descargarRecursos() {
        // A new ProgressBar is created on each call. Earlier ones stay as children of the
        // container and are hidden with it when it is set to GONE.
        progressBar_MisEntidades =
            ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)

        // Loading indicator centered in the section container
        val lp = RelativeLayout.LayoutParams(100, 100)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout_MisEntidades!!.addView(progressBar_MisEntidades, lp)
        relativeLayout_MisEntidades!!.visibility = View.VISIBLE
        progressBar_MisEntidades!!.visibility = View.VISIBLE

        val client = APIClient(requireActivity())
        // The callback runs later. By then the user may have left, which is why isAdded is checked
        // before binding.
        client.fetchUserResources(Globals.usuario!!.id, object : RecursosInterface {
            override fun onFetched(response: Response<Recurso.RootArray>?, error: Throwable?) {
                // On a transport error or any code other than 200, nothing is done, and the
                // container and spinner stay visible.
                if (error == null) {
                    if (response!!.code() == 200) {
                        // Once the fragment is detached, requireActivity() in the bind step would
                        // throw IllegalStateException, so late responses are dropped here.
                        if (!isAdded) return

                        cargarListaRecursos(response.body())
                    }
                }
            }

        })
    }

    private fun cargarListaRecursos(body: Recurso.RootArray?) {

        entidades_lv!!.isFocusable = false
        // The clicked row's object comes from the adapter and is cast to Recurso. It is stored in
        // Globals.recurso before RecursoDetalle is started.
        entidades_lv!!.setOnItemClickListener { parent, view, position, id ->
            val selectedRecurso = parent!!.adapter.getItem(position) as Recurso

            Globals.recurso = selectedRecurso

            val intent = Intent(activity, RecursoDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        // A 200 response with no body makes body null, and the !! throws here.
        val adapter = RecursosAdapter(
            requireActivity(),
            R.layout.list_item_resource,
            body!!.data
        )
        entidades_lv!!.adapter = adapter

        // The empty view is attached only when there are zero items. ListView then shows it in
        // place of the empty list. For example, data.size == 0 shows f_perfil_misentidades_vs.
        if (body.data.size == 0) {
            entidades_lv!!.emptyView = requireActivity().findViewById(R.id.f_perfil_misentidades_vs)
        }

        // Hides the loading container only after the adapter is set, so the spinner stays until
        // the list is bound.
        relativeLayout_MisEntidades!!.visibility = View.GONE
    }

    private fun descargarProyectos() {
        progressBar_MisProyectos =
            ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)

        val lp = RelativeLayout.LayoutParams(100, 100)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout_MisProyectos!!.addView(progressBar_MisProyectos, lp)
        relativeLayout_MisProyectos!!.visibility = View.VISIBLE
        progressBar_MisProyectos!!.visibility = View.VISIBLE

        val sharedPreferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        // Only the order has a default, "name_asc". Unset filters arrive as null and are passed
        // through to fetchUserProjets unchanged.
        val orderBy = sharedPreferences.getString("filter_order", "name_asc")
        val createdBy = sharedPreferences.getString("filter_created_by", null)
        val tasks = sharedPreferences.getString("filter_tasks", null)
        val private = sharedPreferences.getString("filter_private", null)
        val archived = sharedPreferences.getString("filter_archived", null)

        val client = APIClient(requireActivity())
        // Uses the same 200 and isAdded rules as descargarRecursos before binding.
        client.fetchUserProjets(
            Globals.usuario!!.id,
            orderBy,
            createdBy,
            tasks,
            private,
            archived,
            object : ProjectsInterface {
                override fun onFetched(response: Response<Project.RootArray>?, error: Throwable?) {
                    if (error == null) {
                        if (response!!.code() == 200) {
                            if (!isAdded) return

                            cargarListaProyectos(response.body())
                        }
                    }
                }

            })
    }

    private fun cargarListaProyectos(body: Project.RootArray?) {
        val myProyectosListView: MyListView =
            requireActivity().findViewById(R.id.f_perfil_misproyectos_lv)
        myProyectosListView.isFocusable = false

        myProyectosListView.setOnItemClickListener { parent, view, position, id ->
            val selectedProject = parent!!.adapter.getItem(position) as Project

            // Globals.project is set before ProyectoDetalle starts. A later pick overwrites it.
            Globals.project = selectedProject

            val intent = Intent(activity, ProyectoDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        val adapter = ProyectosAdapter(
            requireActivity(),
            R.layout.list_item_proyecto,
            body!!.data
        )

        myProyectosListView.adapter = adapter

        if (body.data.size == 0) {
            // The empty view is set only for an empty result. For example, zero projects shows
            // f_perfil_misproyectos_vs.
            myProyectosListView.emptyView =
                requireActivity().findViewById(R.id.f_perfil_misproyectos_vs)
        }

        // The projects container is hidden only once the list is bound. On a failed request it
        // stays visible with its spinner.
        relativeLayout_MisProyectos!!.visibility = View.GONE
    }

    private fun descargarNotificaciones() {
        progressBar_Notificaciones =
            ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)

        val lp = RelativeLayout.LayoutParams(100, 100)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Every resume adds another spinner to this container, as in the other two sections.
        relativeLayout_Notificaciones!!.addView(progressBar_Notificaciones, lp)
        relativeLayout_Notificaciones!!.visibility = View.VISIBLE
        progressBar_Notificaciones!!.visibility = View.VISIBLE

        val client = APIClient(requireActivity())
        client.fetchUserNotifications(
            Globals.usuario!!.id,
            object : NotificationFeedsInterface {
                override fun onFetched(
                    response: Response<NotificationFeed.RootArray>?,
                    error: Throwable?
                ) {
                    if (error == null) {
                        if (response!!.code() == 200) {
                            // Drops responses that arrive after the fragment is detached, before
                            // anything touches the activity.
                            if (!isAdded) return

                            cargarListaNotificaciones(response.body())
                        }
                    }
                }

            })
    }

    private fun cargarListaNotificaciones(body: NotificationFeed.RootArray?) {

        notificaciones_lv!!.isFocusable = false

        // Opens the detail screen matching the type of the selected notification
        notificaciones_lv!!.setOnItemClickListener { parent, view, position, id ->
            val selected_feed = parent!!.adapter.getItem(position) as NotificationFeed
            // Routing by feed type is shared with the extension below rather than handled here.
            abrirNotificacion(selected_feed)
        }

        // body!! throws if a 200 response carries no body.
        val adapter = NotificactionFeedsAdapter(
            requireActivity(),
            R.layout.list_item_notification_feed,
            body!!.data
        )

        notificaciones_lv!!.adapter = adapter

        if (body.data.size == 0) {
            // For example, data.size == 0 shows f_perfil_notificaciones_vs in place of the list.
            notificaciones_lv!!.emptyView =
                requireActivity().findViewById(R.id.f_perfil_notificaciones_vs)
        }

        // Hiding the container marks this section as loaded. The other two sections are
        // unaffected.
        relativeLayout_Notificaciones!!.visibility = View.GONE
    }
}

/** Opens the detail screen matching the type of [selected_feed]; Perfil and NotificacionesWeb share it. */
fun Fragment.abrirNotificacion(selected_feed: NotificationFeed) {
    // Any type other than the four strings listed matches no branch, so tapping it does nothing.
    // Each branch sets one Globals field and then starts its detail activity.
    when (selected_feed.type) {
        "project" -> {
            Globals.project = selected_feed.project_data

            // Builds the Intent from the fragment's context, while startActivity is the Fragment's
            // own, so this works from any Fragment receiver.
            val intent = Intent(context, ProyectoDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        "resource" -> {
            Globals.recurso = selected_feed.resource_data

            val intent = Intent(context, RecursoDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        "interest" -> {
            // The feed's interest payload replaces whatever Globals.interest held before.
            Globals.interest = selected_feed.interest_data

            val intent = Intent(context, InteresDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        "conversation" -> {
            // The feed's conversation payload replaces Globals.conversation before Conversacion
            // starts.
            Globals.conversation = selected_feed.conversation_data

            val intent = Intent(context, Conversacion::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }
}
