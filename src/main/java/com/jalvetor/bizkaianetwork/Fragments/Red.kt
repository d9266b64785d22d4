/*
 * Shows the signed-in user's ecosystem resources as a paged, searchable list, filtered by one
 * resource type chosen from a row of icons. cargarTiposRecurso builds those icons from
 * Globals.usuario's resource types, tracks the chosen one in estados and writes its id to
 * Globals.scope. Each icon click, qualifying search query or pull-to-refresh resets page to 1 and
 * calls descargarRecursos, which asks APIClient for a page of limit items using global_filter and
 * Globals.scope. Successful replies go to cargarLista, which replaces the list on page 1 and
 * appends on later pages; its scroll listener asks for the next page when the last row shows. The
 * code relies on onViewCreated sizing estados and finding the views before onCreateOptionsMenu
 * builds the icons and clicks the first one, which starts the first download.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalvetor.bizkaianetwork.Activities.NuevoRecursoPicker
import com.jalvetor.bizkaianetwork.Activities.RecursoDetalle
import com.jalvetor.bizkaianetwork.Adapters.RecursosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.EcosystemResource
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.RecursosInterface
import com.jalvetor.bizkaianetwork.R

import retrofit2.Response

class Red : Fragment() {
    /**
     * Cache read only by getInstance; it is an instance field, not a companion one, so separate
     * Red objects do not share it.
     */
    private var instance: Red? = null

    /**
     * Replaced on each first-page load; later pages are appended through recursoArrayList and
     * announced to it with notifyDataSetChanged.
     */
    var recursosAdapter: RecursosAdapter? = null
    var recursoArrayList: ArrayList<Recurso>? = null
    var listview: ListView? = null
    var relativeLayout_Red: RelativeLayout? = null
    /**
     * Becomes true once a page after the first comes back empty; the scroll listener then asks for
     * nothing more until pull-to-refresh clears it.
     */
    var ceroDescargas = false
    /**
     * One-based page number sent to the API: 1 means replace the list, higher values mean append.
     */
    var page = 0
    /**
     * Page size sent with every request, set to 25 in onViewCreated.
     */
    var limit = 0
    var searchClicked = false
    /**
     * True while the search action view is expanded; the scroll listener checks it and stops
     * paging during a search.
     */
    var isSearch = false
    var toolbar: Toolbar? = null
    var linearLayout: LinearLayout? = null
    var professional_iv: ImageView? = null
    var event_iv: ImageView? = null
    var news_iv: ImageView? = null
    var challenge_iv: ImageView? = null
    var product_iv: ImageView? = null
    var organization_iv: ImageView? = null
    var grant_iv: ImageView? = null
    var tool_iv: ImageView? = null
    /**
     * Search text sent with each request, empty meaning no text filter; the search handlers store
     * only queries of three or more characters.
     */
    var global_filter = ""
    /**
     * Blocks overlapping next-page requests: set true before a search or next-page load and set
     * false when a handled response arrives.
     */
    var descargando: Boolean? = null
    var progressBar_Red: ProgressBar? = null
    /**
     * One flag per resource type, in the same order as the user's resource_types; exactly one is
     * true and marks the selected icon. cargarTiposRecurso indexes it by position, so it must be
     * at least as long as the type list.
     */
    var estados: ArrayList<Boolean> = ArrayList()

    /**
     * Resource type ids that cargarTiposRecurso compares with EcosystemResource.id to choose an
     * icon pair; a type whose id is none of these gets a blank ImageView with no click listener.
     */
    companion object {
        const val ORGANIZATION		= "organization"
        const val PROFESSIONAL		= "professional"
        const val PRODUCT			= "product"
        const val TOOL				= "tool"
        const val EVENT				= "event"
        const val JOB        		= "job"
        const val OTHER				= "other"
        const val GRANT				= "grant"
        const val NEWS				= "news"
        const val CHALLENGE			= "challenge"
        const val OPPORTUNITY		= "opportunity"
    }

    // LLAMAMOS SEARCHVIEW POR TEMA DE VISTA Y LA RELACIONAMOS CON UN MENU ITEM
    var searchView: SearchView? = null
    var item_search: MenuItem? = null
    /**
     * First icon built by the latest cargarTiposRecurso run; onCreateOptionsMenu clicks it to
     * select the first type and start the first download.
     */
    var primerelemento: ImageView? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Creates a Red the first time it is called on this object and returns that same fragment on
     * later calls; the cache is this object's own field.
     */
    fun getInstance(): Red? {
        if (instance == null) {
            instance = Red()
        }
        return instance
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
            // The toolbar belongs to the host activity, so it is looked up there;
            // cargarTiposRecurso later replaces this title with the selected type's plural name.
            toolbar = requireActivity().findViewById(R.id.tool_bar)
            toolbar!!.title = resources.getString(R.string.t_recursos)
            // Without this onCreateOptionsMenu is not called, and that is where the type icons are
            // built and the first download starts.
            setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_red, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set here rather than at declaration so every recreated view starts again from page 1
        // with 25 items per page.
        page = 1
        limit = 25
        relativeLayout_Red = requireActivity().findViewById(R.id.f_red_rl)
        listview = requireActivity().findViewById(R.id.f_red_lv)
        // The ListView shows the f_red_vs view whenever its adapter has no rows.
        listview!!.setEmptyView(requireActivity().findViewById(R.id.f_red_vs))
        linearLayout = requireActivity().findViewById(R.id.f_red_ll)


        val resource_types: List<EcosystemResource>
        // Assumes a signed-in user whose ecosystem data lists resource types; a null at any step
        // throws here.
        resource_types = Globals.usuario!!.ecosystem_data!!.resource_types!!

            // Sizes estados to the type list so cargarTiposRecurso can index it by position.
            for (tipoRecurso in resource_types){
                estados.add(false)
            }
        // The first type starts selected, which requires at least one resource type.
        estados[0] = true

    }

    override fun onResume() {
        super.onResume()


        // Collapsing the search item runs onMenuItemActionCollapse, which clears global_filter and
        // isSearch, so returning to this screen leaves no search state behind.
        if (item_search != null) item_search!!.collapseActionView()

        swipeRefreshLayout = requireActivity().findViewById(R.id.f_red_swipe)
        // Pull-to-refresh reloads page 1 with the current filter and scope, and clears
        // ceroDescargas so scroll paging can resume.
        swipeRefreshLayout!!.setOnRefreshListener {
                page = 1
                ceroDescargas = false
                descargarRecursos()
            }


        // Miramos si tenemos un String con PUSH_RESOURCE_ID y si es así abrimos dicho recurso.
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // A resource id stored in default preferences under push_resource_id is opened as soon as
        // this fragment resumes.
        val push_resource_id = prefs.getString("push_resource_id", null)
        if (push_resource_id != null) {

                // Creamos el recurso vacío y le ponemos el push_resource_id como ID.
                val recurso = Recurso(null, null, null, null, null, null, null,
                    null,null, null, null, null, null,
                    null, null, null, null, null,
                    null, null, null, null,null, false,null, null)
                // Only the id is filled in; RecursoDetalle receives it through Globals.recurso,
                // the same path a list tap uses.
                recurso.id = push_resource_id
                Globals.recurso = recurso
                val editor = PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                // Writing null through the editor removes the key, and it is applied before the
                // detail screen starts so the next onResume does not open the same resource again.
                editor.putString("push_resource_id", null)
                editor.apply()
                // Y lanzamos el visualizar recurso de manera normal.
                val intent = Intent(activity, RecursoDetalle::class.java)
                // FLAG_ACTIVITY_SINGLE_TOP reuses a RecursoDetalle already on top of the task
                // instead of stacking a second one.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)

        }
    }

    /**
     * Requests page number page of limit items for global_filter and Globals.scope. On page 1 it
     * first shows a centred progress bar inside relativeLayout_Red, which cargarLista or the error
     * paths hide again. Each callback branch checks isAdded before touching the UI, because the
     * reply can arrive after the fragment has left its activity, when requireActivity would throw.
     */
    private fun descargarRecursos() {
        if (page == 1) {
            // A new 100 by 100 pixel ProgressBar is added on each first-page request.
            progressBar_Red = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)
            val progressBarParam =
                RelativeLayout.LayoutParams(100,100)
            progressBarParam.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout_Red!!.addView(progressBar_Red, progressBarParam)
            relativeLayout_Red!!.visibility = View.VISIBLE
            relativeLayout_Red!!.visibility = View.VISIBLE
        }
        APIClient(requireActivity()).fetchRecursos(global_filter, Globals.scope, false, page, limit,
            object : RecursosInterface {
                override fun onFetched(response: Response<Recurso.RootArray>?, error: Throwable?) {
                    // With a thrown error the response is never read. A 200 hands the body to
                    // cargarLista, then stops the refresh spinner and frees descargando for the
                    // next scroll page.
                    if (error == null && response!!.code() == 200) {
                        if (!isAdded) return
                        cargarLista(
                            response.body()!!
                        )

                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false
                        return
                    }
                    // A next page that fails is asked for again on the next scroll.
                    if (page > 1) page--
                    if (error == null && response!!.code() == 403) {
                        if (!isAdded) return
                        Toast.makeText(
                            activity,
                            requireActivity().resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                        // Invalid credentials: the loading overlay is hidden and paging is freed,
                        // while the list keeps whatever rows it already showed.
                        relativeLayout_Red!!.visibility = View.GONE
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false
                        return
                    }
                    // A 402 ends the load with no message.
                    if (error == null && response!!.code() == 402) {
                        if (!isAdded) return
                        relativeLayout_Red!!.visibility = View.GONE
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false
                        return
                    }
                    // A 409 shows the update-needed message and stops the spinner, but does not
                    // change relativeLayout_Red's visibility.
                    if (error == null && response!!.code() == 409) {
                        if (!isAdded) return
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.actualizacionnecesaria),
                            Toast.LENGTH_LONG
                        ).show()
                        swipeRefreshLayout!!.isRefreshing = false
                        descargando = false
                        return
                    }
                    if (error == null && (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409)) return
                    // Any other code, or a thrown error, ends in the connection-error message.
                    if (!isAdded) return
                    Toast.makeText(
                        activity,
                        requireActivity().resources.getString(R.string.errorconexion),
                        Toast.LENGTH_LONG
                    ).show()
                    relativeLayout_Red!!.visibility = View.GONE
                    swipeRefreshLayout!!.isRefreshing = false
                    descargando = false
                }
            })
    }

    /**
     * Shows one page of results. Page 1 gives body.data to both recursoArrayList and a new
     * adapter; later pages append to recursoArrayList and ask the adapter to redraw. The row click
     * and scroll listeners are set again on every call, replacing the previous ones.
     */
    private fun cargarLista(body: Recurso.RootArray) {
        if (page == 1) {
            recursoArrayList = body.data
            
            recursosAdapter = RecursosAdapter(
                requireActivity(),
                R.layout.list_item_resource,
                body.data
            )
            listview!!.adapter = recursosAdapter
            listview!!.isTextFilterEnabled = true
        } else {
            // Only later pages can set this flag; for example, page 4 returning 0 items stops
            // further scroll loads.
            ceroDescargas = body.data.size == 0
            recursoArrayList!!.addAll(body.data)
            recursosAdapter!!.notifyDataSetChanged()
        }
        relativeLayout_Red!!.visibility = View.GONE
        // Tapping a row stores that row's Recurso in Globals.recurso and opens RecursoDetalle.
        listview!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val recurso = parent.adapter.getItem(position) as Recurso
                Globals.recurso = recurso
                val intent = Intent(
                    activity,
                    RecursoDetalle::class.java
                )
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                // Relies on onCreateOptionsMenu having set item_search; the collapse clears
                // global_filter and isSearch through the expand listener.
                item_search!!.collapseActionView()
            }
        listview!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            var currentFirstVisibleItem = 0
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                currentFirstVisibleItem = firstVisibleItem
                // Pull-to-refresh works only while the first row is visible, so a downward swipe
                // deeper in the list scrolls it instead of refreshing.
                swipeRefreshLayout!!.isEnabled = currentFirstVisibleItem == 0
                // No paging while searching, while the whole list fits on screen, or after an
                // empty later page.
                if (isSearch) return
                if (totalItemCount <= visibleItemCount) return
                if (ceroDescargas) return
                // Fires when the last row is visible: with firstVisibleItem 20, visibleItemCount 5
                // and totalItemCount 25, 20 plus 5 equals 25, so if no load is running page goes
                // from 1 to 2 and is requested.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!descargando!!) {
                        descargando = true
                        page = page + 1
                        // The filter is cleared, so the next page is fetched without search text.
                        global_filter = ""
                        descargarRecursos()
                    }
                }
            }
        })
    }

    /**
     * cargarTiposRecurso reads searchView and toolbar, so it must run after searchView is assigned
     * here.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            // Clearing first leaves the menu holding only menu_red's items each time it is
            // rebuilt.
            menu.clear()
            requireActivity().menuInflater.inflate(R.menu.menu_red, menu)
            item_search = menu.findItem(R.id.menu_red_action_filter_search)
            searchView = menu.findItem(R.id.menu_red_action_filter_search).actionView as SearchView
            searchView!!.setOnSearchClickListener { searchClicked = true }
            cargarTiposRecurso()
            // Null only when there are no resource types. If the first icon has a click listener,
            // the click selects the first type, sets Globals.scope and loads page 1, so each menu
            // rebuild returns to the first type.
            if (primerelemento != null) {
                primerelemento!!.performClick()
            }
            // Expanding sets isSearch, which stops scroll paging; collapsing clears both the
            // filter and isSearch. Returning true lets the item expand or collapse.
            item_search!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    isSearch = true
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    global_filter = ""
                    isSearch = false
                    return true
                }
            })
            searchView!!.setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // An empty submit only resets page and descargando and sends nothing;
                    // onQueryTextChange already reloaded when the text became empty.
                    if (query.isEmpty()) {
                        descargando = true
                        page = 1
                    } else {
                        // One or two characters are ignored; three or more reload page 1 with that
                        // text, repeating the request onQueryTextChange made for the same text.
                        if (query.length >= 3) {
                            descargando = true
                            page = 1
                            global_filter = query
                            descargarRecursos()
                        }
                    }
                    // Returning false lets SearchView carry out its default submit handling.
                    return false
                }

                // Reloads on every change once the text reaches three characters: typing a and ab
                // sends nothing, abc sends page 1 filtered by abc, and abcd sends another request.
                // Emptying the box reloads page 1 with no filter.
                override fun onQueryTextChange(newText: String): Boolean {
                    if (newText.length >= 3) {
                        descargando = true
                        page = 1
                        global_filter = newText
                        descargarRecursos()
                    }
                    if (newText.isEmpty()) {
                        global_filter = ""
                        descargando = true
                        page = 1
                        descargarRecursos()
                    }
                    return false
                }
            })
            // Closing the search view clears the filter and isSearch; returning false keeps
            // SearchView's default close behaviour.
            searchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    global_filter = ""
                    isSearch = false
                    return false
                }
            })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

            // The add item opens NuevoRecursoPicker; other items fall through to the default
            // handling.
            if (item.itemId == R.id.menu_red_add) {
                val intent = Intent(
                    activity,
                    NuevoRecursoPicker::class.java
                )
                startActivity(intent)
                return true
            }
            return super.onOptionsItemSelected(item)

    }

    /**
     * Rebuilds the row of type icons from the user's resource types, one ImageView per type, in
     * list order. For the type flagged in estados it shows the filled drawable and writes the
     * type's plural name into the search hint, coloured with colorBlueElements, and into the
     * toolbar title. A known type's click listener selects it, reloads page 1 and calls this
     * method again, so the row always matches estados.
     */
    private fun cargarTiposRecurso() {
        // Clearing first keeps the row from growing each time it is rebuilt.
        linearLayout!!.removeAllViews()

        val resource_types: List<EcosystemResource>
        resource_types = Globals.usuario!!.ecosystem_data!!.resource_types!!
        // y counts every type, known or not, so each icon's position matches its index in estados.
        var y = 0
        for (tipoRecurso in resource_types) {
            // Posición de este elemento, fijada para los listeners
            val cont = y
            val imageView = ImageView(activity)
            // Weight 1 makes the icons share the row's spare width equally.
            imageView.layoutParams = TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1f
            )
            imageView.setPadding(1, 1, 1, 1)
            val nombre_largo = tipoRecurso.plural_name

            // Every known id has an outline drawable and a filled one for the selected state; the
            // branches differ only in those drawables.
            if (tipoRecurso.id == ORGANIZATION){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.organization_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                 nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.organization_scope,null))
                }
                // Rebuilds estados from the current type list, marks this icon's position and
                // stores the type id in Globals.scope, which descargarRecursos sends. Clicking the
                // third icon, for example, leaves estados as false, false, true and the rest
                // false.
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    // global_filter is not cleared here, so a stored search text still applies to
                    // the newly selected type.
                    descargarRecursos()
                    // Runs only on a click, never while the row is being built, and replaces this
                    // ImageView with a new one carrying a fresh listener.
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == PROFESSIONAL){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.professional_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.professional_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == PRODUCT){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.product_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.product_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == CHALLENGE){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.challenge_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.challenge_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == NEWS){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.news_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.news_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == GRANT){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.grant_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.grant_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == EVENT){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.event_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.event_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == TOOL){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.tool_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.tool_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == OTHER){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.other_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.other_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == JOB){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.job_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.job_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            if (tipoRecurso.id == OPPORTUNITY){
                if (estados[y]){
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.opportunity_scope_filled,null))
                    searchView!!.queryHint = Html.fromHtml(
                        "<font color =" + ContextCompat.getColor(requireContext(), R.color.colorBlueElements) + ">" +
                                nombre_largo + "</font>"
                    )
                    toolbar!!.title = nombre_largo
                }
                else{
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.opportunity_scope,null))
                }
                imageView.setOnClickListener {
                    estados.clear()
                    for (recurso in Globals.usuario!!.ecosystem_data!!.resource_types!!) {
                        estados.add(false)
                    }
                    estados[cont] = true
                    Globals.scope = tipoRecurso.id
                    page = 1
                    descargarRecursos()
                    cargarTiposRecurso()
                }
            }
            // Types with an unknown id are still added, as blank icons, so positions stay aligned
            // with estados.
            linearLayout!!.addView(imageView)
            // The icon at position 0 is kept for the initial click in onCreateOptionsMenu.
            if (y == 0) {
                primerelemento = imageView
            }
            y++
        }
    }
}
