/*
 * Shows a paged, searchable list of public projects fetched from the server. Every load goes
 * through descargarProyectos, which asks APIClient for one page of "public" projects with the
 * current filter, page and limit. Its callback passes a successful body to cargarLista, or turns
 * the error code into a toast and hides the loading layout. cargarLista replaces or extends the
 * list, then connects row clicks to the detail screen and a scroll listener that asks for the next
 * page. The fields page, ceroDescargas, busqueda and descargando are shared by these steps and by
 * the search and swipe-refresh listeners, and onViewCreated must run before any load because it
 * sets page, limit and the views the loads use.
 */
package com.jalvetor.bizkaianetwork.Fragments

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

import com.jalvetor.bizkaianetwork.Activities.NuevoProyecto
import com.jalvetor.bizkaianetwork.Activities.ProyectoDetalle
import com.jalvetor.bizkaianetwork.Adapters.ProyectosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectsInterface
import com.jalvetor.bizkaianetwork.R

import retrofit2.Response

class ProyectosPublicos : Fragment() {
    /**
     * Page requested next, counted from 1. It goes back to 1 on refresh, resume, a new filter or a
     * submit, rises when the scroll listener asks for more, and drops by one when a later page
     * fails.
     */
    var page = 0
    /**
     * Page size sent with each request, set to 25 in onViewCreated.
     */
    var limit = 0
    var listview: ListView? = null
    var relativeLayout_ProyectosPublicos: RelativeLayout? = null
    var progressBar_ProyectosPublicos: ProgressBar? = null
    var item_search: MenuItem? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    var proyectosAdapter: ProyectosAdapter? = null
    var proyectosArrayList: ArrayList<Project>? = null
    /**
     * Set true when an appended page comes back empty, and from then on the scroll listener asks
     * for no more pages. Every restart at page 1 clears it.
     */
    var ceroDescargas = false
    /**
     * Filter of the listing now shown. descargarProyectos compares each new filter against it, and
     * the scroll listener reuses it for later pages.
     */
    var busqueda = ""
    /**
     * True while a next page started by scrolling is loading. It stays null until the first
     * response callback sets it to false.
     */
    var descargando: Boolean? = null
    var searchView: SearchView? = null

    //Singleton
    private var localInstance: ProyectosPublicos? = null
    /**
     * Creates an instance on the first call and keeps it in localInstance, returning that same one
     * afterwards.
     */
    fun getInstance(): ProyectosPublicos? {
        if (localInstance == null) {
            localInstance = ProyectosPublicos()
        }
        return localInstance
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu is not invoked, so the search and add items would
        // not appear.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_proyectos_publicos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These values are set before onResume makes the first request.
        page = 1
        limit = 25
        relativeLayout_ProyectosPublicos = view.findViewById(R.id.f_proyectospublicos_rl)
        listview = view.findViewById(R.id.f_proyectospublicos_lv)
        // The ListView shows this view instead of rows while its adapter is empty.
        listview!!.emptyView = view.findViewById(R.id.f_misproyectos_vs)
    }

    override fun onResume() {
        super.onResume()
        // Collapsing the search on return keeps the box consistent with the unfiltered list that
        // is loaded below.
        if (item_search != null) {
            item_search!!.collapseActionView()
        }
        if (isAdded) {
            try {
                // The swipe layout is found in the activity's view hierarchy. Any exception in
                // this block skips the load for this resume without a message.
                swipeRefreshLayout = requireActivity().findViewById(R.id.f_proyectospublicos_swipe)
                // Pull-to-refresh clears the filter and reloads from page 1.
                swipeRefreshLayout!!.setOnRefreshListener {
                    page = 1
                    ceroDescargas = false
                    descargarProyectos("")
                }
                // Coming back reloads from page 1, so rows already shown are not added twice.
                page = 1
                ceroDescargas = false
                descargarProyectos("")
            } catch (e: Exception) {
            }
        }
    }

    private fun descargarProyectos(filter: String) {
        // Another search starts again at page 1; later pages keep the search of page 1.
        if (filter != busqueda) { page = 1; ceroDescargas = false; busqueda = filter }
        // Only a first-page load shows a spinner: a large ProgressBar, 100 by 100 px, centred in
        // the loading layout. cargarLista or the error branches hide that layout again, and later
        // pages load without a spinner.
        if (page == 1) {
            progressBar_ProyectosPublicos = ProgressBar(
                activity,
                null,
                android.R.attr.progressBarStyleLarge
            )
            val params = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout_ProyectosPublicos!!.addView(progressBar_ProyectosPublicos, params)
            relativeLayout_ProyectosPublicos!!.visibility = View.VISIBLE
            relativeLayout_ProyectosPublicos!!.visibility = View.VISIBLE
        }
        // The call is asynchronous, so the fragment may be detached when the answer arrives. Each
        // branch therefore checks isAdded before it touches views or resources.
        APIClient(requireActivity()).fetchProjects(
            filter,
            "public",
            page,
            limit,
            object : ProjectsInterface {
                override fun onFetched(response: Response<Project.RootArray>?, error: Throwable?) {

                    // A null error is taken to mean the response is non-null. On 200 the page
                    // counter is kept, so after a successful page 2 the next scroll asks for page
                    // 3.
                    if (error == null && response!!.code() == 200) {
                        if (isAdded) {
                            cargarLista(response.body())
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                        return
                    }
                    // A next page that fails is asked for again on the next scroll.
                    if (page > 1) page--
                    if (error == null && response!!.code() == 403) {
                        // 403 means the credentials were rejected: a toast is shown and the
                        // spinner layout is hidden.
                        if (isAdded) {
                            Toast.makeText(
                                activity,
                                requireActivity().resources
                                    .getString(R.string.credenciales_no_validas),
                                Toast.LENGTH_LONG
                            ).show()
                            relativeLayout_ProyectosPublicos!!.visibility = View.GONE
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                        return
                    }
                    // 402 ends loading quietly, with no message.
                    if (error == null && response!!.code() == 402) {
                        if (isAdded) {
                            relativeLayout_ProyectosPublicos!!.visibility = View.GONE
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                        return
                    }
                    if (error == null && response!!.code() == 409) {
                        // 409 asks the user to update the app. The loading layout is left as it
                        // is.
                        if (isAdded) {
                            Toast.makeText(
                                activity,
                                resources.getString(R.string.actualizacionnecesaria),
                                Toast.LENGTH_LONG
                            ).show()
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                        return
                    }
                    if (error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        return
                    }

                    //else
                    if (isAdded) {
                        Toast.makeText(
                            activity,
                            requireActivity().resources
                                .getString(R.string.errorconexion),
                            Toast.LENGTH_LONG
                        ).show()
                        relativeLayout_ProyectosPublicos!!.visibility = View.GONE
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false
                    }
                }
            })
    }

    /**
     * Page 1 replaces the list and adapter, and later pages append to them. The click and scroll
     * listeners are set again on every call and replace the earlier ones.
     */
    private fun cargarLista(body: Project.RootArray?) {
        if (page != 1) {
            // An empty page marks the end of the results. For example, with 25 rows shown, if page
            // 2 returns 0 rows, ceroDescargas becomes true and scrolling stops asking.
            ceroDescargas = body!!.data.size == 0
            proyectosArrayList!!.addAll(body.data)
            proyectosAdapter!!.notifyDataSetChanged()
        } else {
            // The response's list becomes the adapter's backing list, so addAll followed by
            // notifyDataSetChanged shows the appended rows.
            proyectosArrayList = body!!.data
            proyectosAdapter = ProyectosAdapter(
                requireActivity(),
                R.layout.list_item_proyecto,
                proyectosArrayList!!
            )
            listview!!.adapter = proyectosAdapter
            listview!!.isTextFilterEnabled = true
        }
        relativeLayout_ProyectosPublicos!!.visibility = View.GONE
        listview!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val project = parent.adapter.getItem(position) as Project
                // The chosen project is passed through Globals.project, not through intent extras.
                Globals.project = project
                val intent = Intent(activity, ProyectoDetalle::class.java)
                // SINGLE_TOP reuses the detail activity if it is already on top of the stack.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

        listview!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Pull-to-refresh is on only while the first row is visible, so scrolling up
                // inside the list does not start a refresh.
                swipeRefreshLayout!!.isEnabled = firstVisibleItem == 0
                // When every row fits on screen there is nothing to scroll. For example, with 10
                // rows all visible, 10 <= 10 and no next page is asked for.
                if (totalItemCount <= visibleItemCount) {
                    return
                }
                if (ceroDescargas) {
                    return
                }
                // Load the next page once the end of the list is reached
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // onScroll fires repeatedly at the bottom, so this flag lets only one request
                    // run at a time. For example, with first 18, visible 7 and total 25, 18+7 ==
                    // 25 and page 2 is requested with busqueda.
                    if (!descargando!!) {
                        descargando = true
                        page++
                        descargarProyectos(busqueda)
                    }
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops the search and add items from being added twice by an earlier
        // inflate.
        menu.clear()
        requireActivity().menuInflater.inflate(R.menu.menu_proyectos_publicos, menu)
        item_search = menu.findItem(R.id.menu_proyectos_publicos_action_filter_search)
        searchView = menu.findItem(R.id.menu_proyectos_publicos_action_filter_search)
            .actionView as SearchView
        // Both callbacks return true, which lets the search view expand and collapse normally.
        item_search!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                return true
            }
        })
        // The setOnQueryTextListener call below replaces this listener.
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // An empty submit does nothing.
                if (query.length == 0) return false
                // Queries shorter than 3 characters do not start a search. A submit starts again
                // at page 1, also for the search already shown.
                if (query.length >= 3) {
                    page = 1; ceroDescargas = false
                    descargarProyectos(query)
                }
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing 3 or more characters searches at once, and because the text differs from
                // busqueda, descargarProyectos restarts at page 1. For example, "ab" does nothing,
                // "abc" loads page 1 for "abc", and clearing the box reloads the unfiltered list.
                if (newText.length >= 3) {
                    descargarProyectos(newText)
                }
                if (newText.length == 0) {
                    descargarProyectos("")
                }
                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The add item opens NuevoProyecto without a transition animation. Other items go to the
        // default handling.
        return if (item.itemId == R.id.menu_proyectos_publicos_add) {
            val intent = Intent(activity, NuevoProyecto::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            startActivity(intent)
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Holds one instance shared through the class, created lazily by its first getInstance call.
     */
    companion object {
        //Singleton
        private var instance: ProyectosPublicos? = null
        fun getInstance(): ProyectosPublicos? {
            if (instance == null) {
                instance = ProyectosPublicos()
            }
            return instance
        }
    }
}
