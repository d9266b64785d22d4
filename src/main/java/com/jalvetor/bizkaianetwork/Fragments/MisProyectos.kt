/*
 * Shows the user's own projects as a paged list fetched from the API, with pull-to-refresh, a
 * search box in the options menu and loading of further pages on scroll. onResume either opens the
 * detail for an id stored by a push notification or reloads page 1 through descargarProyectos.
 * That method calls APIClient.fetchProjects with the "user" scope and hands a 200 body to
 * cargarLista. cargarLista replaces the adapter on page 1 and appends on later pages, then
 * installs the scroll listener that raises page and asks for the next one. The fields page,
 * busqueda, ceroDescargas and descargando are shared by these paths and decide whether a fetch
 * starts over, continues or stops, and a chosen project reaches ProyectoDetalle through
 * Globals.project.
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
import androidx.preference.PreferenceManager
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

class MisProyectos : Fragment() {

    /**
     * Holds the object handed out by getInstance; it stays null until the first call.
     */
    private var instance: MisProyectos? = null

    var listview: ListView? = null
    var item_search: MenuItem? = null
    var searchView: SearchView? = null

    var proyectosAdapter: ProyectosAdapter? = null

    /**
     * Creates a new MisProyectos on the first call and returns that same object on later calls,
     * kept in this object's own field.
     */
    fun getInstance(): MisProyectos {
        if (instance == null) instance = MisProyectos()
        return instance!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this the fragment's options menu is not created, so the search and add items
        // would not appear.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_mis_proyectos, container, false)
    }

    /**
     * Backing list for the adapter; it is replaced on page 1 and appended to on later pages.
     */
    var proyectosArrayList: ArrayList<Project>? = null
    /**
     * Page number sent to the API, counted from 1; the scroll listener raises it and a failed
     * later page lowers it again.
     */
    var page: Int = 0
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Set when a later page comes back empty, which stops the scroll listener from asking for more
     * until a reload or new search clears it.
     */
    var ceroDescargas: Boolean = false
    /**
     * Search text of the rows shown; descargarProyectos compares against it to tell a new search
     * from the next page of the same one.
     */
    var busqueda: String = ""
    /**
     * True while a next page is being fetched, so the scroll listener does not start a second
     * request at the same time.
     */
    var descargando: Boolean? = null
    var limit: Int = 0
    var relativeLayout_MisProyectos: RelativeLayout? = null
    var progressBar_MisProyectos: ProgressBar? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paging starts here before onResume issues the first fetch, so the first request asks for
        // page 1 with 25 rows.
        page = 1
        limit = 25
        relativeLayout_MisProyectos = view.findViewById(R.id.f_misproyectos_rl)
        listview = view.findViewById(R.id.f_misproyectos_lv)
        // ListView shows this view in place of the list whenever the adapter has no rows.
        listview!!.emptyView = view.findViewById(R.id.f_misproyectos_vs)
    }

    override fun onResume() {
        super.onResume()


        // Collapsing the search item on return closes the search box, matching the unfiltered list
        // reloaded below.
        item_search?.collapseActionView()


        if (isAdded) {

            try {
                // The swipe layout is looked up among the activity's views, not the fragment's; if
                // the lookup fails, the exception is swallowed and refresh stays unwired.
                swipeRefreshLayout = requireActivity().findViewById(R.id.f_misproyectos_swipe)
                swipeRefreshLayout!!.setOnRefreshListener {
                    page = 1
                    ceroDescargas = false
                    descargarProyectos("")
                }
            }
            catch (e: Exception) {}
        }


        // A project id stored by a push notification opens its detail instead of the list
        val push_project_id = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString("push_project_id", null)
        if (push_project_id != null) {
            // Only the id is filled in, so ProyectoDetalle receives a Project with just that id
            // through Globals.project.
            val proyecto = Project()
            proyecto.id=push_project_id

            Globals.project = proyecto
            val editor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit()
            // Clearing the stored id makes each push open the detail once; the next resume loads
            // the list.
            editor.putString("push_project_id", null)
            editor.apply()

            val i = Intent(requireActivity(), ProyectoDetalle::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
        } else {
            // Coming back reloads from page 1, so rows already shown are not added twice.
            page = 1
            ceroDescargas = false
            descargarProyectos("")
        }
    }

    private fun descargarProyectos(search: String) {
        // Another search starts again at page 1; later pages keep the search of page 1.
        if (search != busqueda) { page = 1; ceroDescargas = false; busqueda = search }
        // Only page 1 adds the centered 100 by 100 spinner to the overlay; later pages load
        // without it.
        if (page == 1) {
            progressBar_MisProyectos = ProgressBar(requireActivity(), null, android.R.attr.progressBarStyleLarge)

            val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(100, 100)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout_MisProyectos!!.addView(progressBar_MisProyectos, params)
            relativeLayout_MisProyectos!!.visibility = View.VISIBLE
            relativeLayout_MisProyectos!!.visibility = View.VISIBLE
        }

        // With page 3 and limit 25 the request asks for the third block of 25 of the user's
        // projects, filtered by search.
        APIClient(requireActivity()).fetchProjects(search, "user", page, limit,
            object : ProjectsInterface {
                override fun onFetched(
                    response: Response<Project.RootArray>?, error: Throwable?
                ) {
                    // response!! is only reached when error is null. A next page that fails is
                    // asked for again on the next scroll.
                    if ((error != null || response!!.code() != 200) && page > 1) page--
                    if (error == null && response!!.code() == 200) {

                        // The callback may arrive after the fragment has left its activity, when
                        // requireActivity would throw, so UI work is skipped.
                        if (!isAdded) return

                        // An exception here, such as a missing body, is swallowed and leaves
                        // descargando and the refresh spinner as they were.
                        try {
                            cargarLista(response.body()!!)
                            swipeRefreshLayout!!.isRefreshing = false
                            descargando = false
                        }
                        catch (e: Exception) { }

                    } else if (error == null && response!!.code() == 403) {
                        if (!isAdded) return

                        Toast.makeText(
                            requireActivity(),
                            requireActivity().resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                        relativeLayout_MisProyectos!!.visibility = View.GONE
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false

                    } else if (error == null && response!!.code() == 402) {
                        if (!isAdded) return

                        relativeLayout_MisProyectos!!.visibility = View.GONE
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false

                    } else if (error == null && response!!.code() == 409) {
                        if (!isAdded) return

                        Toast.makeText(
                            requireActivity(),
                            resources.getString(R.string.actualizacionnecesaria),
                            Toast.LENGTH_LONG
                        ).show()
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false

                    } else if (error == null && response!!.code() == 403 && (response.code() == 200) && response.code() == 402 && response.code() == 409) { } else {
                        // Network errors and every status code not handled above end here with a
                        // connection error toast.
                        if (!isAdded) return

                        Toast.makeText(
                            requireActivity(),
                            requireActivity().resources.getString(R.string.errorconexion),
                            Toast.LENGTH_LONG
                        ).show()

                        relativeLayout_MisProyectos!!.visibility = View.GONE
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false
                    }
                }
            },
        )
    }

    private fun cargarLista(body: Project.RootArray) {

        // On later pages rows are appended; ceroDescargas becomes true when a page brings no rows,
        // so 0 rows on page 3 stops further scroll fetches.
        if (page != 1) {
            ceroDescargas = body.data.size == 0
            proyectosArrayList!!.addAll(body.data)
            proyectosAdapter!!.notifyDataSetChanged()
        } else {
            // Page 1 replaces the list and builds a fresh adapter, so a refresh or a new search
            // discards earlier rows.
            proyectosArrayList = body.data
            proyectosAdapter = ProyectosAdapter(requireActivity(), R.layout.list_item_proyecto, proyectosArrayList!!)
            listview!!.setAdapter(proyectosAdapter)
            listview!!.setTextFilterEnabled(true)
        }

        relativeLayout_MisProyectos!!.visibility = View.GONE

        // Both listeners are set again on every load, each call replacing the previous one.
        listview!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, position, _ ->
            val proyecto = adapterView.adapter.getItem(position) as Project
            Globals.project = proyecto

            val i = Intent(requireActivity(), ProyectoDetalle::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
        }

        listview!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (!isAdded) return
                try {
                    // Pull-to-refresh is enabled only while the first row is at the top, so
                    // scrolling up inside the list is not taken as a refresh.
                    swipeRefreshLayout!!.setEnabled(firstVisibleItem == 0)
                    // A next page is requested only when the rows fill more than the screen, the
                    // last page was not empty and the last row is visible: with 25 rows and 8
                    // visible, firstVisibleItem 17 gives 17 + 8 = 25 and triggers it.
                    if (totalItemCount <= visibleItemCount) return
                    if (ceroDescargas) return
                    if (firstVisibleItem + visibleItemCount != totalItemCount || totalItemCount == 0) return
                    if (descargando!!) return

                    // Set before the request so scroll events arriving during the fetch return
                    // early.
                    descargando = true
                    page++

                    descargarProyectos(busqueda)
                } catch (e: Exception) { }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes items left in the menu before this fragment's menu is inflated.
        menu.clear()
        requireActivity().menuInflater.inflate(R.menu.menu_mis_proyectos, menu)
        item_search = menu.findItem(R.id.menu_mis_proyectos_action_filter_search)
        searchView = menu.findItem(R.id.menu_mis_proyectos_action_filter_search).actionView as SearchView

        // Both handlers return true, letting the search item expand and collapse.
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
                // Submitted queries shorter than 3 characters are ignored. A submit starts again
                // at page 1, also for the search already shown.
                if (query.isNotEmpty() && query.length >= 3) {
                    page = 1; ceroDescargas = false
                    descargarProyectos(query)
                }
                // Returning false leaves SearchView to run its default handling of the submit.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each change to 3 or more characters fetches; as the text differs from busqueda,
                // descargarProyectos restarts at page 1, so "ab" fetches nothing and "abc" does.
                if (newText.length >= 3) {
                    descargarProyectos(newText)
                }
                // Clearing the box reloads the unfiltered list, while deleting down to 1 or 2
                // characters keeps the last results shown.
                if (newText.isEmpty()) {
                    descargarProyectos("")
                }
                return false
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var res = false
        // The add item opens NuevoProyecto and reports the item as handled; other items get the
        // Fragment default result.
        if (item.itemId == R.id.menu_mis_proyectos_add) {

            val i = Intent(requireActivity(), NuevoProyecto::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)

            res = true
        } else {
            res = super.onOptionsItemSelected(item)
        }
        return res
    }

}
