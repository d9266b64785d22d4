/*
 * Shows and edits one group conversation held in Globals.conversation: its picture, title,
 * description, privacy switch, members, linked resources, shared links and files, plus favourite,
 * mute, leave and subgroup actions. onCreate binds the views and the listeners that do not depend
 * on the data. pintarDatos runs on every onResume and after each successful server reply, and
 * repaints everything from Globals.conversation, rebuilding the list adapters. Each action goes
 * through APIClient, and a 200 reply replaces Globals.conversation with the returned conversation,
 * so that global object is the state shared with other screens. A picture change runs from
 * cambiarFoto to the picker, back through onActivityResult under request code 100, and on to
 * enviarImagen.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Adapters.FilesAdapter
import com.jalvetor.bizkaianetwork.Adapters.LinksAdapter
import com.jalvetor.bizkaianetwork.Adapters.RecursosAdapter
import com.jalvetor.bizkaianetwork.Adapters.UsuariosConversacionGrupoRolAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.ConversationUser
import com.jalvetor.bizkaianetwork.Model.File
import com.jalvetor.bizkaianetwork.Model.Link
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.ModelPost.ConversacionPost
import com.jalvetor.bizkaianetwork.ModelPost.ImagePost
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioConversacionPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversacionInterface
import com.jalvetor.bizkaianetwork.Networking.ConversationPostInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import retrofit2.Response

/**
 * Every view field starts null and is filled in onCreate, so the !! uses in the other methods
 * depend on onCreate having run first.
 */
class ConversacionGrupoDetalle: AppCompatActivity() {

    /**
     * Overlay that holds the progress spinner. A request makes it VISIBLE and its reply sets it
     * back to GONE, which hides the spinner with it.
     */
    var relativeLayout: RelativeLayout? = null

    var toolbar: Toolbar? = null

    var imageView: ImageView? = null
    var nombre_et: EditText? = null
    var descripcion_et: EditText? = null
    var es_privado: Switch? = null
    var add_image: ImageView? = null

    var anadir_usuarios_ll: LinearLayout? = null
    /**
     * Adapters and lists are rebuilt by pintarDatos on every repaint, not kept across repaints.
     */
    var usuariosConversacionGrupoRolAdapter: UsuariosConversacionGrupoRolAdapter? = null
    var usuarios_lv: MyListView? = null

    var recursosAdapter: RecursosAdapter? = null
    var entidades_lv: MyListView? = null

    var filesAdapter: FilesAdapter? = null
    var archivos_lv: MyListView? = null

    var linksAdapter: LinksAdapter? = null
    var enlaces_lv: MyListView? = null

    /**
     * Action rows whose click handlers are set in pintarDatos, so they are set again on each
     * repaint.
     */
    var favorito_ll: LinearLayout? = null
    var subgrupo_ll: LinearLayout? = null
    var silenciar_ll: LinearLayout? = null
    var abandonar_ll: LinearLayout? = null

    var favorito_tv: TextView? = null
    var silenciar_tv: TextView? = null

    var favorito_iv: ImageView? = null
    var silenciar_iv: ImageView? = null

    /**
     * Spinner of the latest request. Each request builds a new ProgressBar and adds it to
     * relativeLayout.
     */
    var progressBar: ProgressBar? = null

    /**
     * Request body for the edit menu item. It is seeded in onCreate from the conversation and
     * overwritten from the form fields just before sending.
     */
    var conversacionPost: ConversacionPost? = null
    /**
     * This screen's own conversation, recorded by pintarDatos and by the image replies. onResume
     * compares its id with Globals.conversation to put it back.
     */
    var conversation: Conversation? = null
    /**
     * Last picked picture, decoded in onActivityResult and read by enviarImagen.
     */
    var bitmapavatar: Bitmap? = null

    //Locales
    override fun attachBaseContext(base: Context) {
        // Resources for this screen are resolved through the context returned by
        // LocaleHelper.onAttach rather than through the bare base context.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_conversacion_grupo_detalle)

        // Globals.conversation must already be set when this screen starts, because the title is
        // read from it here and the !! throws otherwise.
        toolbar = findViewById(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(Globals.conversation!!.title)
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_conversacion_grupo_detalle_rl)

        imageView = findViewById(R.id.a_conversacion_grupo_detalle_iv)
        nombre_et = findViewById(R.id.a_conversacion_grupo_detalle_nombre_et)
        descripcion_et = findViewById(R.id.a_conversacion_grupo_detalle_descripcion_et)
        es_privado = findViewById(R.id.a_conversacion_grupo_detalle_es_privado_sw)

        favorito_ll = findViewById(R.id.a_conversacion_grupo_detalle_favorito_ll)
        subgrupo_ll = findViewById(R.id.a_conversacion_grupo_detalle_crear_subgrupo_ll)
        silenciar_ll = findViewById(R.id.a_conversacion_grupo_detalle_silenciar_ll)
        abandonar_ll = findViewById(R.id.a_conversacion_grupo_detalle_abandonar_ll)

        anadir_usuarios_ll = findViewById(R.id.a_conversacion_grupo_detalle_usuarios_ll)
        // Opens the user picker in the mode named by the tipo_picker extra. When the picker
        // closes, onResume repaints from Globals.conversation.
        anadir_usuarios_ll!!.setOnClickListener {
            val intent = Intent(this, UserPicker::class.java)
            intent.putExtra("tipo_picker", "anadir_usuario_conversacion")
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
        usuarios_lv = findViewById(R.id.a_conversacion_grupo_detalle_usuarios_lv)

        // Each of these lists gets an empty view, which the list shows while its adapter has no
        // rows. The members list has none.
        entidades_lv = findViewById(R.id.a_conversacion_grupo_detalle_recursos_lv)
        entidades_lv!!.emptyView = findViewById(R.id.a_conversacion_grupo_detalle_recursos_vs)

        archivos_lv = findViewById(R.id.a_conversacion_grupo_detalle_archivos_lv)
        archivos_lv!!.emptyView = findViewById(R.id.a_conversacion_grupo_detalle_archivos_vs)

        enlaces_lv = findViewById(R.id.a_conversacion_grupo_detalle_enlaces_lv)
        enlaces_lv!!.emptyView = findViewById(R.id.a_conversacion_grupo_detalle_enlaces_vs)

        favorito_tv = findViewById(R.id.a_conversacion_grupo_detalle_favorito_tv)
        silenciar_tv = findViewById(R.id.a_conversacion_grupo_detalle_silenciar_tv)

        favorito_iv = findViewById(R.id.a_conversacion_grupo_detalle_favorito_iv)
        silenciar_iv = findViewById(R.id.a_conversacion_grupo_detalle_silenciar_iv)

        add_image = findViewById(R.id.a_conversacion_grupo_detalle_add_image_iv)
        // The small add icon and the picture itself react the same way. With no image_url the
        // picker opens straight away; otherwise a dialog offers change or delete.
        add_image!!.setOnClickListener {
            if (Globals.conversation!!.image_url == null) {
                cambiarFoto()
            } else {
                preguntasEdicionImagen()
            }
        }
        imageView!!.setOnClickListener {
            if (Globals.conversation!!.image_url == null) {
                cambiarFoto()
            } else {
                preguntasEdicionImagen()
            }
        }

        // Only title, description and is_private are filled here, and the other constructor
        // arguments stay null.
        conversacionPost = ConversacionPost(null,null,null,null, null, null)
        conversacionPost!!.title = Globals.conversation!!.title
        conversacionPost!!.description = Globals.conversation!!.description
        conversacionPost!!.is_private = Globals.conversation!!.is_private

    }

    override fun onResume() {
        super.onResume()
        // The screen is redrawn on every resume, with its own group put back if another screen
        // left another conversation in Globals.conversation.
        if (conversation != null && Globals.conversation?.id != conversation!!.id) Globals.conversation = conversation
        // Repainting here picks up any change other screens made to Globals.conversation while
        // this one was hidden.
        pintarDatos()
    }

    fun pintarDatos() {
        conversation = Globals.conversation

        // Picasso shows the placeholder while loading and also when the load fails.
        Picasso.with(applicationContext).load(Globals.conversation!!.image_url)
                .placeholder(R.drawable.item_photo_placeholder)
                .error(R.drawable.item_photo_placeholder)
                .into(imageView)

        // The form fields are reset from the conversation on every repaint, so unsaved edits are
        // overwritten when the screen resumes or after any action reply.
        nombre_et!!.setText(Globals.conversation!!.title)
        descripcion_et!!.setText(Globals.conversation!!.description)
        // is_private, is_favorite and is_muted are non-null asserted, so a conversation lacking
        // any of them stops the repaint with an exception.
        es_privado!!.isChecked = Globals.conversation!!.is_private!!

        // The favourite row names the action the next tap will perform: a favourite conversation
        // shows the unmark text with the enabled icon.
        if(Globals.conversation!!.is_favorite!!) {
            favorito_tv!!.setText(resources.getString(R.string.desmarcar_como_favorito))
            favorito_iv!!.setImageResource(R.drawable.favorite_enabled_icon)
        } else {
            favorito_tv!!.setText(resources.getString(R.string.marcar_como_favorito))
            favorito_iv!!.setImageResource(R.drawable.favorite_disabled_icon)
        }
        // The mute row works the same way: a muted conversation offers to receive notifications
        // again, with the unmute icon.
        if(Globals.conversation!!.is_muted!!) {
            silenciar_tv!!.setText(resources.getString(R.string.recibir_notificaciones))
            silenciar_iv!!.setImageResource(R.drawable.unmute_icon)
        } else {
            silenciar_tv!!.setText(resources.getString(R.string.silenciar_conversacion))
            silenciar_iv!!.setImageResource(R.drawable.mute_icon)
        }

        /**
         * Usuarios
         */
        if(Globals.conversation!!.users!!.size - Globals.LIST_ITEM_LIMIT > 0) {
            // The extra row is shown only when there are more members than
            // Globals.LIST_ITEM_LIMIT, and {x} is replaced by the surplus. For example, 8 members
            // with a limit of 5 put 3 into the text.
            val x_mas_ll = this.findViewById(R.id.a_conversacion_grupo_detalle_usuarios_x_mas_ll) as LinearLayout
            x_mas_ll.visibility = View.VISIBLE
            val x_mas_tv = this.findViewById(R.id.a_conversacion_grupo_detalle_usuarios_x_mas_tv) as TextView
            x_mas_tv.text = resources.getString(R.string.y_x_mas).replace("{x}", (Globals.conversation!!.users!!.size - Globals.LIST_ITEM_LIMIT).toString())
        } else findViewById<View>(R.id.a_conversacion_grupo_detalle_usuarios_x_mas_ll).visibility = View.GONE
        // A new adapter and a new click listener are built on every repaint, so the list reflects
        // the latest Globals.conversation.users.
        usuariosConversacionGrupoRolAdapter = UsuariosConversacionGrupoRolAdapter(application, R.layout.list_item_usuario_rol, Globals.conversation!!.users!!)
        usuarios_lv!!.adapter = usuariosConversacionGrupoRolAdapter
        usuarios_lv!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->

            val item = adapterView.adapter.getItem(i) as ConversationUser

            // The second dialog entry names the opposite of the member's role. Regular members get
            // the make-admin text, and any other membership gets the remove-admin text.
            var opcionAdministrador = ""
            if(item.membership_type == "regular") {
                opcionAdministrador = resources.getString(R.string.poner_de_administrador)
            } else {
                opcionAdministrador = resources.getString(R.string.quitar_de_administrador)
            }

            // Tapping your own row does nothing, because the options dialog is built only for
            // other members.
            if(item.user_data.id != Globals.usuario!!.id) {

                val builder = AlertDialog.Builder(this)
                val items = arrayOf<CharSequence>(resources.getString(R.string.contactar_con_el_usuario),
                        opcionAdministrador,
                        resources.getString(R.string.ver_perfil),
                        resources.getString(R.string.echar_del_grupo))
                // which is the index into items, so the when branches below must stay in the same
                // order as the array: 0 contact, 1 admin toggle, 2 profile, 3 remove from the
                // group.
                builder.setSingleChoiceItems(items, -1) { dialog, which ->

                    val apiClient = APIClient(application)
                    // A new spinner is created for each choice, but only branches 0, 1 and 3 add
                    // it to the overlay.
                    progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                    val params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)

                    when (which) {
                        0 -> {
                            relativeLayout!!.addView(progressBar, params)
                            relativeLayout!!.visibility = View.VISIBLE
                            progressBar!!.visibility = View.VISIBLE
                            // Option 0 opens a private one-to-one chat with the tapped member, as
                            // a non-group conversation holding only that user. On success the
                            // new conversation's chat opens and this screen closes.
                            val conversation = ConversacionPost(null, null, null, null, null, null)
                            conversation.is_group_conversation = false
                            conversation.is_private = true
                            val postUsuarios = UsuarioConversacionPost(item.user_data.id, false, null)
                            conversation.users = ArrayList<UsuarioConversacionPost>()
                            conversation.users!!.add(postUsuarios)
                            apiClient.nuevaConversacion(conversation, ConversacionEnviadaCallback(this))
                            dialog.dismiss()
                        }
                        1 -> {
                            // Changing roles needs both users_editable and is_user_admin. If
                            // either fails, a permission toast appears and the dialog stays open,
                            // because the labelled return skips dismiss.
                            if(!Globals.conversation!!.users_editable!!) {
                                Toast.makeText(this, resources.getString(R.string.no_suficientes_permisos), Toast.LENGTH_SHORT).show()
                                return@setSingleChoiceItems
                            }
                            if(!Globals.conversation!!.is_user_admin!!) {
                                Toast.makeText(this, resources.getString(R.string.no_suficientes_permisos), Toast.LENGTH_SHORT).show()
                                return@setSingleChoiceItems
                            }
                            relativeLayout!!.addView(progressBar, params)
                            relativeLayout!!.visibility = View.VISIBLE
                            progressBar!!.visibility = View.VISIBLE

                            // The flag sent is the new role: an admin is sent false to demote, and
                            // anyone else is sent true to promote.
                            var esAdministrador = true
                            if(item.membership_type == "admin") {
                                esAdministrador = false
                            }
                            val postUsuarios = UsuarioConversacionPost(item.user_data.id, esAdministrador, null)
                            // The request body is a wrapper UsuarioConversacionPost whose users
                            // list holds the single member entry.
                            val usuariosPost = UsuarioConversacionPost(null, null, null).apply {
                                users = ArrayList<UsuarioConversacionPost>()
                                this.users!!.add(postUsuarios)
                            }
                            apiClient.setAdministradores(Globals.conversation!!.id, usuariosPost, object: ConversacionInterface {
                                override fun onFetched(data: Response<Conversation.RootObject>?, throwable: Throwable?) {
                                    relativeLayout!!.visibility = View.GONE
                                    // data is dereferenced only when throwable is null. On a 200
                                    // the returned conversation becomes the global one and the
                                    // repaint rebuilds the member rows with the new roles.
                                    if (throwable == null && data!!.code() == 200) {
                                        Globals.conversation = data.body()!!.data
                                        pintarDatos()
                                    } else {
                                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                            dialog.dismiss()

                        }
                        2 -> {
                            // Viewing a profile is gated on users_editable only, not on admin
                            // rights.
                            if(!Globals.conversation!!.users_editable!!) {
                                Toast.makeText(this, resources.getString(R.string.no_suficientes_permisos), Toast.LENGTH_SHORT).show()
                                return@setSingleChoiceItems
                            }
                            // Members without a profile_resource get a toast. Otherwise the
                            // resource reaches RecursoDetalle only through Globals.recurso, since
                            // the intent carries no extra.
                            if(item.user_data.profile_resource == null) {
                                Toast.makeText(this, resources.getString(R.string.usuario_no_tiene_perfil), Toast.LENGTH_LONG).show()
                                dialog.dismiss()
                            } else {
                                Globals.recurso = item.user_data.profile_resource
                                val intent = Intent(applicationContext, RecursoDetalle::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                                dialog.dismiss()
                            }
                        }
                        3 -> {
                            if(!Globals.conversation!!.users_editable!!) {
                                Toast.makeText(this, resources.getString(R.string.no_suficientes_permisos), Toast.LENGTH_SHORT).show()
                                return@setSingleChoiceItems
                            }
                            // Removing a member has the same two permission checks as the role
                            // change, with the same toast and the dialog left open.
                            if(!Globals.conversation!!.is_user_admin!!) {
                                Toast.makeText(this, resources.getString(R.string.no_suficientes_permisos), Toast.LENGTH_SHORT).show()
                                return@setSingleChoiceItems
                            }
                            relativeLayout!!.addView(progressBar, params)
                            relativeLayout!!.visibility = View.VISIBLE
                            progressBar!!.visibility = View.VISIBLE
                            // Removal sends the member id with the flag false, under the action
                            // string remove, through setUsers.
                            val postUsuarios = UsuarioConversacionPost(item.user_data.id, false, null)
                            val usuariosPost = UsuarioConversacionPost(null, null, null).apply {
                                users = ArrayList<UsuarioConversacionPost>()
                                this.users!!.add(postUsuarios)
                            }
                            apiClient.setUsers("remove", Globals.conversation!!.id, usuariosPost, object: ConversacionInterface {
                                override fun onFetched(data: Response<Conversation.RootObject>?, throwable: Throwable?) {
                                    relativeLayout!!.visibility = View.GONE
                                    if (throwable == null && data!!.code() == 200) {
                                        Globals.conversation = data.body()!!.data
                                        pintarDatos()
                                    } else {
                                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                            dialog.dismiss()
                        }
                    }

                }
                // Cancel just closes the dialog. Picking an entry does not close it on its own,
                // which is why each branch calls dismiss itself.
                builder.setNegativeButton(resources.getString(R.string.cancelar), null)
                builder.setTitle(resources.getString(R.string.opciones))

                builder.show()
            }

        }

        /**
         * Recursos
         */
        recursosAdapter = RecursosAdapter(application, R.layout.list_item_resource, Globals.conversation!!.resources!!)
        entidades_lv!!.adapter = recursosAdapter
        entidades_lv!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->

            val item = adapterView.adapter.getItem(i) as Recurso

            Globals.recurso = item

            val intent = Intent(this, RecursoDetalle::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)

        }

        /**
         * Links
         */
        linksAdapter = LinksAdapter(application, R.layout.list_item_link, Globals.conversation!!.shared_links!!)
        enlaces_lv!!.adapter = linksAdapter
        enlaces_lv!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->

            val item = adapterView.adapter.getItem(i) as Link

            // The link URL is opened with ACTION_VIEW. If no installed app handles it (e.g. a url
            // saved without its scheme), an error is shown instead.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.url))
            try { startActivity(intent) } catch (e: ActivityNotFoundException) { Toast.makeText(this, resources.getString(R.string.ha_ocurrido_un_error), Toast.LENGTH_SHORT).show() }

        }

        /**
         * Files
         */

        filesAdapter = FilesAdapter(application, R.layout.list_item_file, Globals.conversation!!.shared_files!!)
        archivos_lv!!.adapter = filesAdapter
        archivos_lv!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->

            val item = adapterView.adapter.getItem(i) as File

            // Files open the same way as links, by handing their url to whichever app handles
            // ACTION_VIEW for it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.url))
            startActivity(intent)

        }

        /**
         * Marcar favorito
         */
        favorito_ll!!.setOnClickListener {

            // fav or unfav is chosen from the current state, so each tap asks the server for the
            // opposite. The repaint after a 200 updates the row's text and icon.
            var action = "fav"
            if(Globals.conversation!!.is_favorite!!) {
                action = "unfav"
            } else {
                action = "fav"
            }

            // No overlay is shown for favourite or mute. The reply only repaints the screen or
            // shows a toast.
            APIClient(application).setConversationActions(Globals.conversation!!.id, action, object: ConversacionInterface {
                override fun onFetched(data: Response<Conversation.RootObject>?, throwable: Throwable?) {
                    if (throwable == null && data!!.code() == 200) {
                        Globals.conversation = data.body()!!.data
                        pintarDatos()
                    } else {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    }
                }
            })

        }

        /**
         * Muted
         */
        silenciar_ll!!.setOnClickListener {

            var action = "mute"
            if(Globals.conversation!!.is_muted!!) {
                action = "unmute"
            } else {
                action = "mute"
            }
            // The request sends togglemute, and the row's text and icon then follow is_muted in
            // the conversation the server returns.
            action = "togglemute"

            APIClient(application).setConversationActions(Globals.conversation!!.id, action, object: ConversacionInterface {
                override fun onFetched(data: Response<Conversation.RootObject>?, throwable: Throwable?) {
                    if (throwable == null && data!!.code() == 200) {
                        Globals.conversation = data.body()!!.data
                        pintarDatos()
                    } else {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    }
                }
            })

        }

        // Leaving asks for confirmation first; the No button closes the dialog without doing
        // anything.
        abandonar_ll!!.setOnClickListener {

            val builder = AlertDialog.Builder(this)
            builder.setTitle(resources.getString(R.string.abandonar_grupo))
            builder.setMessage(resources.getString(R.string.quieres_abandonar_el_grupo))
            builder.setPositiveButton(resources.getString(R.string.si), { dialogInterface, i ->

                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                // On success the screen closes with "close", so the group's chat closes too.
                APIClient(application).setConversationActions(Globals.conversation!!.id, "leave", DetalleFetchedCallback(this))

            })
            builder.setNegativeButton(resources.getString(R.string.no), { dialogInterface, i ->

            })
            builder.show()

        }

        subgrupo_ll!!.setOnClickListener {

            // The shared temporary list ends up as the same list object as
            // Globals.conversation.users, not a copy, so changes through either name reach both.
            Globals.usuarioPickerArrayListTemp = ArrayList()
            Globals.usuarioPickerArrayListTemp = Globals.conversation!!.users

            // NuevoChatGrupo receives the subgrupo extra set to true, and the member list travels
            // through Globals.
            val intent = Intent(this, NuevoChatGrupo::class.java)
            intent.putExtra("subgrupo", true)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)

        }

    }

    /**
     * Utils
     */

    //Preguntas de imagenes => cambiar, eliminar
    private fun preguntasEdicionImagen() {
        // This dialog is offered only when the conversation already has an image_url. Change
        // reopens the picker, Delete calls eliminarFoto, and Cancel only closes the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.imagen_del_recurso))
        builder.setMessage(resources.getString(R.string.que_quieres_hacer_con_la_foto_actual))
        builder.setPositiveButton(resources.getString(R.string.cambiar), { dialogInterface, i ->
            cambiarFoto()
        })
        builder.setNegativeButton(resources.getString(R.string.eliminar), { dialogInterface, i ->
            eliminarFoto()
        })
        builder.setNeutralButton(resources.getString(R.string.cancelar), { dialogInterface, i ->
            //Nothing
        })
        builder.show()
    }

    //Abre el selector de imagen
    private fun cambiarFoto() {

        // Colours are passed as hex strings built from the colour resources, alpha first; an
        // opaque colour 0xFF2196F3 becomes #ff2196f3. Request code 100 must match the check in
        // onActivityResult, which uses only the first returned image.
        ImagePicker.with(this)                         //  Initialize ImagePicker with activity object
                .setToolbarColor( "#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundPrimary)))
                .setStatusBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorPrimaryDark)))
                .setToolbarTextColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlackText)))
                .setToolbarIconColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))
                .setProgressBarColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBlueElements)))
                .setBackgroundColor("#" + Integer.toHexString(ContextCompat.getColor(application, R.color.colorBackgroundGrey)))
                .setCameraOnly(false)               //Camera Mode = False
                .setMultipleMode(false)              //Multiple Mode = False
                .setFolderMode(true)                 //Folder Mode = True
                .setShowCamera(true)              //Show Camera = True
                .setFolderTitle(resources.getString(R.string.albumes))                 //Folder Title
                .setImageTitle(resources.getString(R.string.galerias))                  //Image Title = Gallery
                .setDoneTitle(resources.getString(R.string.hecho))                    //Done Button Title
                .setMaxSize(10)                         //Max Selection Size, 10 Images
                .setSavePath(resources.getString(R.string.app_name))                //Image Capture Folder Name
                .setSelectedImages(ArrayList<com.nguyenhoanglam.imagepicker.model.Image>())         //Selected Images
                .setAlwaysShowDoneButton(true)    //Set always show done button = True
                .setRequestCode(100)                 //Set Request code = 100
                .setKeepScreenOn(true)            //Keep screen on = True
                .start()

    }

    private fun eliminarFoto() {
        // Shows the overlay, then asks the server to drop the conversation picture. The reply
        // decides which message to show.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        APIClient(application).eliminarImagenConversacion(Globals.conversation!!.id, object: ConversacionInterface {

            override fun onFetched(data: Response<Conversation.RootObject>?, throwable: Throwable?) {
                // The reply is handled by status code. 200 stores the returned conversation in
                // both Globals.conversation and conversation and reloads the picture. 403 reports
                // bad credentials, 402 only hides the overlay, and 409 asks for an update.
                if (throwable == null) {
                    if (data!!.code() == 200) {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.imagen_eliminada), Toast.LENGTH_SHORT).show()

                        Globals.conversation = data.body()!!.data
                        conversation = Globals.conversation
                        // The old bitmap is cleared first, so the removed picture does not stay on
                        // screen while Glide loads the new url or its placeholder.
                        imageView!!.setImageBitmap(null)
                        Glide.with(application)
                                .load(Globals.conversation!!.image_url)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.item_photo_placeholder)
                                        .error(R.drawable.item_photo_placeholder))
                                .into(imageView!!)

                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 403) {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 402) {
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 409) {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 403 && data.code() == 200 && data.code() == 402 && data.code() == 409) {
                        return
                    }
                }
                // Reached for a thrown error and for any code other than 200, 402, 403 and 409; it
                // reports a connection problem and hides the overlay.
                Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                relativeLayout!!.visibility = View.GONE
            }
        })

    }

    /**
     * Encodes bitmapavatar as a JPEG at quality 40 and sends it as Base64. If no bitmap was
     * picked, the ImagePost goes out with image still null.
     */
    private fun enviarImagen() {
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val imagePost = ImagePost(null)
        if (bitmapavatar != null) {
            val byteArrayBitmapStream = ByteArrayOutputStream()
            bitmapavatar!!.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayBitmapStream)
            var encodedImage = Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.DEFAULT)
            // Base64.DEFAULT breaks its output into lines, so CR and LF are stripped to send one
            // unbroken string. For example, a 100-byte JPEG gives 136 characters, wrapped after
            // 76, which become a single 136-character line.
            imagePost.image = encodedImage.replace("[\n\r]".toRegex(), "")

        }

        // The reply may arrive after the preview set in onActivityResult, and a 200 replaces that
        // preview with the server's image_url.
        APIClient(application).actualizarImagenConversacion(Globals.conversation!!.id, imagePost, object: ConversacionInterface {

            override fun onFetched(data: Response<Conversation.RootObject>?, throwable: Throwable?) {
                // Status handling matches eliminarFoto, except that the success path does not
                // clear the view before Glide reloads it.
                if (throwable == null) {
                    if (data!!.code() == 200) {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.imagen_actualizada), Toast.LENGTH_SHORT).show()

                        Globals.conversation = data.body()!!.data
                        conversation = Globals.conversation
                        Glide.with(application)
                                .load(Globals.conversation!!.image_url)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.item_photo_placeholder)
                                        .error(R.drawable.item_photo_placeholder))
                                .into(imageView!!)

                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 403) {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 402) {
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 409) {
                        Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                        return
                    }
                }
                if (throwable == null) {
                    if (data!!.code() == 403 && data.code() == 200 && data.code() == 402 && data.code() == 409) {
                        return
                    }
                }
                // Reached for a thrown error and for any code other than 200, 402, 403 and 409.
                Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                relativeLayout!!.visibility = View.GONE
            }
        })

    }

    /**
     * Menu toolbar
     */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu supplies the done item that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_editar_conversacion, menu)
        return super.onCreateOptionsMenu(menu)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // ret stays true for the done item even when check fails, so the tap counts as handled.
        // Other items fall back to the superclass.
        var ret = true
        when (item.itemId) {

            R.id.menu_editar_conversacion_hecho -> {
                if(check()) {
                    progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                    val params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar, params)
                    relativeLayout!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE

                    // Only these three form values are copied into conversacionPost before the
                    // edit is sent under the current conversation id.
                    conversacionPost!!.title = nombre_et!!.text.toString()
                    conversacionPost!!.description = descripcion_et!!.text.toString()
                    conversacionPost!!.is_private = es_privado!!.isChecked

                    APIClient(application).editConversacion(Globals.conversation!!.id, conversacionPost, object: ConversacionInterface {

                        override fun onFetched(data: Response<Conversation.RootObject>?, throwable: Throwable?) {
                            // Error codes are handled as in eliminarFoto. Only success closes the
                            // screen; every other outcome hides the overlay and keeps the form for
                            // another try.
                            if (throwable == null) {
                                if (data!!.code() == 200) {
                                    Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.conversacion_editada), Toast.LENGTH_SHORT).show()

                                    // The returned conversation is stored before finish, so later
                                    // readers of Globals.conversation see the edited title,
                                    // description and privacy.
                                    Globals.conversation = data.body()!!.data

                                    finish()
                                    return
                                }
                            }
                            if (throwable == null) {
                                if (data!!.code() == 403) {
                                    Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }
                            if (throwable == null) {
                                if (data!!.code() == 402) {
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }
                            if (throwable == null) {
                                if (data!!.code() == 409) {
                                    Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }
                            if (throwable == null) {
                                if (data!!.code() == 403 && data.code() == 200 && data.code() == 402 && data.code() == 409) {
                                    return
                                }
                            }
                            Toast.makeText(this@ConversacionGrupoDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility = View.GONE
                        }
                    })
                }
            }

            else -> ret = super.onOptionsItemSelected(item)
        }

        return ret

    }

    /**
     * Result del imagePicker
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Only a reply to the picker's request code 100 with RESULT_OK and data is handled; a
        // cancelled pick changes nothing.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            // Get a list of picked Images

            val images = data.getParcelableArrayListExtra<com.nguyenhoanglam.imagepicker.model.Image>("ImagePickerImages")!!

            // The preview is shown from the file path at once, before the upload finishes.
            Glide.with(application)
                    .load(images[0].path)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.item_photo_placeholder)
                            .error(R.drawable.item_photo_placeholder))
                    .into(imageView!!)

            // If the file cannot be decoded, the method stops here and nothing is uploaded,
            // although the preview has already been requested.
            val bMap = BitmapFactory.decodeFile(images[0].path) ?: return
            val byteArrayBitmapStream = ByteArrayOutputStream()
            bMap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayBitmapStream)
            // The decoded bitmap is kept for enviarImagen, which compresses it again itself at
            // quality 40 before encoding.
            bitmapavatar = bMap

            enviarImagen()

        }
    }

    /**
     * Funciones internas
     */

    private fun check(): Boolean {

        // check returns false at the first empty field and marks only that field with the required
        // error, checking the name before the description. trim with it <= ' ' strips spaces and
        // control characters, so a name of three spaces counts as empty.
        if(!nombre_et!!.text.toString().trim { it <= ' ' }.isEmpty()) {

        } else {
            nombre_et!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        if(nombre_et!!.text.toString().length == 0) {
            nombre_et!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        // The description must likewise hold at least one character above a space for the edit to
        // be sent.
        if(!descripcion_et!!.text.toString().trim { it <= ' ' }.isEmpty()) {

        } else {
            descripcion_et!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        if(descripcion_et!!.text.toString().length == 0) {
            descripcion_et!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        return true
    }

}
