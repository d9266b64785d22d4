/*
 * Shows one project read from Globals.project. onResume first paints the cached name and
 * description. It then calls descargarProyecto, which fetches the project by id, writes the server
 * copy back into Globals.project and the project field, and calls PintarDatos to fill the header,
 * team, resources, plan and file sections. Every change made from this screen (checking a task,
 * uploading or deleting a task file, text or link, deleting the project) goes through APIClient
 * and, on success, calls descargarProyecto again so the screen is rebuilt from fresh data. Other
 * screens are opened by first writing the chosen object into a Globals field and then starting the
 * target activity.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.Base64
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.obsez.android.lib.filechooser.ChooserDialog
import com.jalvetor.bizkaianetwork.Adapters.FilesAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelacionRecursosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelacionUsuariosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.File
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.Model.RelatedUser
import com.jalvetor.bizkaianetwork.ModelPost.ConversacionPost
import com.jalvetor.bizkaianetwork.ModelPost.FilePost
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioConversacionPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversationPostInterface
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.InternalLinkMovementMethod
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView
import java.io.IOException
import java.util.ArrayList
import org.apache.commons.io.FileUtils
import retrofit2.Response

/**
 * Apart from view references and the project copy, this activity keeps no state of its own. The
 * shared state is Globals.project, which must be non-null before the activity resumes, because
 * onResume and descargarProyecto both dereference it with !!.
 */
class ProyectoDetalle : AppCompatActivity() {

    /**
     * Local copy of Globals.project. It is reassigned in onResume and after each successful fetch,
     * and it is read by PintarDatos, pintarPlanes and the click listeners, so they see the last
     * fetched version.
     */
    var project: Project? = null
    /**
     * Set again on every onResume and installed as the support action bar; its title is the
     * project name when one is known.
     */
    var toolbar: Toolbar? = null
    var titulo: TextView? = null
    var descripcion: TextView? = null
    /**
     * Container of the video button. It is hidden until PintarDatos has checked whether video_url
     * is set.
     */
    var vervideo: LinearLayout? = null
    var usuarios_lv: MyListView? = null
    var recursos_lv: MyListView? = null
    /**
     * Message shown in place of the plan when the project has zero task groups.
     */
    var no_hay_tareas_tv: TextView? = null
    /**
     * Parent of every view that pintarPlanes builds in code for the plan groups and tasks.
     */
    var plan_ll: LinearLayout? = null
    var editar_plan: TextView? = null
    /**
     * Overlay container for one-off requests: starting a conversation, deleting the project and
     * uploading a task file. A new spinner is added to it each time, and the container is set to
     * GONE when the request finishes.
     */
    var relativeLayout: RelativeLayout? = null
    /**
     * Holds the most recently created overlay spinner. Earlier spinners stay as children of
     * relativeLayout, hidden with it.
     */
    var progressBar: ProgressBar? = null
    /**
     * Spinners for the Plan, Team and Resources sections. descargarProyecto recreates and re-adds
     * all three on every call.
     */
    var progressBar_Plan: ProgressBar? = null
    var progressBar_Equipo: ProgressBar? = null
    var progressBar_Recursos: ProgressBar? = null
    /**
     * Containers for the three section spinners. They are made visible when a fetch starts and set
     * to GONE on 200, 403, 409 and connection errors.
     */
    var relativeLayout_Plan: RelativeLayout? = null
    var relativeLayout_Equipo: RelativeLayout? = null
    var relativeLayout_Recursos: RelativeLayout? = null
    var editar_proyecto: LinearLayout? = null
    /**
     * Row shown only to the owner, an editor or a promoter. onCreate hides it so it stays hidden
     * until PintarDatos has fetched data and decided.
     */
    var creadoporti_ll: LinearLayout? = null

    /**
     * Adapter for the project files. It is created only when the fetched project has a non-null
     * files list.
     */
    var filesAdapter: FilesAdapter? = null
    var archivos_lv: MyListView? = null

    /**
     * Metodo de ciclo de vida.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Looks up the views that do not depend on project data and wires the two edit buttons.
        // Everything that needs the project waits for onResume and descargarProyecto.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proyecto_detalle)
        relativeLayout = findViewById<RelativeLayout>(R.id.a_proyecto_detalle_rl)
        relativeLayout_Plan = findViewById<RelativeLayout>(R.id.a_proyecto_detalle_plan_rl)
        relativeLayout_Equipo = findViewById<RelativeLayout>(R.id.a_proyecto_detalle_equipo_rl)
        relativeLayout_Recursos = findViewById<RelativeLayout>(R.id.a_proyecto_detalle_recursos_rl)
        // Both related-item lists are made non-focusable right after lookup. Their adapters and
        // tap handlers come later, from PintarDatos, once data has arrived.
        recursos_lv = findViewById(R.id.a_proyecto_detalle_recursos_lv) as MyListView
        recursos_lv!!.isFocusable = false
        usuarios_lv = findViewById(R.id.a_proyecto_detalle_equipo_lv) as MyListView
        usuarios_lv!!.isFocusable = false
        no_hay_tareas_tv = findViewById<TextView>(R.id.a_proyecto_detalle_tarea_tv)
        plan_ll = findViewById<LinearLayout>(R.id.a_proyecto_detalle_plan_ll)
        editar_plan = findViewById<TextView>(R.id.a_proyecto_detalle_editar_plan_tv)
        // The intent carries no extras, and SINGLE_TOP is set on it.
        editar_plan!!.setOnClickListener {
            val intent = Intent(this@ProyectoDetalle, EditarPlan::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        editar_proyecto = findViewById<LinearLayout>(R.id.a_proyecto_detalle_editar_proyecto_ll)
        // Same pattern as the edit-plan button, but it starts EditarProyecto. Like that button,
        // this row is always wired even though PintarDatos does not change its visibility.
        editar_proyecto!!.setOnClickListener {
            val intent = Intent(this@ProyectoDetalle, EditarProyecto::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        creadoporti_ll = findViewById<LinearLayout>(R.id.a_proyecto_detalle_informacion_creado_por_ti_ll)
        // Hidden at creation so that users without owner, editor or promoter rights never see the
        // row while the first fetch is still running.
        creadoporti_ll!!.visibility = View.GONE

        archivos_lv = findViewById(R.id.a_proyecto_detalle_archivos_lv) as MyListView
        // An AdapterView shows its empty view when it has no adapter or an empty one. So this
        // placeholder also covers a project whose files list is null, because cargarListaArchivos
        // then never sets an adapter.
        archivos_lv!!.emptyView = findViewById(R.id.a_proyecto_detalle_archivos_vs)
    }

    /**
     * Metodo de ciclo de vida.
     */
    override fun onResume() {
        // Runs on every return to this screen, not just the first, so the header and the whole
        // project are refreshed after any editor screen closes.
        super.onResume()
        project = Globals.project!!

        // The toolbar lookup and setSupportActionBar run again on each resume.
        toolbar = findViewById(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolbar)

        titulo = findViewById<TextView>(R.id.a_proyecto_detalle_titulo_tv)
        descripcion = findViewById<TextView>(R.id.a_proyecto_detalle_descripcion_tv)
        vervideo = findViewById<LinearLayout>(R.id.a_proyecto_detalle_vervideo_ll)
        // The name and description are painted from the cached copy so the header is not blank
        // while the fetch runs. For an id-only stub both are null and these steps are skipped,
        // leaving the header empty until PintarDatos.
        if (project!!.name != null) {
            toolbar!!.title = project!!.name
            titulo!!.text = project!!.name
        }
        if (project!!.description != null) {
            descripcion!!.text = Html.fromHtml(project!!.description, Html.FROM_HTML_MODE_LEGACY)
        }
        // Forced hidden here; PintarDatos shows it again only when the fetched project has a
        // video_url.
        vervideo!!.visibility = View.GONE

        // Refetches on every resume, so changes made on the screens opened from here appear when
        // the user comes back.
        descargarProyecto()
    }

    /**
     * Metodo que descarga el proyecto y pinta sus datos.
     */
    private fun descargarProyecto() {
        // Puts a spinner over each of the Plan, Team and Resources sections, then fetches the
        // project by the id in Globals.project. On HTTP 200 the response data replaces
        // Globals.project and the project field before PintarDatos runs. The callback from every
        // API call on this screen ends up here on success.
        val context = this

        // 100 is the width and height, in pixels, that RelativeLayout.LayoutParams gives each
        // section spinner, which is centred in its container.
        var progressBarStyle = android.R.attr.progressBarStyleLarge
        var layoutSize = 100

        // Each call adds a new ProgressBar child to each section container. The earlier ones stay
        // inside, hidden along with the container.
        progressBar_Plan = ProgressBar(context, null, progressBarStyle)
        var params = RelativeLayout.LayoutParams(layoutSize, layoutSize)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout_Plan!!.addView(progressBar_Plan, params)
        relativeLayout_Plan!!.visibility = RelativeLayout.VISIBLE
        progressBar_Plan!!.visibility = View.VISIBLE

        progressBar_Equipo = ProgressBar(context, null, progressBarStyle)
        params = RelativeLayout.LayoutParams(layoutSize, layoutSize)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout_Equipo!!.addView(progressBar_Equipo, params)
        relativeLayout_Equipo!!.visibility = RelativeLayout.VISIBLE
        progressBar_Equipo!!.visibility = View.VISIBLE

        progressBar_Recursos = ProgressBar(context, null, progressBarStyle)
        params = RelativeLayout.LayoutParams(layoutSize, layoutSize)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout_Recursos!!.addView(progressBar_Recursos, params)
        relativeLayout_Recursos!!.visibility = RelativeLayout.VISIBLE
        progressBar_Recursos!!.visibility = View.VISIBLE

        APIClient(this.application).fetchProject(Globals.project!!.id, object : ProjectInterface {

            override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    // The project is replaced before PintarDatos runs, because PintarDatos and the
                    // list loaders read both Globals.project and this.project.
                    Globals.project = response.body()!!.data
                    project = Globals.project!!

                    PintarDatos()

                    // The overlays are hidden only after PintarDatos has rebuilt the sections, so
                    // the spinners cover the old content until the new content is in place.
                    relativeLayout_Plan!!.visibility = RelativeLayout.GONE
                    relativeLayout_Equipo!!.visibility = RelativeLayout.GONE
                    relativeLayout_Recursos!!.visibility = RelativeLayout.GONE

                } else if (error == null && response!!.code() == 403) {
                    // 403 hides the overlays and shows the invalid-credentials message. The
                    // previous project data stays on screen.
                    relativeLayout_Plan!!.visibility = RelativeLayout.GONE
                    relativeLayout_Equipo!!.visibility = RelativeLayout.GONE
                    relativeLayout_Recursos!!.visibility = RelativeLayout.GONE

                    Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                } else if (error == null && response!!.code() == 402) {
                } else if (error == null && response!!.code() == 409) {
                    // 409 shows the update-required message. Like 403, it keeps the previously
                    // painted data.
                    Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                    relativeLayout_Plan!!.visibility = RelativeLayout.GONE
                    relativeLayout_Equipo!!.visibility = RelativeLayout.GONE
                    relativeLayout_Recursos!!.visibility = RelativeLayout.GONE
                } else if (error == null && response!!.code() == 403 && response.code() == 200
                        && response.code() == 402 && response.code() == 409) {
                } else {
                    // Any other outcome is reported as a connection error: a thrown error, or a
                    // status other than 200, 402, 403 and 409.
                    Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()

                    relativeLayout_Plan!!.visibility = RelativeLayout.GONE
                    relativeLayout_Equipo!!.visibility = RelativeLayout.GONE
                    relativeLayout_Recursos!!.visibility = RelativeLayout.GONE
                }
            }
        })
    }

    /**
     * Metodo que crea los listeners necesarios
     * y rellena el ListView de usuarios relacionados.
     */
    private fun cargarListaUsuarios() {
        // Sets the tap handler and adapter for the team list. Tapping a member opens a dialog with
        // two choices: index 0 contacts the user and index 1 views the profile. The -1 passed to
        // setSingleChoiceItems means no choice is preselected.
        usuarios_lv!!.setOnItemClickListener { parent, _, position, _ ->
            val user = parent.adapter.getItem(position) as RelatedUser

            val builder = AlertDialog.Builder(this@ProyectoDetalle)
            builder.setSingleChoiceItems(arrayOf(resources.getString(R.string.contactar_con_el_usuario), resources.getString(R.string.ver_perfil)), -1) { dialog, which ->
                when (which) {
                    0 -> {

                        // Contacting shows the overlay spinner and posts a private, non-group
                        // conversation whose only listed user is the tapped member.
                        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                        val params = RelativeLayout.LayoutParams(100, 100)
                        params.addRule(RelativeLayout.CENTER_IN_PARENT)
                        relativeLayout!!.addView(progressBar, params)
                        relativeLayout!!.visibility = RelativeLayout.VISIBLE
                        progressBar!!.visibility = View.VISIBLE

                        val apiClient = APIClient(this.application)
                        // All six constructor arguments are null. Only is_group_conversation,
                        // is_private and users are filled in afterwards.
                        val conversacionPost = ConversacionPost(null, null, null, null, null, null)

                        conversacionPost.is_group_conversation = false
                        conversacionPost.is_private = true
                        // user_data must be non-null here. Its id goes into the only
                        // UsuarioConversacionPost, with false and null for the other two
                        // arguments.
                        val usuarioConversacionPost = UsuarioConversacionPost(user.user_data!!.id, false, null)
                        conversacionPost.users = ArrayList()
                        conversacionPost.users!!.add(usuarioConversacionPost)
                        apiClient.nuevaConversacion(conversacionPost, object : ConversationPostInterface {
                            override fun onConversacionEnviada(response: Response<Conversation.RootObject>?, error: Throwable?) {
                                // The overlay is hidden on both outcomes. On 200 the returned
                                // conversation is stored in Globals.conversation before
                                // Conversacion is started.
                                relativeLayout!!.visibility = RelativeLayout.GONE
                                if (error == null && response!!.code() == 200) {
                                    Globals.conversation = response.body()!!.data
                                    val intent = Intent(this@ProyectoDetalle, Conversacion::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    startActivity(intent)
                                } else {
                                    Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                }
                            }
                        })

                        // The choice dialog closes as soon as the request is sent, not when the
                        // response arrives.
                        dialog.dismiss()
                    }
                    1 -> {

                        // A member without a profile_resource gets a message instead. Otherwise
                        // the profile resource goes into Globals.recurso, and RecursoDetalle is
                        // started with FLAG_ACTIVITY_NEW_TASK.
                        if (user.user_data!!.profile_resource == null) {
                            Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.usuario_no_tiene_perfil), Toast.LENGTH_LONG).show()
                        } else {
                            Globals.recurso = user.user_data!!.profile_resource
                            val intent = Intent(applicationContext, RecursoDetalle::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }

                        dialog.dismiss()
                    }
                }
            }
            // Cancel has no handler, so it only closes the dialog. The title is the member's name,
            // which also requires a non-null user_data.
            builder.setNegativeButton(resources.getString(R.string.cancelar), null)
            builder.setTitle(user.user_data!!.name)
            builder.show()
        }

        // The adapter wraps project.related_users directly, so a null list throws here. The empty
        // placeholder is attached only when the list has zero members.
        val relacionUsuariosAdapter = RelacionUsuariosAdapter(this, R.layout.list_item_relacion_usuario, this.project!!.related_users!!)
        usuarios_lv!!.adapter = relacionUsuariosAdapter
        if (this.project!!.related_users!!.size == 0) {
            usuarios_lv!!.emptyView = findViewById(R.id.a_proyecto_detalle_equipo_vs)
        }
    }

    /**
     * Metodo que crea los listeners necesarios
     * y rellena el ListView de recursos relacionados.
     */
    private fun cargarListaRecursos() {
        // Tapping a related resource stores its resource_data in Globals.recurso and opens
        // RecursoDetalle with SINGLE_TOP.
        recursos_lv!!.setOnItemClickListener { parent, _, position, _ ->
            val resource = parent.adapter.getItem(position) as RelatedResource
            Globals.recurso = resource.resource_data
            val intent = Intent(applicationContext, RecursoDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        // The adapter wraps related_resources directly, and a null list throws. As with the team
        // list, the placeholder is attached only when there are zero resources.
        val relacionRecursosAdapter = RelacionRecursosAdapter(this, R.layout.list_item_relacion_recurso, this.project!!.related_resources!!)
        recursos_lv!!.adapter = relacionRecursosAdapter
        if (this.project!!.related_resources!!.size == 0) {
            recursos_lv!!.emptyView = findViewById(R.id.a_proyecto_detalle_recursos_vs)
        }
    }

    /**
     * Metodo para pintar los datos en la vista.
     */
    fun PintarDatos() {
        // Rebuilds the whole detail view from this.project and Globals.project, which point to the
        // same object after a fetch. It ends by filling the team list, resources list, plan and
        // files, in that order.
        val activity_button = findViewById<LinearLayout>(R.id.a_proyecto_detalle_activity_ll)
        val activity_text = findViewById<TextView>(R.id.a_proyecto_detalle_activity_tv)
        // A missing fromActivities extra counts as "no". The back-to-activity button appears only
        // when the project has activity_data and the extra is "no". For example, an intent
        // carrying fromActivities = "yes" keeps the button hidden even when activity_data is set.
        val fromActivities = if (this.intent.getStringExtra("fromActivities") != null) this.intent.getStringExtra("fromActivities")!! else "no"
        if (Globals.project!!.activity_data != null && fromActivities == "no") {
            activity_button.visibility = View.VISIBLE
            // The {x} placeholder in the string resource is replaced with the activity title.
            activity_text.text = resources.getString(R.string.volver_a_la_actividad).replace("{x}", Globals.project!!.activity_data!!.title)
            activity_button.setOnClickListener {
                // The linked activity is copied into Globals.actividad at tap time, so the value
                // read is the project's activity_data when the tap happens.
                Globals.actividad = Globals.project!!.activity_data!!
                val intent = Intent(this@ProyectoDetalle.applicationContext, ActividadDetalle::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }

        // Being owner, editor or promoter each makes the row visible. All three flags must be
        // non-null, or the !! throws.
        if (!this.project!!.is_user_owner!! && !this.project!!.is_user_editor!! && !this.project!!.is_user_promoter!!) {
            creadoporti_ll!!.visibility = View.GONE
        } else {
            creadoporti_ll!!.visibility = View.VISIBLE
        }

        // The edit-plan button needs three things: a plan, plan.is_editable set to true, and a
        // user who is owner or editor. A promoter who is neither owner nor editor sees the row
        // above but not this button.
        if (this.project!!.plan != null) {
            if (this.project!!.plan!!.is_editable!!) {
                if (!this.project!!.is_user_owner!! && !this.project!!.is_user_editor!!) {
                    editar_plan!!.visibility = View.GONE
                } else {
                    editar_plan!!.visibility = View.VISIBLE
                }
            } else {
                editar_plan!!.visibility = View.GONE
            }
        } else {
            editar_plan!!.visibility = View.GONE
        }

        // The name is assigned without the null check that onResume uses.
        titulo!!.text = this.project!!.name
        if (this.project!!.description != null) {
            descripcion!!.text = Html.fromHtml(this.project!!.description, Html.FROM_HTML_MODE_LEGACY)
        }
        // The click listener is attached even when the button is hidden. It can only run when
        // video_url is non-null, because otherwise the button is GONE.
        if (this.project!!.video_url == null) {
            vervideo!!.visibility = View.GONE
        } else {
            vervideo!!.visibility = View.VISIBLE
        }
        vervideo!!.setOnClickListener {
            // The URL is read at tap time from this.project, so it matches the last fetch.
            val uri = Uri.parse(this@ProyectoDetalle.project!!.video_url)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        // Delete asks for confirmation. Yes shows the overlay spinner and calls eliminarProyecto
        // with the current project id.
        val borrar_resource_ll = findViewById<LinearLayout>(R.id.a_proyecto_detalle_borrar_recurso_ll)
        borrar_resource_ll.setOnClickListener {
            val builder = AlertDialog.Builder(this@ProyectoDetalle)
            builder.setTitle(resources.getString(R.string.eliminar))
            builder.setMessage(resources.getString(R.string.deseas_eliminar_el_proyecto))
            builder.setPositiveButton(resources.getString(R.string.si)) { _, _ ->
                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = RelativeLayout.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                // Any successful status closes this screen with finish(). Failures hide the
                // overlay and show the connection error, and the project stays on screen.
                APIClient(this.application).eliminarProyecto(Globals.project!!.id, object : ProjectInterface {
                    override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                        relativeLayout!!.visibility = RelativeLayout.GONE
                        if (error == null && response!!.isSuccessful) {
                            finish()
                        } else {
                            Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
            // No has an empty handler, so the dialog simply closes.
            builder.setNegativeButton(resources.getString(R.string.no)) { _, _ -> }
            builder.show()
        }

        val imagen_iv = findViewById(R.id.a_proyecto_detalle_iv) as ImageView
        // Glide receives image_url as it is, including null. The white background on the image
        // container is applied only when a URL exists.
        Glide.with(this).load(project!!.image_url).into(imagen_iv)

        if (this.project!!.image_url != null) {
            val image_ll = findViewById<LinearLayout>(R.id.a_proyecto_detalle_image_ll)
            image_ll.setBackgroundColor(Color.WHITE)
        }

        // These four calls fill the lists and the plan. pintarPlanes clears plan_ll first, so
        // calling PintarDatos again after a reload does not duplicate plan rows.
        cargarListaUsuarios()
        cargarListaRecursos()
        pintarPlanes()
        cargarListaArchivos()
    }

    private fun cargarListaArchivos() {
        // Only a non-null files list gets an adapter and a tap handler. A null list leaves the
        // placeholder set up in onCreate on screen.
        if (Globals.project!!.files != null) {
            filesAdapter = FilesAdapter(this.application, R.layout.list_item_file, Globals.project!!.files!!)

            archivos_lv!!.adapter = filesAdapter
            // Tapping a file opens its url with ACTION_VIEW, so whatever app handles that URI
            // shows or downloads it.
            archivos_lv!!.setOnItemClickListener { parent, _, position, _ ->
                val file = parent.adapter.getItem(position) as File
                val uri = Uri.parse(file.url)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    /**
     * Metodo para pintar los grupos de planes.
     */
    private fun pintarPlanes() {
        // Cleared first because this runs after every successful fetch. Without it, each reload
        // would stack another copy of the plan.
        plan_ll!!.removeAllViews()

        // An empty task_groups list shows the no-tasks message; a null one throws.
        if (this.project!!.task_groups!!.size == 0) {
            no_hay_tareas_tv!!.visibility = View.VISIBLE
        } else {
            no_hay_tareas_tv!!.visibility = View.GONE

            // For each group this adds a bold title, then an optional description box, then one
            // row per task, all directly into plan_ll in list order.
            for (task_group in this.project!!.task_groups!!) {
                val titulo_tv = TextView(this.applicationContext)
                titulo_tv.text = task_group.title
                titulo_tv.setTypeface(titulo_tv.typeface, Typeface.BOLD)
                titulo_tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                titulo_tv.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                // Padding values are in pixels: left 20, top 30, right 10, bottom 30.
                titulo_tv.setPadding(20, 30, 10, 30)
                plan_ll!!.addView(titulo_tv)

                // The description box is skipped for both null and empty strings. Otherwise it is
                // drawn on the task_description background with 20 px side margins.
                if (task_group.description != null && task_group.description != "") {
                    val descripcion_tv = TextView(this.applicationContext)
                    descripcion_tv.text = task_group.description
                    descripcion_tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    var lparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    lparams.setMargins(20, 0, 20, 10)
                    descripcion_tv.setLayoutParams(lparams)
                    descripcion_tv.setBackgroundResource(R.drawable.task_description)
                    descripcion_tv.setPadding(10, 10, 10, 10)
                    plan_ll!!.addView(descripcion_tv)
                }

                // Each task row is a horizontal LinearLayout with three parts. First the checkbox,
                // then a vertical column holding the title line and the optional responsible and
                // date lines, then the optional link, file and edit icons on the right. tasks must
                // be non-null.
                for (task in task_group.tasks!!) {
                    val task_ll = LinearLayout(this.applicationContext)
                    var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    params.gravity = Gravity.CENTER_VERTICAL
                    task_ll.setLayoutParams(params)
                    task_ll.orientation = LinearLayout.HORIZONTAL
                    task_ll.setPadding(40, 15, 10, 20)

                    // The checkbox gets the MyCheckBoxGreen style through a ContextThemeWrapper,
                    // so only this view uses that theme.
                    val checkBox = CheckBox(ContextThemeWrapper(this, R.style.MyCheckBoxGreen))
                    checkBox.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)

                    // The box mirrors is_checked from the last fetch and is made non-clickable.
                    // The setOnClickListener call further down makes the view clickable again, so
                    // taps still reach that listener.
                    checkBox.isChecked = task.is_checked!!
                    checkBox.isClickable = false
                    task_ll.addView(checkBox)

                    val descrip_ll = LinearLayout(this.applicationContext)
                    var paramsDescrip = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    paramsDescrip.gravity = Gravity.END
                    paramsDescrip.weight = 2f
                    descrip_ll.setLayoutParams(paramsDescrip)
                    descrip_ll.orientation = LinearLayout.VERTICAL
                    task_ll.addView(descrip_ll)

                    // Horizontal line inside the text column. It holds the optional priority
                    // marker followed by the task title.
                    val titDesc_ll = LinearLayout(this.applicationContext)
                    var paramsTitDesc = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    paramsTitDesc.weight = 1f
                    paramsTitDesc.gravity = Gravity.CENTER_VERTICAL
                    titDesc_ll.setLayoutParams(paramsTitDesc)
                    titDesc_ll.orientation = LinearLayout.HORIZONTAL
                    descrip_ll.addView(titDesc_ll)

                    // The priority marker appears only on unchecked tasks whose priority is not 0,
                    // and a null priority also passes. Priority 1, 2 or 3 picks the matching
                    // drawable: priority 2 gives priority_2. A null or any other value adds the
                    // container with no background.
                    if (!task.is_checked!! && (task.priority == null || task.priority!!.toInt() != 0)) {
                        val prio_ll = LinearLayout(this.applicationContext)
                        var paramsPrio = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
                        paramsPrio.gravity = Gravity.CENTER_VERTICAL
                        prio_ll.setPadding(20, 0, 0, 0)
                        prio_ll.setLayoutParams(paramsPrio)
                        var prio_tv = LinearLayout(this.applicationContext)
                        var paramsPrioTv = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        paramsPrioTv.gravity = Gravity.CENTER_VERTICAL
                        prio_tv.setLayoutParams(paramsPrioTv)
                        when (task.priority) {
                            1 -> prio_tv.setBackgroundResource(R.drawable.priority_1)
                            2 -> prio_tv.setBackgroundResource(R.drawable.priority_2)
                            3 -> prio_tv.setBackgroundResource(R.drawable.priority_3)
                        }
                        prio_ll.addView(prio_tv)
                        titDesc_ll.addView(prio_ll)
                    }

                    // Unlike the other views, this TextView is built from the activity context. It
                    // reuses the group title's typeface in bold.
                    val descripcion_tv = TextView(this)
                    descripcion_tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    descripcion_tv.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
                    descripcion_tv.setPadding(20, 0, 0, 0)
                    descripcion_tv.setTypeface(titulo_tv.typeface, Typeface.BOLD)

                    // Los enlaces se muestran sin subrayar
                    val spannableString: Spannable
                    // From Android N on, the flags overload of Html.fromHtml is used; older
                    // versions use the one-argument form. Both branches then place an
                    // UnderlineSpan over the range of each URLSpan, and its updateDrawState turns
                    // the underline off. The URLSpan is kept, so the text still has its links.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        spannableString = Html.fromHtml(task.rich_title, Html.FROM_HTML_MODE_COMPACT) as Spannable

                        for (span in spannableString.getSpans(0, spannableString.length, URLSpan::class.java)) {
                            spannableString.setSpan(
                                    object : UnderlineSpan() {
                                        override fun updateDrawState(ds: TextPaint) {
                                            ds.isUnderlineText = false
                                        }
                                    },
                                    spannableString.getSpanStart(span),
                                    spannableString.getSpanEnd(span),
                                    0
                            )
                        }
                    } else {
                        spannableString = Html.fromHtml(task.rich_title) as Spannable
                        for (span in spannableString.getSpans(0, spannableString.length, URLSpan::class.java)) {
                            spannableString.setSpan(
                                    object : UnderlineSpan() {
                                        override fun updateDrawState(ds: TextPaint) {
                                            ds.isUnderlineText = false
                                        }
                                    },
                                    spannableString.getSpanStart(span),
                                    spannableString.getSpanEnd(span),
                                    0
                            )
                        }
                    }
                    descripcion_tv.movementMethod = InternalLinkMovementMethod(object : InternalLinkMovementMethod.OnLinkClickedListener {
                        override fun onLinkClicked(url: String): Boolean {
                            if (url.startsWith("tgn://project/")) {
                                val globalsProyecto = Project(null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null, null, null, null,
                                        null, null)
                                globalsProyecto.id = url.replace("tgn://project/", "")

                                Globals.project = globalsProyecto
                                val intent = Intent(this@ProyectoDetalle, ProyectoDetalle::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                return true
                            }

                            if (url.startsWith("tgn://resource/")) {
                                // Same pattern for resources: a Recurso stub with only the
                                // stripped id set (the one false argument is fixed) goes into
                                // Globals.recurso before RecursoDetalle is started with CLEAR_TOP.
                                val globalsRecurso = Recurso(null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null, null, null, null,
                                        null, null, null, null, false, null, null)
                                globalsRecurso.id = url.replace("tgn://resource/", "")

                                Globals.recurso = globalsRecurso
                                val intent = Intent(this@ProyectoDetalle, RecursoDetalle::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                return true
                            }

                            if (url.startsWith("tgn://conversation/")) {
                                // For conversations, the stripped id is passed as the first
                                // constructor argument rather than set afterwards. Everything else
                                // is null.
                                val globalsCoversacion = Conversation(url.replace("tgn://conversation/", ""), null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null, null, null, null, null,
                                        null, null, null, null)

                                Globals.conversation = globalsCoversacion
                                val intent = Intent(this@ProyectoDetalle, Conversacion::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                return true
                            }

                            return false
                        }
                    })

                    // The spanned title is assigned after the movement method, so link taps on it
                    // are routed through the listener above.
                    descripcion_tv.linksClickable = true
                    descripcion_tv.text = spannableString
                    titDesc_ll.addView(descripcion_tv)

                    // The responsible and date lines are added under the title only for unchecked
                    // tasks that have those values. They use 12 sp text and a 20 px left padding.
                    if (task.tasked_to != null && !task.is_checked!!) {
                        val tasked_to_tv = TextView(this@ProyectoDetalle.applicationContext)
                        tasked_to_tv.text = resources.getString(R.string.responsable) + ": " + task.tasked_to!!.name
                        tasked_to_tv.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                        tasked_to_tv.setPadding(20, 0, 0, 0)
                        tasked_to_tv.textSize = 12f
                        descrip_ll.addView(tasked_to_tv)
                    }

                    if (task.date != null && !task.is_checked!!) {
                        val date_tv = TextView(this@ProyectoDetalle.applicationContext)
                        // The date text is the fecha label plus DateConversion.USA_EUR applied to
                        // the raw task.date.
                        date_tv.text = resources.getString(R.string.fecha) + ": " + DateConversion.USA_EUR(applicationContext, task.date)
                        date_tv.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                        date_tv.setPadding(20, 0, 0, 0)

                        // is_date_past must be non-null whenever date is set and the task is
                        // unchecked, or this throws. Past dates get the fixed text colour.
                        if (task.is_date_past!!) {
                            date_tv.setTextColor(Color.parseColor("#ED1D23"))
                        }
                        date_tv.textSize = 12f
                        descrip_ll.addView(date_tv)
                    }

                    if (task.url != null) {
                        val url_ll = LinearLayout(this.applicationContext)
                        url_ll.orientation = LinearLayout.VERTICAL

                        var paramsUrl = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                        paramsUrl.gravity = Gravity.END
                        paramsUrl.weight = 8f
                        url_ll.setLayoutParams(paramsUrl)
                        val url_iv = ImageView(this.applicationContext)
                        url_iv.setBackgroundResource(R.drawable.goto_icon)
                        var paramsUrlIv = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        paramsUrlIv.gravity = Gravity.END
                        url_iv.setLayoutParams(paramsUrlIv)
                        url_ll.addView(url_iv)
                        url_iv.setOnClickListener {
                            if (task.url!!.startsWith("tgn://project/")) {
                                val globalsProyecto = Project(null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null, null, null, null,
                                        null, null)
                                globalsProyecto.id = task.url!!.replace("tgn://project/", "")

                                Globals.project = globalsProyecto
                                val intent = Intent(this@ProyectoDetalle, ProyectoDetalle::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                            } else if (task.url!!.startsWith("tgn://resource/")) {
                                val globalsRecurso = Recurso(null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null, null, null, null,
                                        null, null, null, null, false, null, null)
                                globalsRecurso.id = task.url!!.replace("tgn://resource/", "")

                                Globals.recurso = globalsRecurso
                                val intent = Intent(this@ProyectoDetalle, RecursoDetalle::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                            } else if (task.url!!.startsWith("tgn://conversation/")) {
                                val globalsCoversacion = Conversation(task.url!!.replace("tgn://conversation/", ""), null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null, null, null, null, null,
                                        null, null, null, null)

                                Globals.conversation = globalsCoversacion
                                val intent = Intent(this@ProyectoDetalle, Conversacion::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                            } else {
                                val uri = Uri.parse(task.url)
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                            }
                        }
                        task_ll.addView(url_ll)
                    }

                    // A file_url adds a download icon in its own column, and tapping it opens the
                    // URL with ACTION_VIEW.
                    if (task.file_url != null) {
                        val file_ll = LinearLayout(this.applicationContext)
                        file_ll.orientation = LinearLayout.VERTICAL
                        var paramsFile = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                        paramsFile.gravity = Gravity.END
                        paramsFile.weight = 8f
                        file_ll.setLayoutParams(paramsFile)
                        val url_iv = ImageView(this.applicationContext)
                        url_iv.setBackgroundResource(R.drawable.download_icon)
                        var paramsFileIv = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        paramsFileIv.gravity = Gravity.END
                        url_iv.setLayoutParams(paramsFileIv)
                        file_ll.addView(url_iv)
                        url_iv.setOnClickListener {
                            val uri = Uri.parse(task.file_url)
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                        task_ll.addView(file_ll)
                    }

                    // Text tasks get an edit icon with no click handler of its own. Editing is
                    // reached through the checkbox.
                    if (task.type == "text") {
                        val file_ll = LinearLayout(this.applicationContext)
                        file_ll.orientation = LinearLayout.VERTICAL
                        var paramsFile = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                        paramsFile.gravity = Gravity.END
                        paramsFile.weight = 8f
                        file_ll.setLayoutParams(paramsFile)
                        val url_iv = ImageView(this.applicationContext)
                        url_iv.setBackgroundResource(R.drawable.edit_icon)
                        var paramsFileIv = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        paramsFileIv.gravity = Gravity.END
                        url_iv.setLayoutParams(paramsFileIv)
                        file_ll.addView(url_iv)
                        task_ll.addView(file_ll)
                    }

                    // The row is added before the checkbox listener is set. The listener captures
                    // this fetch's task object, and a reload rebuilds both.
                    plan_ll!!.addView(task_ll)

                    // CompoundButton flips its checked state before calling this listener, so each
                    // handled type flips it back. The box keeps showing the server state until
                    // descargarProyecto rebuilds the plan. Only owners and editors get past this
                    // check.
                    checkBox.setOnClickListener {
                        if (project!!.is_user_owner!! || project!!.is_user_editor!!) {
                            when (task.type) {
                                "regular" -> {
                                    checkBox.isChecked = !checkBox.isChecked
                                    // The command depends on the task's fetched state, not on the
                                    // box. A task fetched with is_checked false sends "check"; one
                                    // fetched with true sends "uncheck".
                                    val command = if (!task.is_checked!!) "check" else "uncheck"

                                    Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.actualizando), Toast.LENGTH_SHORT).show()
                                    // On success the whole project is refetched, which redraws
                                    // this task with its new state. On failure only a message
                                    // appears, and the box already shows the old state.
                                    APIClient(this.application).planRegularCheck(Globals.project!!.id, task.id, command, object : ProjectInterface {
                                        override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                                            if (error == null && response!!.isSuccessful) {
                                                descargarProyecto()
                                            } else {
                                                Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    })
                                }
                                "file" -> {
                                    // Globals.task is set before openFileDialog because the upload
                                    // there reads the task id from it. With no file yet, the
                                    // chooser opens directly; otherwise a dialog offers change,
                                    // delete or cancel.
                                    Globals.task = task
                                    checkBox.isChecked = !checkBox.isChecked

                                    if (task.file_url == null) {
                                        openFileDialog()
                                    } else {
                                        val builder = AlertDialog.Builder(this)
                                        builder.setTitle(resources.getString(R.string.tarea_de_tipo_archivo))
                                        builder.setMessage(resources.getString(R.string.que_quieres_hacer_con_el_archivo))
                                        builder.setPositiveButton(resources.getString(R.string.cambiar)) { _, _ -> openFileDialog() }
                                        builder.setNegativeButton(resources.getString(R.string.eliminar)) { _, _ ->
                                            APIClient(this.application).eliminarPlanArchivo(Globals.project!!.id, task.id, object : ProjectInterface {
                                                override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                                                    if (error == null && response!!.isSuccessful) {
                                                        descargarProyecto()
                                                    } else {
                                                        Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                                    }
                                                }
                                            })
                                        }
                                        builder.setNeutralButton(resources.getString(R.string.cancelar)) { _, _ -> }

                                        val dialog: AlertDialog = builder.create()
                                        // Touching outside does not dismiss this dialog; the user
                                        // must pick one of its three buttons.
                                        dialog.setCanceledOnTouchOutside(false)
                                        dialog.show()
                                    }
                                }
                                "indicator" -> {
                                    // Indicator tasks always open PlanIndicador, whatever their
                                    // checked state, with the task passed through Globals.task.
                                    checkBox.isChecked = !checkBox.isChecked
                                    Globals.task = task
                                    val intent = Intent(this@ProyectoDetalle, PlanIndicador::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    startActivity(intent)
                                }
                                "text" -> {
                                    checkBox.isChecked = !checkBox.isChecked
                                    // An unchecked text task opens PlanTexto directly. A checked
                                    // one first asks whether to change the text or delete it.
                                    if (!task.is_checked!!) {
                                        Globals.task = task
                                        val intent = Intent(this@ProyectoDetalle, PlanTexto::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        startActivity(intent)
                                    } else {
                                        val builder = AlertDialog.Builder(this)
                                        builder.setTitle(resources.getString(R.string.tarea_de_tipo_texto))
                                        builder.setMessage(resources.getString(R.string.que_quieres_hacer_con_el_texto))
                                        builder.setPositiveButton(resources.getString(R.string.cambiar)) { _, _ ->
                                            Globals.task = task
                                            val intent = Intent(this@ProyectoDetalle, PlanTexto::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            startActivity(intent)
                                        }
                                        builder.setNegativeButton(resources.getString(R.string.eliminar)) { _, _ ->
                                            APIClient(this.application).eliminarplanTexto(Globals.project!!.id, task.id, object : ProjectInterface {
                                                override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                                                    if (error == null && response!!.isSuccessful) {
                                                        descargarProyecto()
                                                    } else {
                                                        Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                                    }
                                                }
                                            })
                                        }
                                        builder.setNeutralButton(resources.getString(R.string.cancelar)) { _, _ -> }

                                        val dialog: AlertDialog = builder.create()
                                        dialog.setCanceledOnTouchOutside(false)
                                        dialog.show()
                                    }
                                }
                                "link" -> {
                                    checkBox.isChecked = !checkBox.isChecked

                                    // Link tasks branch on url rather than is_checked. With no
                                    // url, PlanEnlace opens directly; with an existing url, a
                                    // dialog asks whether to change it or delete it.
                                    if (task.url == null) {
                                        Globals.task = task
                                        val intent = Intent(this@ProyectoDetalle, PlanEnlace::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        startActivity(intent)
                                    } else {
                                        val builder = AlertDialog.Builder(this)
                                        builder.setTitle(resources.getString(R.string.tarea_de_tipo_enlace))
                                        builder.setMessage(resources.getString(R.string.que_quieres_hacer_con_el_enlace))
                                        builder.setPositiveButton(resources.getString(R.string.cambiar)) { _, _ ->
                                            Globals.task = task

                                            val intent = Intent(this@ProyectoDetalle, PlanEnlace::class.java)
                                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            startActivity(intent)
                                        }
                                        builder.setNegativeButton(resources.getString(R.string.eliminar)) { _, _ ->
                                            APIClient(this.application).eliminarplanEnlace(Globals.project!!.id, task.id, object : ProjectInterface {
                                                override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                                                    if (error == null && response!!.isSuccessful) {
                                                        descargarProyecto()
                                                    } else {
                                                        Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                                    }
                                                }
                                            })
                                        }
                                        builder.setNeutralButton(resources.getString(R.string.cancelar)) { _, _ -> }

                                        val dialog: AlertDialog = builder.create()
                                        dialog.setCanceledOnTouchOutside(false)
                                        dialog.show()
                                    }
                                }
                            }
                        } else {
                            // Users who are neither owner nor editor get only this message.
                            Toast.makeText(this, resources.getString(R.string.no_suficientes_permisos_para_actualizar_tareas_del_proyecto),
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    private fun openFileDialog() {
        // Lets the user pick a file with one of the listed extensions, reads the whole file into
        // memory and Base64-encodes it. It then uploads it for the task in Globals.task of the
        // project in Globals.project, so Globals.task must be set before this runs.
        ChooserDialog().with(this)
                .withFilter(false, false, "gif", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx")
                .withChosenListener { s, file ->
                    progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                    val params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar, params)
                    relativeLayout!!.visibility = RelativeLayout.VISIBLE
                    progressBar!!.visibility = View.VISIBLE

                    // fileData stays null when reading fails, and that null sends the flow to the
                    // error message below.
                    var fileData: String? = null

                    try {
                        val data = FileUtils.readFileToByteArray(file)

                        // Base64.DEFAULT output contains line breaks, and the string is sent as it
                        // is.
                        fileData = Base64.encodeToString(data, Base64.DEFAULT)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        relativeLayout!!.visibility = RelativeLayout.GONE
                    }

                    if (fileData == null) {
                        Toast.makeText(this, resources.getString(R.string.ha_ocurrido_un_error), Toast.LENGTH_SHORT).show()
                        relativeLayout!!.visibility = RelativeLayout.GONE
                    } else {
                        // This local file shadows the chosen java.io.File parameter; from here on
                        // the name refers to the FilePost payload.
                        val file = FilePost(null)
                        file.file = fileData

                        Toast.makeText(this, resources.getString(R.string.enviandodatos), Toast.LENGTH_SHORT).show()

                        // The overlay is hidden when the response arrives. On success the project
                        // is refetched, so the plan is redrawn from server data.
                        APIClient(this.application).subirPlanArchivo(Globals.project!!.id, Globals.task!!.id, file, object : ProjectInterface {
                            override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                                relativeLayout!!.visibility = RelativeLayout.GONE
                                if (error == null && response!!.isSuccessful) {
                                    descargarProyecto()
                                } else {
                                    Toast.makeText(this@ProyectoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                }
                .build()
                .show()
    }

    /**
     * Metodo para la gestion de permisos.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only FILE_CHOOSER is handled here. Anything other than a first grant result of
        // PERMISSION_GRANTED shows the permission-denied message, including an empty results
        // array, where firstOrNull gives null. Other request codes go to the superclass.
        when (requestCode) {
            FILE_CHOOSER -> if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, resources.getString(R.string.permisodenegado), Toast.LENGTH_SHORT).show()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The base context passed to super is whatever LocaleHelper.onAttach returns, so the resources
     * and strings this activity reads resolve through that context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * FILE_CHOOSER, with value 4, is the request code matched in onRequestPermissionsResult.
     */
    companion object {

        /*
         * Constantes
         */

        const val FILE_CHOOSER = 4
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates menu_proyecto_detalle, which supplies the conversation item handled in
        // onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_proyecto_detalle, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // The conversation item puts the project's conversation_data into Globals.conversation
            // and opens Conversacion, or shows a no-conversations message when there is none.
            // Either way it returns true, so the tap is consumed.
            R.id.menu_proyecto_detalle_conversacion -> {
                if (Globals.project!!.conversation_data != null) {
                    Globals.conversation = Globals.project!!.conversation_data

                    val intent = Intent(this, Conversacion::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } else {
                    Toast.makeText(this, resources.getString(R.string.nohayconversaciones), Toast.LENGTH_SHORT).show()
                }

                return true
            }
        }

        // Any other item, such as one added by the superclass, falls through to the default
        // handling.
        return super.onOptionsItemSelected(item)
    }
}
