/*
 * Shows the current user's public conversations as a list that loads 25 rows at a time from the
 * API and adds more as the user scrolls. onViewCreated sets the paging values and finds the views,
 * and onResume connects pull-to-refresh and reloads from page 1. descargarConversaciones requests
 * the current page and sorts the reply by error and status code. cargarLista either builds a new
 * adapter for page 1 or appends to the existing list, then sets a scroll listener that asks for
 * the next page. The fields page, descargando and ceroDescargas are shared between these steps to
 * control paging, and the options menu adds search filtering and a dialog for starting a new chat.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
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

class NetworkingPublicos : Fragment() {

    // Variables globales
    var listview: ListView? = null
    /**
     * Rebuilt on every page-1 load; the search listeners filter whichever adapter is current.
     */
    var conversacionesAdapter: ConversacionesAdapter? = null
    /**
     * Page 1 replaces this with the response's own list, and later pages append to that same list
     * object.
     */
    var conversationArrayList: ArrayList<Conversation>? = null
    var progressBar_Networking: ProgressBar? = null
    var relativeLayout_Networking: RelativeLayout? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * One-based page number sent to the API; limit is the page size, set to 25 in onViewCreated.
     */
    var page = 0
    var limit = 0
    /**
     * True while a next-page request is running, so repeated scroll callbacks cannot start a
     * second request; every handled response sets it back to false.
     */
    var descargando: Boolean? = null
    /**
     * Becomes true once a later page comes back with no rows, which stops scroll paging until a
     * refresh or resume resets it.
     */
    var ceroDescargas = false
    var item_search: MenuItem? = null
    var searchView: SearchView? = null
    private var instance: NetworkingPublicos? = null

    /**
     * Creates a fragment the first time and caches it in this object's own field, so separate
     * NetworkingPublicos objects each keep their own cached instance.
     */
    fun getInstance(): NetworkingPublicos? {
        if (instance == null) {
            instance = NetworkingPublicos()
        }
        return instance
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Build options menu
        setHasOptionsMenu(true)
        // setHasOptionsMenu above is what makes onCreateOptionsMenu get called for this fragment.
        return inflater.inflate(R.layout.fragment_networking_publicos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inicializar
        page = 1
        limit = 25
        relativeLayout_Networking = view.findViewById(R.id.f_net_publicos_rl)
        listview = view.findViewById(R.id.f_net_publicos_lv)
        // The ListView shows this view in place of the rows whenever the adapter is empty.
        listview!!.emptyView = view.findViewById(R.id.f_net_publicos_vs)
    }

    override fun onResume() {
        super.onResume()

        // Collapse
        if (item_search != null) {
            // Closes the search field whenever the fragment comes back into view.
            item_search!!.collapseActionView()
        }

        // Obtener los datos
        if (isAdded) {
            try {
                // The swipe layout is looked up through the activity; if this or any later step
                // throws, the catch swallows it and nothing is downloaded.
                swipeRefreshLayout =
                    requireActivity().findViewById(R.id.f_net_publicos_swipe)
                swipeRefreshLayout!!.setOnRefreshListener {

                    // Descargar
                    page = 1
                    // A pull resets both paging flags so the whole list is fetched again from page
                    // 1.
                    ceroDescargas = false
                    descargarConversaciones()
                }
                // Coming back reloads from page 1, so rows already shown are not added twice.
                page = 1
                ceroDescargas = false
                descargarConversaciones()
            } catch (exception: Exception) {
            }
        }
    }

    private fun descargarConversaciones() {

        // Pongo progessbar al principio
        if (page == 1) {
            // Only a first-page load shows the centered 100×100 spinner; later pages load with no
            // spinner, and the container is hidden with GONE when loading ends.
            progressBar_Networking = ProgressBar(
                activity, null, android.R.attr.progressBarStyleLarge
            )
            val params = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout_Networking!!.addView(progressBar_Networking, params)
            relativeLayout_Networking!!.visibility = RelativeLayout.VISIBLE
            relativeLayout_Networking!!.visibility = RelativeLayout.VISIBLE
        }

        // Descargo las conversaciones con interfaz.
        APIClient(requireActivity())
            .fetchConversaciones(Globals.usuario!!.id, "public", page, limit,
                object : ConversacionesInterface {
                    override fun onFetched(
                        response: Response<Conversation.RootArray>?,
                        error: Throwable?
                    ) {

                        // ***************************************** //
                        // Datos Correctos
                        if (error == null) {
                            // On 200 the list is loaded only if the fragment is still attached;
                            // the return runs in both cases, so none of the error branches below
                            // run.
                            if (response!!.code() == 200) {
                                if (isAdded) {

                                    // Cargo Lista
                                    cargarLista(response.body())

                                    // Quito refresh
                                    swipeRefreshLayout!!.isRefreshing = false
                                    descargando = false
                                }
                                return
                            }
                        }

                        // Datos Incorrectos
                        // A next page that fails is asked for again on the next scroll.
                        if (page > 1) page--
                        if (error == null) {
                            // A 403 shows the invalid-credentials message, hides the spinner
                            // container and stops the refresh animation.
                            if (response!!.code() == 403) {
                                if (isAdded) {
                                    Toast.makeText(
                                        activity,
                                        requireActivity().resources.getString(R.string.credenciales_no_validas),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    relativeLayout_Networking!!.setVisibility(View.GONE)
                                    swipeRefreshLayout!!.setRefreshing(false)
                                    descargando = false
                                }
                                return
                            }
                        }

                        // Error
                        if (error == null) {
                            // A 402 ends loading with no message shown.
                            if (response!!.code() == 402) {
                                if (isAdded) {
                                    swipeRefreshLayout!!.isRefreshing = false
                                    relativeLayout_Networking!!.setVisibility(View.GONE)
                                    descargando = false
                                }
                                return
                            }
                        }

                        // Update
                        if (error == null) {
                            // A 409 tells the user an update is needed; unlike the other branches,
                            // it leaves the spinner container as it is.
                            if (response!!.code() == 409) {
                                if (isAdded) {
                                    Toast.makeText(
                                        activity,
                                        resources.getString(R.string.actualizacionnecesaria),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    swipeRefreshLayout!!.setRefreshing(false)
                                    descargando = false
                                }
                                return
                            }
                        }

                        // Errores de servidor
                        if (error == null) {
                            if (response!!.code() == 403 && (response.code() == 200 &&
                                        response.code() == 402) && response.code() == 409
                            ) {
                                return
                            }
                        }

                        // Error de conexion
                        if (isAdded) {
                            // Any thrown error, or a status not handled above (500, for example),
                            // reaches this point and is reported as a connection error.
                            Toast.makeText(
                                activity,
                                requireActivity().resources.getString(R.string.errorconexion),
                                Toast.LENGTH_LONG
                            ).show()

                            // Quito caragndo y refres
                            relativeLayout_Networking!!.setVisibility(View.GONE)
                            swipeRefreshLayout!!.setRefreshing(false)
                            descargando = false
                        }
                    }
                })
    }

    private fun cargarLista(body: Conversation.RootArray?) {

        // Nueva pagina o nuevos datos
        if (page != 1) {
            // Example: with 60 conversations, pages 1 and 2 each add 25 rows and page 3 adds 10;
            // page 4 returns no rows, which sets this flag and ends paging.
            ceroDescargas = body!!.data.size == 0
            // Because the adapter holds this same list, adding rows and calling
            // notifyDataSetChanged is enough to show them.
            conversationArrayList!!.addAll(body.data)
            conversacionesAdapter!!.notifyDataSetChanged()
        } else {
            // Preparo lit view
            conversationArrayList = body!!.data
            conversacionesAdapter = ConversacionesAdapter(
                requireActivity(), R.layout.list_item_conversacion, conversationArrayList!!
            )
            listview!!.adapter = conversacionesAdapter
            // Enables the ListView's own text filter, which the search submit handler clears when
            // the query is empty.
            listview!!.isTextFilterEnabled = true
        }

        // Click en una conversacion
        listview!!.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val conversation = parent.adapter.getItem(position) as Conversation

            // Pongo el elemento elegido global
            Globals.conversation = conversation

            // Paso a la actividad conversacion
            val intent = Intent(activity, Conversacion::class.java)
            // SINGLE_TOP reuses Conversacion if it is already at the top of the task instead of
            // stacking a second copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        // Quito progress y cargando
        relativeLayout_Networking!!.setVisibility(View.GONE)

        // Evento scroll
        listview!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {

                // Delete/Enable swipe
                if (firstVisibleItem == 0) swipeRefreshLayout!!.isEnabled = true else swipeRefreshLayout!!.isEnabled =
                    false
                // When every row already fits on screen, scrolling never asks for another page.
                if (totalItemCount <= visibleItemCount) return
                if (ceroDescargas) return
                // Example: with 25 rows, 10 visible and the first visible at index 15, 15 + 10 ==
                // 25, so page 2 is requested.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !descargando!!) {
                    // The flag is set before the request starts, so the next onScroll calls are
                    // blocked until the response arrives.
                    descargando = true
                    page += 1
                    descargarConversaciones()
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu first means only this fragment's items are shown.
        menu.clear()
        requireActivity().menuInflater.inflate(R.menu.menu_networking_pub, menu)

        // Get item search
        item_search = menu.findItem(R.id.menu_networking_pub_action_filter_search)
        searchView = menu.findItem(R.id.menu_networking_pub_action_filter_search).actionView as SearchView

        // Controller buscar
        item_search!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Both expanding and collapsing the search reattach the current adapter to the list.
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                listview!!.adapter = conversacionesAdapter
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                if (item_search!!.isActionViewExpanded) {
                    listview!!.adapter = conversacionesAdapter
                }
                return true
            }
        })
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // An empty submitted query clears the ListView text filter; any other query goes
                // to the adapter's filter.
                if (query.length == 0) {
                    listview!!.clearTextFilter()
                } else {
                    conversacionesAdapter!!.filter.filter(query)
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Filters again on every keystroke, so the list follows the typed text.
                conversacionesAdapter!!.filter.filter(newText)
                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The add item opens a chooser dialog; every other menu item goes to the default handling.
        return if (item.itemId == R.id.menu_networking_pub_add) {

            // PopUp que me pida el tipo y me deja darlo
            val builder = AlertDialog.Builder(activity)
            builder.setSingleChoiceItems(
                arrayOf<CharSequence>(
                    resources.getString(R.string.de_grupo),
                    resources.getString(R.string.con_otro_usuario)
                ),
                -1,
                DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        0 -> {
                            val intent = Intent(activity, NuevoChatGrupo::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                            dialog.dismiss()
                        }
                        1 -> {
                            val intent = Intent(activity, UserPicker::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            // Opens the user picker with the value "nuevo_chat" under the key
                            // "tipo_picker".
                            intent.putExtra("tipo_picker", "nuevo_chat")
                            startActivity(intent)
                            dialog.dismiss()
                        }
                    }
                })
            // A null listener means Cancel just closes the dialog and does nothing else.
            builder.setNegativeButton(resources.getString(R.string.cancelar), null)
            builder.setTitle(resources.getString(R.string.que_tipo_de_chat_quieres_crear))
            builder.show()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
