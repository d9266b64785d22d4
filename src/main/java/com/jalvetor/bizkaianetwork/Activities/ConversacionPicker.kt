/*
 * Lets the user search for a conversation and pick one, in one of two modes chosen by the
 * "editar_proyecto" intent extra. Typing or submitting at least three characters calls busqueda,
 * which cancels the previous search and fills the list with a new ConversacionPickerAdapter built
 * from the results. In pick mode, tapping a row stores the conversation in
 * Globals.conversationPicker and closes the screen. In edit mode, the tap sends the conversation
 * id to be attached to Globals.project, shows a spinner, and closes only on a 200 reply.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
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

import com.jalvetor.bizkaianetwork.Adapters.ConversacionPickerAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.ModelPost.ProjectEditConversationPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversacionesInterface
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Call
import retrofit2.Response

class ConversacionPicker : AppCompatActivity() {
    /**
     * Holds the latest search request so the next query can cancel it.
     */
    var call: Call<Conversation.RootArray>? = null
    var conversacionPickerAdapter: ConversacionPickerAdapter? = null
    var toolbar: Toolbar? = null
    var item_search: MenuItem? = null
    var searchView: SearchView? = null
    var listview: ListView? = null
    var progressBar: ProgressBar? = null
    var relativeLayout: RelativeLayout? = null
    /**
     * Read once in onCreate; the item click listener uses it to choose between attaching and
     * picking.
     */
    var editar_proyecto = false

    override fun attachBaseContext(base: Context) {
        // The activity's resources and strings come from the context returned by
        // LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversacion_picker)
        // Missing extra means false, so the default is plain pick mode.
        editar_proyecto = intent.getBooleanExtra("editar_proyecto", false)
        relativeLayout = findViewById(R.id.a_conversation_picker_rl)
    }

    /**
     * Views and the click listener are looked up and set again on every resume.
     */
    override fun onResume() {
        super.onResume()
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(resources.getString(R.string.t_conversaciones))
        setSupportActionBar(toolbar)
        listview = findViewById<View>(R.id.a_conversation_picker_lv) as ListView
        // No adapter is set until a search returns, so the empty view shows first.
        listview!!.emptyView = findViewById(R.id.a_conversation_picker_vs)
        listview!!.setOnItemClickListener { parent, view, position, id ->
            val conversacion = parent.adapter.getItem(position) as Conversation
            // When editing a project, the chosen conversation is attached to the current project
            if (editar_proyecto) {
                // A new spinner is added to the container on each tap in edit mode.
                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                // Sizes are in pixels: a 100 by 100 box centred in the container.
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                // Every error branch hides this container again with GONE; success finishes the
                // activity instead.
                relativeLayout!!.setVisibility(View.VISIBLE)
                progressBar!!.setVisibility(View.VISIBLE)
                val post = ProjectEditConversationPost(conversacion.id)
                // Globals.project must be set before this screen opens in edit mode, or the !!
                // throws.
                APIClient(application).proyectoEditarConversacion(Globals.project!!.id, post, object : ProjectInterface {
                    override fun onFetched(response: Response<Project.RootObject?>?, t: Throwable?) {
                        if ((t == null) && response!!.code() == 200) {
                            Toast.makeText(this@ConversacionPicker, resources.getString(R.string.conversacion_anadida), Toast.LENGTH_SHORT).show()
                            // The server's copy of the project replaces the global one, so the
                            // screen returned to sees the attached conversation.
                            Globals.project = response.body()!!.data
                            finish()
                        } else if ((t == null) && response!!.code() == 403) {
                            Toast.makeText(this@ConversacionPicker, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            relativeLayout!!.setVisibility(View.GONE)
                        } else if ((t == null) && response!!.code() == 402) {
                            // 402 only hides the spinner's container, with no message.
                            relativeLayout!!.setVisibility(View.GONE)
                        } else if ((t == null) && response!!.code() == 409) {
                            Toast.makeText(this@ConversacionPicker, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                            relativeLayout!!.setVisibility(View.GONE)
                        } else if ((t == null) && !(response!!.code() != 403 || response.code() != 200 || response.code() != 402 || response.code() != 409)) else {
                            // Reached for a thrown error or any status not matched above; the user
                            // stays on the list to retry.
                            Toast.makeText(this@ConversacionPicker, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout!!.setVisibility(View.GONE)
                        }
                    }
                })
            } else {
                // The caller reads the choice from Globals.conversationPicker after this activity
                // finishes.
                Globals.conversationPicker = conversacion
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Clearing first keeps items from being added twice if the menu is built again.
        menu.clear()
        menuInflater.inflate(R.menu.menu_picker_conversaciones, menu)
        item_search = menu.findItem(R.id.picker_conversaciones_action_filter_search)
        searchView = menu.findItem(R.id.picker_conversaciones_action_filter_search).getActionView() as SearchView
        searchView!!.setSubmitButtonEnabled(true)
        // Returning true from both callbacks lets the search item expand and collapse normally.
        item_search!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Queries shorter than three characters, including empty ones, send no request;
                // for example "ab" is ignored but "abc" searches.
                if (query.length == 0) false else if (query.length < 3) false else busqueda(query)
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each change of three or more characters starts a new search, so typing fires one
                // request per keystroke.
                if (newText.length < 3) false else busqueda(newText)
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    private fun busqueda(query: String) {
        val apiClient = APIClient(applicationContext)
        // Cancelling keeps only the newest query's request pending, so an older, slower reply is
        // less likely to overwrite newer results.
        call?.cancel()
        call = apiClient.searchConversations(query, object : ConversacionesInterface {
            override fun onFetched(response: Response<Conversation.RootArray>?, t: Throwable?) {
                if ((t == null) && response!!.code() == 200) {
                    // Each successful search replaces the adapter outright rather than updating
                    // the old one.
                    conversacionPickerAdapter = ConversacionPickerAdapter(applicationContext, R.layout.list_item_conversacion_picker, response.body()!!.data)
                    listview!!.setAdapter(conversacionPickerAdapter)
                } else if ((t == null) && response!!.code() == 403) {
                    listview!!.emptyView = findViewById(R.id.a_user_picker_vs)
                    Toast.makeText(applicationContext, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                } else if ((t == null) && response!!.code() == 402) {
                } else if ((t == null) && response!!.code() == 409) {
                    Toast.makeText(applicationContext, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if ((t != null) || !(response!!.code() != 403 || response.code() != 200 || response.code() != 402 || response.code() != 409)) else {
                    // Reached for a response whose status matched none of the cases above.
                    listview!!.emptyView = findViewById(R.id.a_user_picker_vs)
                    Toast.makeText(applicationContext, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
