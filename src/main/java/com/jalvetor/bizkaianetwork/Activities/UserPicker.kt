/*
 * Lets the user pick another user from a server-side search and then acts on the choice according
 * to the "tipo_picker" intent extra. Typing at least three characters in the toolbar SearchView
 * calls busqueda, which cancels any pending request and fills the ListView with a new
 * UsuariosAdapter built from the response. A tap on a result does one of three things: it creates
 * a private one-to-one conversation, adds the user to Globals.conversation on the server, or
 * checks a Globals list for duplicates and then hands the user back through Globals.usuarioPicker
 * and finishes. The overlay layout is looked up in onCreate, while the toolbar and click listener
 * are set up in onResume, so the overlay reference exists before any tap can use it.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Adapters.UsuariosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.ModelPost.ConversacionPost
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioConversacionPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversacionInterface
import com.jalvetor.bizkaianetwork.Networking.ConversationPostInterface
import com.jalvetor.bizkaianetwork.Networking.UsuariosInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Call
import retrofit2.Response

class UserPicker : AppCompatActivity() {

    var usuariosArraylist: java.util.ArrayList<Usuario>? = null
    var usuariosAdapter: UsuariosAdapter? = null
    var toolbar: Toolbar? = null
    var tipo: String? = null
    var item_search: MenuItem? = null
    /**
     * Holds the search request in flight so that the next query can cancel it before starting its
     * own.
     */
    var call : Call<Usuario.RootArray>?  = null
    var searchView: SearchView? = null
    var progressBar : ProgressBar? = null
    var listview : ListView? = null
    /**
     * Overlay container that the network-backed tap modes make visible, with a spinner added,
     * while a request runs.
     */
    var relativeLayout: RelativeLayout? = null

    /**
     * All strings read through resources in this activity come from the context returned by
     * LocaleHelper.onAttach.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_picker)
        relativeLayout = findViewById(R.id.a_user_picker_rl)
    }

    override fun onResume() {
        super.onResume()

        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.title = resources.getString(R.string.t_usuarios)
        setSupportActionBar(toolbar)

        // The mode is re-read on every resume. If the extra is null or has an unknown value, no
        // branch of the click handler matches, because Kotlin's String?.equals returns false for a
        // null receiver, so taps do nothing.
        tipo = intent.getStringExtra("tipo_picker")

        listview = findViewById(R.id.a_user_picker_lv)
        // The empty view shows until an adapter with items is set. busqueda reassigns it on 403
        // and on unlisted response codes.
        listview!!.emptyView = findViewById(R.id.a_user_picker_vs)

        // The tipo values are distinct strings, so at most one of the branches below runs for a
        // tap.
        listview!!.setOnItemClickListener { parent, view, position, id ->

            var usuario = parent.adapter.getItem(position) as Usuario

            if ( tipo.equals("nuevo_chat")) {


                // Each tap in this mode adds another ProgressBar to the overlay, and the field
                // keeps only the most recent one. The 100 by 100 size is in pixels, centred by the
                // rule below.
                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                // The conversation starts with all six fields null. It is then marked private and
                // not a group, and gets a users list whose only entry is the tapped user.
                val nuevaconversacion  = ConversacionPost(
                    null, null, null,
                    null, null, null
                )

                nuevaconversacion.is_group_conversation = false
                nuevaconversacion.is_private = true

                val nuevousuario = UsuarioConversacionPost(usuario.id, false, null)
                nuevaconversacion.users = ArrayList()
                nuevaconversacion.users!!.add(nuevousuario)

                APIClient(application).nuevaConversacion(nuevaconversacion, object: ConversationPostInterface {
                    override fun onConversacionEnviada(response: Response<Conversation.RootObject>?, error: Throwable?) {
                        // The response code picks the outcome. 200 opens the conversation. 403
                        // shows a toast and hides the overlay. 402 hides the overlay with no
                        // message. 409 shows a toast but leaves the overlay visible. Any other
                        // code, for example 500, and any non-null error fall through to the
                        // connection-error toast below.
                        if (error == null) {
                                if (response!!.code() == 200) {
                                    Toast.makeText(this@UserPicker,
                                        resources.getString(R.string.conversacion_creada),
                                        Toast.LENGTH_SHORT)
                                        .show()

                                    var intent = Intent(
                                        this@UserPicker.applicationContext,
                                        Conversacion::class.java
                                    )
                                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    this@UserPicker.startActivity(intent)
                                    // The created conversation from the response body is published
                                    // through Globals.conversation before this picker finishes.
                                    Globals.conversation = response.body()!!.data
                                    finish()
                                    return
                            }

                            if ( response.code() == 403) {
                                Toast.makeText(this@UserPicker, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            if ( response.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            if ( response.code() == 409) {
                                Toast.makeText(this@UserPicker, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                return
                            }

                            if ( response.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                                return
                            }

                        }

                        // Reached when error is non-null or the code is not one of 200, 403, 402
                        // or 409.
                        Toast.makeText(this@UserPicker, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                    }
                })
            }

            if ( tipo.equals("chat_grupo")) {

                // Globals.usuarioPickerArrayList must be non-null here, or the !! throws. A
                // matching id exits the whole click handler through the label, so no later branch
                // runs and the picker stays open.
                Globals.usuarioPickerArrayList!!.forEach {
                    if ( it.id == usuario.id) {
                        Toast.makeText(this,
                            resources.getString(R.string.usuario_ya_anadido),
                            Toast.LENGTH_SHORT)
                            .show()
                        return@setOnItemClickListener
                    }
                }

                // The chosen user is passed back only through this global, because the activity
                // finishes without setting a result intent.
                Globals.usuarioPicker = usuario
                finish()
            }


            if ( tipo.equals("relacion")) {

                // Elements of this list wrap a user in user_data, so ids are compared through it,
                // and each user_data must be non-null.
                Globals.relatedUserArrayList!!.forEach {
                    if ( it.user_data!!.id == usuario.id) {
                        Toast.makeText(this,
                            resources.getString(R.string.usuario_ya_anadido),
                            Toast.LENGTH_SHORT)
                            .show()
                        return@setOnItemClickListener
                    }
                }

                Globals.usuarioPicker = usuario
                finish()
            }

            // This mode requires Globals.conversation to be non-null, since its id is dereferenced
            // with !! when the request is built.
            if ( tipo.equals("anadir_usuario_conversacion")) {

                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                val nuevousuario = UsuarioConversacionPost(usuario.id, false, null)
                // Outer wrapper, with all fields null, whose users list carries the single entry
                // to add.
                val nuevoslistausuarios = UsuarioConversacionPost(null, null, null)
                nuevoslistausuarios.users = ArrayList()
                nuevoslistausuarios.users!!.add(nuevousuario)

                // The "add" action is sent together with the id of the current global
                // conversation.
                APIClient(application).setUsers("add", Globals.conversation!!.id, nuevoslistausuarios, object: ConversacionInterface {
                    override fun onFetched(response: Response<Conversation.RootObject>?, error: Throwable?) {
                        if (error == null) {
                                if (response!!.code() == 200) {
                                    // The server's updated conversation replaces the global copy.
                                    // Unlike the new-chat path, no toast is shown and no screen is
                                    // started.
                                    Globals.conversation = response.body()!!.data
                                    finish()
                                    return
                                }

                            if ( response.code() == 403) {
                                Toast.makeText(this@UserPicker, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            if ( response.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            if ( response.code() == 409) {
                                Toast.makeText(this@UserPicker, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                return
                            }

                            if ( response.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                                return
                            }

                        }

                        Toast.makeText(this@UserPicker, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                    }
                })
            }

            // Same duplicate check and hand-back as the group-chat mode, against the same global
            // list.
            if ( tipo.equals("task_manager")) {

                Globals.usuarioPickerArrayList!!.forEach {
                    if ( it.id == usuario.id) {
                        Toast.makeText(this,
                            resources.getString(R.string.usuario_ya_anadido),
                            Toast.LENGTH_SHORT)
                            .show()
                        return@setOnItemClickListener
                    }
                }

                Globals.usuarioPicker = usuario
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Clearing first keeps items from being duplicated if the menu is created again.
        menu.clear()
        menuInflater.inflate(R.menu.menu_picker_usuarios, menu)
        item_search = menu.findItem(R.id.picker_usuarios_action_filter_search)

        searchView = menu.findItem(R.id.picker_usuarios_action_filter_search)
            .actionView as SearchView

        searchView!!.isSubmitButtonEnabled = true

        // Returning true from both callbacks lets the search item expand and collapse normally.
        item_search!!.setOnActionExpandListener(object :
            MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Shorter queries are ignored: "an" sends nothing, while "ana" and each longer
                // keystroke start a new search. Returning false keeps SearchView's default
                // handling.
                if ( newText.length >= 3)
                {
                    busqueda(newText)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {

                // Submit applies the same three-character minimum. Returning false lets SearchView
                // carry out its default submit action.
                if ( query.isNotEmpty() && query.length >= 3)
                {
                    busqueda(query)
                }
                return false
            }

        })

        return super.onCreateOptionsMenu(menu)
    }

    private fun busqueda( query : String) {
        // Cancel the previous search request before starting a new one
        if (call != null) {
            call!!.cancel()
        }
        // The new call is stored before any response arrives, so a fast following keystroke can
        // cancel it.
        call = APIClient(
            applicationContext
        ).fetchUsuarios(query, object : UsuariosInterface {

            override fun onFetched(
                response: Response<Usuario.RootArray?>?,
                error: Throwable?
            ) {

                // When error is non-null, nothing is changed, so the list keeps whatever results
                // it showed before.
                if (error == null) {

                    if (response!!.code() == 200) {

                        // A new adapter is built from the response data each time, replacing the
                        // previous results entirely instead of merging them.
                        usuariosAdapter =
                            UsuariosAdapter(
                                applicationContext,
                                R.layout.list_item_usuario,
                                response.body()!!.data
                            )
                        listview!!.adapter = usuariosAdapter!!
                        return
                    }

                    if (response.code() == 403) {
                        listview!!.emptyView = findViewById(R.id.a_user_picker_vs)
                        Toast.makeText(applicationContext, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        return
                    }

                    // A 402 leaves the list and empty view as they are, with no message.
                    if (response.code() == 402) {
                        return
                    }

                    if (response.code() == 409) {
                        Toast.makeText(applicationContext, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        return
                    }

                    if (response.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        return
                    }

                    // Any code other than 200, 403, 402 or 409 re-attaches the empty view and
                    // shows the connection-error toast.
                    listview!!.emptyView = findViewById(R.id.a_user_picker_vs)
                    Toast.makeText(applicationContext,resources.getString(R.string.errorconexion),Toast.LENGTH_LONG)
                        .show()
                }
            }
        })
    }
}
