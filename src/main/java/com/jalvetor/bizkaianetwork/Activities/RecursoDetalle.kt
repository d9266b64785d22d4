/*
 * Shows one resource held in Globals.recurso. onResume restores or reads that shared value, paints
 * it at once through pintarDatos, and asks APIClient for a fresh copy; a 200 reply replaces
 * Globals.recurso and paints again. pintarDatos fills the header, event and challenge blocks,
 * creator row, image, texts, link and the three related lists, and wires the action buttons.
 * Server actions (contact creator, delete, attend or participate) put a spinner in the overlay
 * layout and turn the reply's HTTP code into a toast, a new screen or a repaint. Other screens are
 * opened by setting a Globals field just before startActivity.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Adapters.FilesAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelacionProyectosAdapter
import com.jalvetor.bizkaianetwork.Adapters.RelacionRecursosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.File
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.RelatedProject
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.ModelPost.ConversacionPost
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioConversacionPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversationPostInterface
import com.jalvetor.bizkaianetwork.Networking.RecursoInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

import retrofit2.Response

/**
 * One instance shows one resource. Globals.recurso is the handoff from other screens. The local
 * copy in recurso lets this instance restore its own resource after another screen has overwritten
 * the shared field.
 */
class RecursoDetalle : AppCompatActivity() {
    /**
     * This screen's own copy of the resource. onResume compares it with Globals.recurso and writes
     * it back when they differ, so returning from a nested resource screen shows this resource
     * again.
     */
    var recurso: Recurso? = null

    /**
     * Rebuilt on each server action and added to relativeLayout; only the overlay's visibility is
     * changed afterwards, not this view.
     */
    var progressBar: ProgressBar? = null
    /**
     * Overlay container that holds the spinner. It is set VISIBLE when a request starts and GONE
     * when a reply needs the screen to stay open.
     */
    var relativeLayout: RelativeLayout? = null
    /**
     * Attend button of an event. pintarDatos shows it only while attendance is possible and hides
     * it otherwise.
     */
    var asistir: LinearLayout? = null


    var toolbar: Toolbar? = null

    /**
     * Related-resource list; cargarListaRecursos gives it an adapter and a click handler on every
     * paint.
     */
    var recursos_lv: MyListView? = null
    var proyectos_lv: MyListView? = null
    var anadir_entidad_a_mis_relaciones: LinearLayout? = null
    /**
     * File list. It only gets an adapter when the resource has a files list, otherwise its empty
     * view stays in place.
     */
    var archivos_lv: MyListView? = null
    var filesAdapter: FilesAdapter? = null


    /**
     * Every resource string and layout of this screen resolves through the context that
     * LocaleHelper.onAttach returns for the base context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * Only finds views and links each list to its empty view. All data work waits for onResume, so
     * a resource changed on another screen is shown again when the user comes back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurso_detalle)

        // Clears the shared resource's image URL before the first paint, so the image view shows
        // the placeholder until descargarRecurso brings a fresh copy and paints again.
        if (Globals.recurso != null) {
            Globals.recurso!!.image_url = null
        }

        recursos_lv = findViewById(R.id.a_recurso_detalle_recursos_lv) as MyListView
        // When the adapter is missing or has no rows, the matching empty view is shown in place of
        // the list.
        recursos_lv!!.setEmptyView(findViewById(R.id.a_recurso_detalle_recursos_vs))
        recursos_lv!!.isFocusable = false

        proyectos_lv = findViewById(R.id.a_recurso_detalle_proyectos_lv) as MyListView
        proyectos_lv!!.setEmptyView(findViewById(R.id.a_recurso_detalle_proyectos_vs))
        proyectos_lv!!.isFocusable = false

        anadir_entidad_a_mis_relaciones = findViewById<LinearLayout>(R.id.a_recurso_detalle_anadir_entidad_mis_relaciones_ll)
        relativeLayout = findViewById<RelativeLayout>(R.id.a_recurso_detalle_rl)
        archivos_lv = findViewById(R.id.a_recurso_detalle_archivos_lv) as MyListView
        archivos_lv!!.emptyView = findViewById(R.id.a_recurso_detalle_archivos_vs)

    }


    /**
     * Order matters. Restore the shared resource, leave if there is none, set the toolbar, start
     * the fetch, then paint. The fetch reports through its callback, and the direct pintarDatos
     * call paints the data already held.
     */
    override fun onResume() {
        super.onResume()

        // Example: this screen shows id 5, the user opens related resource id 7 (Globals now holds
        // 7) and comes back. The ids differ, so Globals is set back to resource 5 before anything
        // reads it.
        if (recurso != null && Globals.recurso?.id != recurso!!.id) Globals.recurso = recurso
        // No resource to show (nothing was handed over and nothing is held locally), so the screen
        // closes at once.
        if (Globals.recurso == null) {
            finish()
            return
        }
        recurso = Globals.recurso

        toolbar = findViewById(R.id.tool_bar) as Toolbar
        // The title is set only here from the data already held; a fresh copy from
        // descargarRecurso does not change it.
        if (recurso!!.name != null) {
            toolbar!!.title = recurso!!.name
        }
        setSupportActionBar(toolbar)

        descargarRecurso()

        pintarDatos()

    }


    /**
     * Fetches the resource whose id is in Globals.recurso. On 200 the body's data replaces both
     * the shared and the local copy and the whole screen is painted again. 403 shows the
     * invalid-credentials toast, 402 does nothing, and 409 asks for an app update. Any other code,
     * or any error from the call, ends at the generic connection toast.
     */
    private fun descargarRecurso() {
        val apiClient = APIClient(application)
        apiClient.fetchRecurso(Globals.recurso!!.id, object : RecursoInterface {
            override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {

                // Every status check first requires error to be null, so a failed call skips them
                // all and reaches the connection toast. response is read with !! only on that
                // branch.
                if (error == null) {
                    if (response!!.code() == 200) {

                        // Both copies are replaced together, so a later onResume finds equal ids
                        // and keeps this fresher copy.
                        Globals.recurso = response.body()!!.data
                        recurso = Globals.recurso

                        pintarDatos()

                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 403) {
                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()


                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 402) {
                        //No hacer nada
                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()

                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        return
                    }
                }



                // Reached for a non-null error, or for any HTTP code not handled above (for
                // example 500 or 404).
                Toast.makeText(this@RecursoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()

            }
        })
    }

    /**
     * Paints every part of the screen from Globals.recurso and the local recurso, and binds the
     * click handlers. It can return early: with no type_data it stops after the creator row's
     * handler is bound, and with no user_data or no user id it stops before the creator, image,
     * texts, buttons and lists are set. The three lists are loaded last, so any early return
     * leaves them unloaded. It is called again after each successful fetch or attendance reply.
     */
    private fun pintarDatos() {


        //Header
        val activity_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_activity_ll)
        val activity_tv = findViewById<TextView>(R.id.a_recurso_detalle_activity_tv)

        // A missing "fromActivities" extra counts as "no". Any other value hides the
        // back-to-activity header.
        var from_activity = intent.getStringExtra("fromActivities")
        if (from_activity == null) {
            from_activity = "no"
        }

        // The header linking back to the parent activity shows only when the resource has
        // activity_data and the screen was not opened from the activities flow.
        if (Globals.recurso!!.activity_data != null && from_activity == "no") {

            activity_ll.visibility = View.VISIBLE
            val volver_a_la_activdad = resources.getString(R.string.volver_a_la_actividad)
            // Replaces the "{x}" placeholder with the activity title. If the string were "Back to
            // {x}" and the title "Fair", the text would read "Back to Fair".
            activity_tv.text = volver_a_la_activdad.replace("{x}", Globals.recurso!!.activity_data!!.title)

            activity_ll.setOnClickListener {
                // ActividadDetalle is handed its activity through Globals.actividad, so the field
                // is set before the launch.
                Globals.actividad = Globals.recurso!!.activity_data!!

                val intent = Intent(applicationContext, ActividadDetalle::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }


        }


        val creado_por_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_informacion_creado_por_ll)
        val creado_por_propio_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_informacion_creado_por_ti_ll)
        val enlace_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_enlace_ll)
        val reto_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_reto_ll)
        val creado_por_fila_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_creado_por_ll)



        // Tapping the creator row opens a two-option dialog. Choice 0 creates a private one-to-one
        // conversation with the creator, and choice 1 opens the creator's profile resource. The
        // handler reads recurso.user_data when tapped, not when bound.
        creado_por_fila_ll.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val opciones = arrayOfNulls<CharSequence>(2)
            opciones[0] = resources.getString(R.string.contactar_con_el_usuario)
            opciones[1] = resources.getString(R.string.ver_perfil)
            // -1 means no option starts selected, so a single tap on either option acts at once.
            val items_checked = -1

            builder.setSingleChoiceItems(opciones, items_checked) { dialogIterace, selected ->
                when (selected) {
                    0 -> {

                        val apiClient = APIClient(application)
                        progressBar = ProgressBar(this@RecursoDetalle, null, android.R.attr.progressBarStyleLarge)
                        val params = RelativeLayout.LayoutParams(100, 100)
                        params.addRule(RelativeLayout.CENTER_IN_PARENT)
                        relativeLayout!!.addView(progressBar, params)
                        relativeLayout!!.visibility = View.VISIBLE
                        progressBar!!.visibility = View.VISIBLE

                        // The conversation is private and not a group. Its only listed user is the
                        // resource creator, built from user_data.id with false and null for the
                        // other two fields.
                        val conversacionPost = ConversacionPost(null, null, null, null, null, null)
                        conversacionPost.is_group_conversation = false
                        conversacionPost.is_private = true

                        val usuarioConversacionPost = UsuarioConversacionPost(recurso!!.user_data!!.id, false, null)

                        conversacionPost.users = ArrayList()
                        conversacionPost.users!!.add(usuarioConversacionPost)

                        // 200 opens the conversation screen and closes this one. 403, 402 and
                        // other failures hide the overlay. 409 shows the update toast without
                        // hiding it.
                        apiClient.nuevaConversacion(conversacionPost, object : ConversationPostInterface {
                            override fun onConversacionEnviada(response: Response<Conversation.RootObject>?, error: Throwable?) {


                                if (error == null) {
                                    if (response!!.code() == 200) {
                                        //Vamos a la siguiente actividad
                                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.conversacion_creada), Toast.LENGTH_SHORT).show()

                                        val intent = Intent(applicationContext, Conversacion::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        startActivity(intent)

                                        // The new conversation from the reply is stored in
                                        // Globals.conversation, which is how the Conversacion
                                        // screen is handed its data.
                                        Globals.conversation = response.body()!!.data

                                        finish()

                                        return
                                    }
                                }

                                if (error == null) {
                                    if (response!!.code() == 403) {

                                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                        relativeLayout!!.visibility = View.GONE

                                        return
                                    }
                                }

                                if (error == null) {
                                    if (response!!.code() == 402) {
                                        relativeLayout!!.visibility = View.GONE
                                        return
                                    }
                                }

                                if (error == null) {
                                    if (response!!.code() == 409) {
                                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()


                                        return
                                    }
                                }

                                if (error == null) {
                                    if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                                        return
                                    }
                                }


                                Toast.makeText(this@RecursoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE

                            }
                        })

                        // Dismisses the dialog right after sending the request; the reply is
                        // handled later in the callback.
                        dialogIterace.dismiss()
                    }
                    1 -> {
                        // Without a profile resource the user only sees a toast. Otherwise the
                        // profile becomes the shared resource and a new RecursoDetalle shows it.
                        // This screen's local recurso is untouched, so onResume restores it when
                        // the user comes back.
                        if (recurso!!.user_data!!.profile_resource == null) {
                            Toast.makeText(this@RecursoDetalle, resources.getString(R.string.usuario_no_tiene_perfil), Toast.LENGTH_LONG).show()
                            dialogIterace.dismiss()
                        } else {
                            Globals.recurso = recurso!!.user_data!!.profile_resource
                            val intent = Intent(applicationContext, RecursoDetalle::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)

                            dialogIterace.dismiss()
                        }
                    }
                }
            }

            builder.setNegativeButton(resources.getString(R.string.cancelar), null)
            builder.setTitle(recurso!!.user_data!!.name)
            builder.show()
        }

        val informacion_evento_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_informacion_evento_ll)
        asistir = findViewById<LinearLayout>(R.id.a_recurso_detalle_asistir_ll)

        // No type_data: nothing below is painted. This skips the event, challenge, creator, image,
        // text and list sections.
        if (recurso!!.type_data == null) {
            return
        } else if (recurso!!.type_data!!.id == "event" && recurso!!.begins_at != null && recurso!!.ends_at != null) {
            // The value is compared with Calendar's epoch milliseconds below, so
            // getTimestampUSADate must return milliseconds on the same scale.
            val ends_at_timestamp = DateConversion.getTimestampUSADate(applicationContext, recurso!!.ends_at)
            informacion_evento_ll.visibility = View.VISIBLE
            val fechas_tv = findViewById<TextView>(R.id.a_recurso_detalle_fecha_inicio_tv)
            val fechas_fin_tv = findViewById<TextView>(R.id.a_recurso_detalle_fecha_fin_tv)


            fechas_tv.text = DateConversion.USA_EUR(applicationContext, recurso!!.begins_at)
            fechas_fin_tv.text = DateConversion.USA_EUR(applicationContext, recurso!!.ends_at)

            // Attend is offered only when the event allows attendance, the user is not already an
            // attendee and now is before ends_at. For example, with ends_at at 1000 ms and now at
            // 900 ms the button shows; at 1000 ms or later it is hidden.
            if (recurso!!.available_attendance!!) {
                if (!recurso!!.is_user_attendee!! && Calendar.getInstance().timeInMillis < ends_at_timestamp) {
                    val asistir_iv = findViewById<ImageView>(R.id.a_recurso_detalle_asistir_iv)

                    // With a null path Picasso loads no image and shows the placeholder, so the
                    // icon is always the event placeholder drawable.
                    Picasso.with(this)
                            .load(null as String?)
                            .placeholder(R.drawable.event_resource_placeholder)
                            .error(R.drawable.event_resource_placeholder).into(asistir_iv)

                    asistir!!.visibility = View.VISIBLE

                    asistir!!.setOnClickListener {
                        // An external attendance URL opens in whatever app handles ACTION_VIEW.
                        // Without one, the attendance is registered through the server with type
                        // "attend".
                        if (recurso!!.attendance_url != null) {
                            val uri = Uri.parse(recurso!!.attendance_url)
                            startActivity(Intent(Intent.ACTION_VIEW, uri))
                        } else {
                            asistir("attend")
                        }
                    }


                } else {
                    asistir!!.visibility = View.GONE
                }
            } else {
                asistir!!.visibility = View.GONE
            }


        } else {
            informacion_evento_ll.visibility = View.GONE
        }


        //Si el recurso es de tipo reto
        if (recurso!!.type_data!!.id == "challenge") {

            reto_ll.visibility = View.VISIBLE
            val ends_at_timestamp = DateConversion.getTimestampUSADate(applicationContext, recurso!!.ends_at)

            if (!recurso!!.is_user_participating_challenge!! && Calendar.getInstance().timeInMillis < ends_at_timestamp) {


                reto_ll.visibility = View.VISIBLE

                // Registers participation through the same endpoint as attendance, with type
                // "participate". On success the screen is painted again and this block is hidden.
                reto_ll.setOnClickListener { asistir("participate") }


            } else {
                reto_ll.visibility = View.GONE
            }


        } else {
            reto_ll.visibility = View.GONE

        }


        // Without a creator id the screen cannot tell whether the current user owns the resource,
        // so painting stops here.
        if (recurso!!.user_data == null) {
            return
        }

        if (recurso!!.user_data!!.id == null) {
            return
        }


        // Globals.usuario must be set here. The owner sees the created-by-you row, and anyone else
        // sees the creator's name and a placeholder avatar.
        if (recurso!!.user_data!!.id == Globals.usuario!!.id) {
            creado_por_ll.visibility = View.GONE
            creado_por_propio_ll.visibility = View.VISIBLE
        } else {
            creado_por_ll.visibility = View.VISIBLE
            creado_por_propio_ll.visibility = View.GONE

            // Cargamos data de quien lo creó
            val creado_por_iv = findViewById(R.id.a_recurso_detalle_informacion_creado_por_iv) as CircleImageView
            // The avatar is always the local placeholder drawable; no user image URL is loaded.
            Picasso.with(this)
                    .load(R.drawable.user_thumb_placeholder)
                    .placeholder(R.drawable.user_thumb_placeholder)
                    .error(R.drawable.user_thumb_placeholder).into(creado_por_iv)

            val creado_por_nombre_tv = findViewById<TextView>(R.id.a_recurso_detalle_informacion_creado_por_nombre_tv)
            creado_por_nombre_tv.text = recurso!!.user_data!!.name
        }

        val recurso_iv = findViewById(R.id.a_recurso_detalle_iv) as ImageView
        // A null image_url, as set in onCreate before the first fetch, shows the item placeholder.
        Picasso.with(this)
                .load(recurso!!.image_url)
                .placeholder(R.drawable.item_photo_placeholder)
                .error(R.drawable.item_photo_placeholder).into(recurso_iv)

        val name_tv = findViewById(R.id.a_recurso_detalle_name_tv) as TextView
        name_tv.text = recurso!!.name

        val body_tv = findViewById(R.id.a_recurso_detalle_body_tv) as TextView
        // The two-argument Html.fromHtml needs API level 24.
        body_tv.text = Html.fromHtml(recurso!!.description, Html.FROM_HTML_MODE_LEGACY)
        // Tapping the body animates maxLines up to the current line count over 200 ms, so a text
        // clipped by the layout expands to full length.
        body_tv.setOnClickListener { ObjectAnimator.ofInt(body_tv, "maxLines", body_tv.lineCount).setDuration(200).start() }

        val location_tv = findViewById(R.id.a_recurso_detalle_location_tv) as TextView

        val location_ll = findViewById(R.id.a_recurso_detalle_location_ll) as LinearLayout

        if (recurso!!.location == null) {
            location_ll.visibility = View.GONE
        } else {
            location_ll.visibility = View.VISIBLE
            location_tv.text = recurso!!.location
        }


        // Only the text is set for a non-null URL; the row's visibility stays as the layout
        // defines it.
        if (recurso!!.url == null) {
            enlace_ll.visibility = View.GONE
        } else {
            val enlace_tv = findViewById(R.id.a_recurso_detalle_enlace_tv) as TextView
            enlace_tv.text = recurso!!.url
        }


        val editar_recurso_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_editar_recurso_ll)

        // EditarRecurso is launched with no extras, so it works from the shared Globals.recurso.
        editar_recurso_ll.setOnClickListener {
            val intent = Intent(this@RecursoDetalle, EditarRecurso::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }


        val borrar_recurso_ll = findViewById<LinearLayout>(R.id.a_recurso_detalle_borrar_recurso_ll)
        // Deleting asks for confirmation first. On yes it shows the spinner and calls
        // eliminarRecurso with the shared resource's id. 200 closes the screen, 403, 402 and 409
        // hide the overlay with their own handling, and anything else shows the connection toast.
        borrar_recurso_ll.setOnClickListener {
            val builder = AlertDialog.Builder(this@RecursoDetalle)
            builder.setTitle(resources.getString(R.string.eliminar))
            builder.setMessage(resources.getString(R.string.deseas_eliminar_el_recurso))

            builder.setPositiveButton(resources.getString(R.string.si)) { _, _ ->
                progressBar = ProgressBar(this@RecursoDetalle, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE


                val apiClient = APIClient(application)
                apiClient.eliminarRecurso(Globals.recurso!!.id, object : RecursoInterface {
                    override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {


                        if (error == null) {
                            if (response!!.code() == 200) {


                                Toast.makeText(this@RecursoDetalle, resources.getString(R.string.recurso_eliminado), Toast.LENGTH_SHORT).show()

                                // The screen closes after a 200 because the resource it showed no
                                // longer exists on the server.
                                finish()

                                return
                            }
                        }

                        if (error == null) {
                            if (response!!.code() == 403) {

                                Toast.makeText(this@RecursoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE

                                return
                            }
                        }

                        if (error == null) {
                            if (response!!.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                                return
                            }
                        }

                        if (error == null) {
                            if (response!!.code() == 409) {
                                Toast.makeText(this@RecursoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE

                                return
                            }
                        }

                        if (error == null) {
                            if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                                return
                            }
                        }


                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE

                    }
                })


            }
            builder.setNegativeButton(resources.getString(R.string.no)) { _, _ ->
                //NO hacemos nada
            }
            builder.show()
        }


        // The related-resource list in Globals is reset to empty before RelacionRecurso opens. The
        // "recurso_detalle" extra tells that screen it was opened from here.
        anadir_entidad_a_mis_relaciones!!.setOnClickListener {
            Globals.relatedResourceArrayList = ArrayList()

            val intent = Intent(this@RecursoDetalle, RelacionRecurso::class.java)
            intent.putExtra("recurso_detalle", true)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        // Lists are rebuilt on every paint, so each fetch or attendance reply refreshes them too.
        cargarListaRecursos()
        cargarListaProyectos()
        cargarListaArchivos()
    }

    /**
     * Runs only when the resource has files. Tapping a file opens its url in whatever app handles
     * ACTION_VIEW.
     */
    private fun cargarListaArchivos() {
        if (Globals.recurso!!.files != null) {
            filesAdapter = FilesAdapter(application, R.layout.list_item_file, Globals.recurso!!.files!!)

            archivos_lv!!.adapter = filesAdapter
            archivos_lv!!.setOnItemClickListener { adapterView, _, i, _ ->
                val file = adapterView.adapter.getItem(i) as File

                val uri = Uri.parse(file.url)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    /**
     * Needs related_resources to be non-null. Tapping an entry makes its resource_data the shared
     * resource and opens another RecursoDetalle. This instance's recurso stays put, so onResume
     * restores it on return.
     */
    private fun cargarListaRecursos() {
        recursos_lv!!.setOnItemClickListener { adapterView, _, i, _ ->
            val relatedResource = adapterView.adapter.getItem(i) as RelatedResource
            Globals.recurso = relatedResource.resource_data

            val intent = Intent(applicationContext, RecursoDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        val relacionRecursosAdapter = RelacionRecursosAdapter(this, R.layout.list_item_relacion_recurso, recurso!!.related_resources!!)
        recursos_lv!!.adapter = relacionRecursosAdapter
    }

    /**
     * Needs related_projects to be non-null. Tapping an entry hands its project_data to
     * ProyectoDetalle through Globals.project.
     */
    private fun cargarListaProyectos() {
        proyectos_lv!!.setOnItemClickListener { adapterView, _, i, _ ->
            val relatedProject = adapterView.adapter.getItem(i) as RelatedProject
            Globals.project = relatedProject.project_data

            val intent = Intent(applicationContext, ProyectoDetalle::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        val relacionProyectoAdapter = RelacionProyectosAdapter(this, R.layout.list_item_relacion_proyecto, recurso!!.related_projects!!)
        proyectos_lv!!.adapter = relacionProyectoAdapter
    }


    /**
     * Sends an attend or participate request, using the type string passed by the event or
     * challenge button. On 200 the returned resource replaces both copies, the overlay is hidden
     * and the screen repaints, which hides the button that was tapped. 403 and 409 hide the
     * overlay with a toast, 402 returns without a message, and other codes or errors show the
     * connection toast.
     */
    private fun asistir(type: String) {
        progressBar = ProgressBar(this@RecursoDetalle, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val apiClient = APIClient(applicationContext)
        apiClient.asistirRecurso(Globals.recurso!!.id, type, object : RecursoInterface {
            override fun onFetched(response: Response<Recurso.RootObject>?, error: Throwable?) {


                if (error == null) {
                    if (response!!.code() == 200) {

                        // This local val hides the field of the same name, so the field is reached
                        // through this@RecursoDetalle.
                        val recurso = response.body()!!.data
                        Globals.recurso = recurso
                        this@RecursoDetalle.recurso = Globals.recurso
                        relativeLayout!!.visibility = View.GONE
                        pintarDatos()


                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 403) {
                        relativeLayout!!.visibility = View.GONE
                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()


                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 402) {
                        //No hacer nada
                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(this@RecursoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE

                        return
                    }
                }

                if (error == null) {
                    if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        return
                    }
                }



                Toast.makeText(this@RecursoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                relativeLayout!!.visibility = View.GONE

            }
        })
    }


    /**
     * Inflates the menu that holds the share action; the superclass result is returned.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recurso_detalle, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Share builds a plain-text ACTION_SEND with the resource name as subject and share_url as
     * body, shown in a chooser. Any other item is passed to the superclass, and its result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var returner = false
        when (item.itemId) {
            R.id.menu_recurso_detalle_share -> {
                val intent = Intent(android.content.Intent.ACTION_SEND)
                intent.type = "text/plain"
                val link = Globals.recurso!!.share_url
                val subject = Globals.recurso!!.name
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(android.content.Intent.EXTRA_TEXT, link)

                startActivity(Intent.createChooser(intent, resources.getString(R.string.compartir_recurso)))

                returner = true
            }
            else -> returner = super.onOptionsItemSelected(item)
        }
        return returner
    }
}
