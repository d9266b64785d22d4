/*
 * Shows the conversation held in Globals.conversation: its title, privacy, the participants other
 * than the current user, and its shared resources, links and files. It also lets the user toggle
 * favourite and mute for that conversation. onCreate only binds views. onResume calls pintarDatos,
 * which reads the global and rebuilds the labels, icons, adapters and click listeners each time.
 * The favourite and mute rows send an action through APIClient; on HTTP 200 the returned
 * conversation replaces Globals.conversation and pintarDatos runs again, while other outcomes hide
 * the main layout. Globals.conversation and Globals.usuario must be set before this activity
 * starts.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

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
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversacionInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import retrofit2.Response

class ConversacionDetalle : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var relativeLayout: RelativeLayout? = null
    var nombre_tv: TextView? = null
    var privacidad_tv: TextView? = null
    var usuarios_lv: MyListView? = null
    var entidades_lv: MyListView? = null
    var archivos_lv: MyListView? = null
    var enlaces_lv: MyListView? = null
    var usuariosConversacionGrupoRolAdapter : UsuariosConversacionGrupoRolAdapter? = null
    var recursosAdapter: RecursosAdapter? = null
    var filesAdapter: FilesAdapter? = null
    var linksAdapter: LinksAdapter? = null
    var progressBar: ProgressBar? = null

    var favorito_iv: ImageView? = null
    var silenciar_iv: ImageView? = null
    var favorito_tv: TextView? = null
    var silenciar_tv: TextView? = null
    var favorito_ll: LinearLayout? = null
    var silenciar_ll: LinearLayout? = null

    /**
     * Resources used later, such as the strings read in pintarDatos, are resolved through the
     * context returned by LocaleHelper.onAttach rather than the raw base context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }


    /**
     * Only looks up and stores views, so adapters and listeners exist only after onResume has run
     * pintarDatos.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversacion_detalle)


        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        // A null Globals.conversation throws here, before the toolbar is installed as the action
        // bar.
        toolbar!!.title=Globals.conversation!!.title
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_conversacion_detalle_rl)
        nombre_tv = findViewById(R.id.a_conversacion_detalle_nombre_tv)
        privacidad_tv = findViewById(R.id.a_conversacion_detalle_privacidad_tv)
        usuarios_lv = findViewById(R.id.a_conversacion_detalle_usuarios_lv)
        entidades_lv = findViewById(R.id.a_conversacion_detalle_recursos_lv)
        // Each of the resources, files and links lists shows its paired view when its adapter
        // holds no items; the users list has no such view.
        entidades_lv!!.emptyView = findViewById(R.id.a_conversacion_detalle_recursos_vs)
        archivos_lv = findViewById(R.id.a_conversacion_detalle_archivos_lv)
        archivos_lv!!.emptyView = findViewById(R.id.a_conversacion_detalle_archivos_vs)
        enlaces_lv = findViewById(R.id.a_conversacion_detalle_enlaces_lv)
        enlaces_lv!!.emptyView = findViewById(R.id.a_conversacion_detalle_enlaces_vs)
        favorito_tv = findViewById(R.id.a_conversacion_detalle_favorito_tv)
        silenciar_tv = findViewById(R.id.a_conversacion_detalle_silenciar_tv)

        favorito_iv = findViewById(R.id.a_conversacion_detalle_favorito_iv)
        silenciar_iv = findViewById(R.id.a_conversacion_detalle_silenciar_iv)

        favorito_ll = findViewById(R.id.a_conversacion_detalle_favorito_ll)
        silenciar_ll = findViewById(R.id.a_conversacion_detalle_silenciar_ll)




    }

    /**
     * Repainting on every resume picks up any change made to Globals.conversation while another
     * activity, such as RecursoDetalle, was in front.
     */
    override fun onResume() {
        super.onResume()
        pintarDatos()

    }

    /**
     * Safe to call repeatedly, since each call creates fresh adapters and replaces the listeners
     * instead of updating them in place. It dereferences is_private, is_favorite, is_muted, users,
     * resources, shared_links and shared_files with !!, so a null in any of them throws.
     */
    fun pintarDatos(){
        nombre_tv!!.text = Globals.conversation!!.title
        if(Globals.conversation!!.is_private!!){
            privacidad_tv!!.text =  resources.getString(R.string.privado)
        } else {
            privacidad_tv!!.text =  resources.getString(R.string.publico)
        }

        // The label names the action a tap will perform rather than the current state: an existing
        // favourite offers to unmark and shows the enabled icon.
        if(Globals.conversation!!.is_favorite!!){
            favorito_tv!!.text =  resources.getString(R.string.desmarcar_como_favorito)
            favorito_iv!!.setImageResource(R.drawable.favorite_enabled_icon);
        } else {
            favorito_tv!!.text =  resources.getString(R.string.marcar_como_favorito)
            favorito_iv!!.setImageResource(R.drawable.favorite_disabled_icon);
        }
        // Uses the same inverted wording: a muted conversation offers to receive notifications
        // again and shows the unmute icon.
        if(Globals.conversation!!.is_muted!!){
            silenciar_tv!!.text =  resources.getString(R.string.recibir_notificaciones)
            silenciar_iv!!.setImageResource(R.drawable.unmute_icon);

        } else {
            silenciar_tv!!.text =  resources.getString(R.string.silenciar_conversacion)
            silenciar_iv!!.setImageResource(R.drawable.mute_icon);
        }



        // Only the current user is excluded, matched by id. For example, users with ids 1, 2 and 3
        // and Globals.usuario id 2 leave 1 and 3 in the list.
        val usuarios = ArrayList<ConversationUser>()
        for(conversationUser in Globals.conversation!!.users!!){
            if(conversationUser.user_data.id != Globals.usuario!!.id) {
                usuarios.add(conversationUser)
            }
        }
        usuariosConversacionGrupoRolAdapter = UsuariosConversacionGrupoRolAdapter(application, R.layout.list_item_usuario_rol, usuarios)
        usuarios_lv!!.adapter = usuariosConversacionGrupoRolAdapter

        recursosAdapter = RecursosAdapter(application, R.layout.list_item_resource, Globals.conversation!!.resources!!)
        entidades_lv!!.adapter = recursosAdapter
        // The tapped resource is handed to RecursoDetalle through Globals.recurso rather than
        // intent extras. FLAG_ACTIVITY_SINGLE_TOP reuses a RecursoDetalle instance that is already
        // on top instead of stacking a second one.
        entidades_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val recurso : Recurso = parent.adapter.getItem(position) as Recurso
            Globals.recurso = recurso
            val intent = Intent(this, RecursoDetalle::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }

        linksAdapter = LinksAdapter(application, R.layout.list_item_link, Globals.conversation!!.shared_links!!)
        enlaces_lv!!.adapter = linksAdapter
        enlaces_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val link : Link = parent.adapter.getItem(position) as Link
            // The stored url is passed unchanged to whichever app handles ACTION_VIEW for it; with
            // none (e.g. a url saved without its scheme) an error is shown instead.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) } catch (e: ActivityNotFoundException) { Toast.makeText(this, resources.getString(R.string.ha_ocurrido_un_error), Toast.LENGTH_SHORT).show() }
        }

        // Tapping a file hands its url to ACTION_VIEW, just as the links list does.
        filesAdapter = FilesAdapter(application, R.layout.list_item_file, Globals.conversation!!.shared_files!!)
        archivos_lv!!.adapter = filesAdapter
        archivos_lv!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val file : File = parent.adapter.getItem(position) as File
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(file.url)));


        }

        // The action comes from the current local state: a favourite sends "unfav", otherwise
        // "fav". The displayed state changes only when a 200 response body replaces
        // Globals.conversation.
        favorito_ll!!.setOnClickListener {
            var action = ""
            if(Globals.conversation!!.is_favorite!!){
                action = "unfav"
            } else {
                action = "fav"
            }
            APIClient(application).setConversationActions(Globals.conversation!!.id, action, object : ConversacionInterface {
                override fun onFetched(response: Response<Conversation.RootObject>?, error: Throwable?) {
                    // On 200 the response body's data becomes the new global and pintarDatos
                    // repaints the screen, which also reinstalls these listeners. Each branch
                    // tests error == null first, so response!! is evaluated only when no error was
                    // reported.
                    if (error == null && response!!.code() == 200) {
                        Globals.conversation = response.body()!!.data
                        pintarDatos()
                    }
                    else if (error == null && response!!.code() == 403){
                        Toast.makeText(this@ConversacionDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility  = View.GONE
                    }
                    else if (error == null && response!!.code() == 402){
                        relativeLayout!!.visibility  = View.GONE
                    }
                    else if (error == null && response!!.code() == 409){
                        Toast.makeText(this@ConversacionDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility  = View.GONE
                    }

                    else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409){
                    } else {
                        Toast.makeText(this@ConversacionDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility  = View.GONE

                    }
                }
            })

        }

        // Mute always sends "togglemute" whatever the current state, so the server decides the new
        // value.
        silenciar_ll!!.setOnClickListener {
            if(Globals.conversation!!.is_muted!!){

            } else {

            }
            APIClient(application).setConversationActions(Globals.conversation!!.id, "togglemute", object : ConversacionInterface {
                override fun onFetched(response: Response<Conversation.RootObject>?, error: Throwable?) {
                    // The response handling matches the favourite row: 200 stores and repaints;
                    // 403, 402 and 409 hide the layout, with messages for 403 and 409; everything
                    // else shows the connection error and hides the layout.
                    if (error == null && response!!.code() == 200) {
                        Globals.conversation = response.body()!!.data
                        pintarDatos()
                    }
                    else if (error == null && response!!.code() == 403){
                        Toast.makeText(this@ConversacionDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility  = View.GONE
                    }
                    else if (error == null && response!!.code() == 402){
                        relativeLayout!!.visibility  = View.GONE
                    }
                    else if (error == null && response!!.code() == 409){
                        Toast.makeText(this@ConversacionDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility  = View.GONE
                    }

                    else if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409){
                    } else {
                        Toast.makeText(this@ConversacionDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility  = View.GONE

                    }
                }
            })
        }
    }


}
