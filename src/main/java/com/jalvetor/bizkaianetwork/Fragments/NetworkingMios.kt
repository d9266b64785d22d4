/*
 * Lists the "private" conversations of Globals.usuario in a ListView, fetched from APIClient 25 at
 * a time and extended page by page as the user scrolls to the bottom. onResume either opens a
 * conversation id that a push notification left in the default SharedPreferences, or reloads from
 * page 1. descargarConversaciones sends the request, and cargarLista builds or extends the adapter
 * and installs the click and scroll listeners. The fields page, descargando and ceroDescargas are
 * shared by the scroll listener and the network callback, and they decide when the next page may
 * be requested. The options menu adds a SearchView that filters the adapter and a dialog that
 * starts a new chat.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalvetor.bizkaianetwork.Activities.Conversacion
import com.jalvetor.bizkaianetwork.Activities.NuevoChatGrupo
import com.jalvetor.bizkaianetwork.Activities.UserPicker
import com.jalvetor.bizkaianetwork.Adapters.ConversacionesAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ConversacionesInterface
import com.jalvetor.bizkaianetwork.R

import retrofit2.Response

class NetworkingMios : Fragment() {

    /**
     * Holds the instance that getInstance creates lazily. The field belongs to each fragment
     * object, so the cache is kept per receiver.
     */
    private var instance: NetworkingMios? = null

    var relativeLayout_Networking: RelativeLayout? = null
    var progressBar_Networking: ProgressBar? = null

    var listview: ListView? = null
    var conversationArrayList: ArrayList<Conversation>? = null
    var conversacionesAdapter: ConversacionesAdapter? = null

    var item_search: MenuItem? = null
    var searchView: SearchView? = null

    /**
     * True while a next-page request is in flight. It stays null until the first successful load
     * sets it to false, so the scroll listener requests no extra pages before then.
     */
    var descargando: Boolean? = null
    /**
     * Set once a later page comes back empty, which stops the scroll listener from asking for
     * more.
     */
    var ceroDescargas: Boolean = false

    var limit: Int = 0
    /**
     * The 1-based page number sent to the API. Refreshes reset it to 1, and the scroll listener
     * raises it.
     */
    var page: Int = 0

    var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Creates a NetworkingMios on the first call and returns that same object on later calls made
     * on this receiver.
     */
    fun getInstance() : NetworkingMios {
        if(instance == null){
            instance = NetworkingMios()
        }
        return instance!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_networking_mios, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.page = 1
        // With a page size of 25, page 2 asks for the 26th to 50th conversations.
        this.limit = 25

        this.relativeLayout_Networking = view.findViewById(R.id.f_net_mios_rl)

        this.listview = view.findViewById(R.id.f_net_mios_lv)
        // The view switcher shows in place of the list whenever the adapter has no rows.
        this.listview!!.setEmptyView(view.findViewById(R.id.f_net_mios_vs))
    }

    override fun onResume() {
        super.onResume()
        // The safe call covers the case where the menu has not been created yet. Otherwise it
        // closes a search box left open.
        item_search?.collapseActionView()

        if(this.isAdded){
            try {
                // The refresh layout is looked up in the activity, not in this fragment's view.
                // Any failure is swallowed and leaves the field unset.
                this.swipeRefreshLayout = this.requireActivity().findViewById(R.id.f_net_mios_swipe)

                // Pull-to-refresh restarts from page 1 and clears the end-of-data flag, so paging
                // can resume after an earlier empty page.
                this.swipeRefreshLayout!!.setOnRefreshListener {
                    this.page = 1
                    this.ceroDescargas = false
                    descargarConversaciones()
                }
            } catch (e : Exception) {}
        }

        //PUSH NOTIFICATION
        val pushConversationId = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("push_conversation_id", null)
        if(pushConversationId != null){
            // Only the id is known from the push, so every other Conversation field is null.
            // Globals.conversation passes it to Conversacion.
            Globals.conversation = Conversation(pushConversationId, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,null, null, null, null, null, null)

            val editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit()
            // The stored id is cleared before the screen opens, so returning here reloads the list
            // instead of reopening the same chat.
            editor.putString("push_conversation_id", null)
            editor.apply()

            val i = Intent(this.activity, Conversacion::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
        } else {
            // Coming back reloads from page 1, so rows already shown are not added twice.
            this.page = 1
            this.ceroDescargas = false
            this.descargarConversaciones()
        }
    }

    //DESCARGAR CONVERSACIONES
    private fun descargarConversaciones(){
        if(this.page == 1){
            //Descarga primera vez
            this.progressBar_Networking = ProgressBar(this.activity, null, android.R.attr.progressBarStyleLarge)
            val progressBar_Networking_params = RelativeLayout.LayoutParams(100, 100)
            progressBar_Networking_params.addRule(RelativeLayout.CENTER_IN_PARENT)
            this.relativeLayout_Networking!!.addView(this.progressBar_Networking, progressBar_Networking_params)
            this.relativeLayout_Networking!!.visibility = View.VISIBLE
            this.relativeLayout_Networking!!.visibility = View.VISIBLE
        }

        // The callback may run after the fragment is detached, which is why each branch checks
        // isAdded before touching views.
        APIClient(this.requireActivity()).fetchConversaciones(Globals.usuario!!.id, "private", this.page, this.limit, object : ConversacionesInterface{
            override fun onFetched(response: Response<Conversation.RootArray>?, error: Throwable?) {
                if((error == null && response!!.code() == 200)){
                    if(isAdded){
                        try { //ESTE TRY ESTA PARA EVITAR ERRORES DE IS ADDED
                            // A null body returns from onFetched before the list, the refresh
                            // indicator or descargando are touched.
                            cargarLista(response.body() ?: return)
                            swipeRefreshLayout!!.isRefreshing = false
                            // Clearing the flag after a successful load re-arms the scroll
                            // listener for the next page.
                            descargando = false
                        } catch(ex: Exception){}
                    }
                } else{
                    // A next page that fails is asked for again on the next scroll.
                    if (page > 1) page--
                    if(error == null && response!!.code() == 403){
                        if(isAdded){
                            Toast.makeText(activity, requireActivity().resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                            // A 403 shows the invalid-credentials toast and hides the loading
                            // overlay.
                            relativeLayout_Networking!!.visibility = View.GONE
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                    } else if(error == null && response!!.code() == 402) {
                        if(isAdded){
                            // A 402 hides the overlay and ends the refresh without any message.
                            relativeLayout_Networking!!.visibility = View.GONE
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                    } else if(error == null && response!!.code() == 409){
                        if(isAdded){
                            // A 409 asks the user to update the app. The loading overlay is left
                            // as it is.
                            Toast.makeText(activity, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                    } else if(error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409){ } else {
                        // Any other status, and any transport error, ends here with the
                        // connection-error toast.
                        if(isAdded){
                            Toast.makeText(activity, requireActivity().resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout_Networking!!.visibility = View.GONE
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                    }
                }
            }
        })
    }

    //CARGAR LISTA
    private fun cargarLista(body: Conversation.RootArray){
        // Page 1 replaces the list and the adapter outright, so a refresh drops rows loaded
        // earlier. Later pages are appended to the same ArrayList the adapter was built on.
        if(this.page == 1){
            //Primera vez
            this.conversationArrayList = body.data
            this.conversacionesAdapter = ConversacionesAdapter(this.requireActivity(), R.layout.list_item_conversacion, this.conversationArrayList!!)
            this.listview!!.adapter = this.conversacionesAdapter
            // Text filtering lets listview.clearTextFilter in the search listener act on this
            // list.
            this.listview!!.isTextFilterEnabled = true
        } else {
            //Descarga sin ser la primera vez
            if(body.data.size == 0){
                //Si es 0 no cogemos más
                this.ceroDescargas = true
            } else {
                this.ceroDescargas = false
            }

            this.conversationArrayList!!.addAll(body.data)
            this.conversacionesAdapter!!.notifyDataSetChanged()
        }

        //CLICK LISTVIEW
        this.listview!!.setOnItemClickListener { parent, view, position, id ->
            val conversation = parent.adapter.getItem(position) as Conversation
            Globals.conversation = conversation

            val intent = Intent(this.activity, Conversacion::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        this.relativeLayout_Networking!!.visibility = View.GONE

        this.listview!!.setOnScrollListener(object : AbsListView.OnScrollListener{
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if(isAdded){
                    try { //ESTE TRY ESTA PARA EVITAR ERRORES DE IS ADDED
                        // Pull-to-refresh is enabled only while the first row is at the top, so
                        // pulling down in the middle of the list scrolls it instead.
                        swipeRefreshLayout!!.isEnabled = firstVisibleItem == 0

                        // When all rows fit on screen, no further page is requested by scrolling.
                        if (totalItemCount > visibleItemCount){
                            if(ceroDescargas){
                                //No descargues más
                            } else {
                                // Example: with 25 rows, 10 visible and the first visible at 15,
                                // 15 + 10 equals 25, so the bottom has been reached.
                                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0){
                                    if(descargando == false){
                                        // The flag is set before the request because onScroll
                                        // fires repeatedly, and this keeps a single request going
                                        // per page.
                                        descargando = true
                                        page = page.plus(1)
                                        descargarConversaciones()
                                    }
                                }
                            }
                        }
                    } catch (e : Exception) {}
                }

            }
        })
    }

    //-----------------------------------------------------------------------
    // SEARCH
    //-----------------------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps the activity's own items from being shown next to this fragment's
        // menu.
        menu.clear()
        this.requireActivity().menuInflater.inflate(R.menu.menu_networking_mios, menu)

        item_search = menu.findItem(R.id.menu_networking_mios_action_filter_search)

        searchView = menu.findItem(R.id.menu_networking_mios_action_filter_search).actionView as SearchView

        item_search!!.setOnActionExpandListener(object  : MenuItem.OnActionExpandListener{
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                // Expanding the search box reattaches the adapter built in cargarLista.
                listview!!.adapter = conversacionesAdapter
                return true
            }
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                if (item_search!!.isActionViewExpanded){
                    listview!!.adapter = conversacionesAdapter
                }
                return true

            }
        })

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String): Boolean {
                // Each keystroke filters the adapter. Returning false leaves the SearchView's
                // default handling in place.
                conversacionesAdapter!!.filter.filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting an empty query clears the list's text filter instead of filtering on
                // the empty string.
                if(query.isEmpty()){
                    listview!!.clearTextFilter()
                }else{
                    conversacionesAdapter!!.filter.filter(query)
                }
                return false
            }
        })
    }

    //-----------------------------------------------------------------------
    // ITEMS
    //-----------------------------------------------------------------------

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            R.id.menu_networking_mios_add -> {

                val builder = AlertDialog.Builder(this.activity)
                // -1 means no option is preselected. Option 0 starts a group chat, and option 1
                // opens the user picker.
                builder.setSingleChoiceItems(arrayOf<CharSequence>(resources.getString(R.string.de_grupo), resources.getString(R.string.con_otro_usuario)), -1) { dialog, opcion ->
                    when(opcion){
                        0 -> {
                            val intent = Intent(this.activity, NuevoChatGrupo::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)

                            dialog.dismiss()
                        }
                        1 -> {
                            val intent = Intent(this.activity, UserPicker::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            // The "nuevo_chat" extra tells UserPicker that the picked user is for
                            // a new chat.
                            intent.putExtra("tipo_picker", "nuevo_chat")
                            startActivity(intent)

                            dialog.dismiss()
                        }
                    }
                }

                builder.setNegativeButton(resources.getString(R.string.cancelar), null)
                builder.setTitle(resources.getString(R.string.que_tipo_de_chat_quieres_crear))
                builder.show()

                // Returning true marks the add item as handled. Other items go to the superclass.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
