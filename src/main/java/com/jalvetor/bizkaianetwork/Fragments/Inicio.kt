/*
 * Home-screen fragment: each time it resumes it sets the toolbar title from the cached user's
 * ecosystem and refreshes the networking badge on the host MainActivity. It then downloads stories
 * and feed sections through APIClient, filling a horizontal stories RecyclerView and a stack of
 * section headers and lists built in code. Globals.usuario must be non-null throughout. The view
 * fields are found in onResume and must be set before descargarFeed runs. Pull-to-refresh repeats
 * both downloads and also refetches the user, which can replace the cached user or send the app to
 * Login; feed taps put the item's data in a Globals field before opening its detail activity.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jalvetor.bizkaianetwork.Activities.ActividadDetalle
import com.jalvetor.bizkaianetwork.Activities.CambiarEcosistema
import com.jalvetor.bizkaianetwork.Activities.Conversacion
import com.jalvetor.bizkaianetwork.Activities.InteresDetalle
import com.jalvetor.bizkaianetwork.Activities.Login
import com.jalvetor.bizkaianetwork.Activities.ProyectoDetalle
import com.jalvetor.bizkaianetwork.Activities.RecursoDetalle
import com.jalvetor.bizkaianetwork.Adapters.FeedsAdapter
import com.jalvetor.bizkaianetwork.Adapters.StoriesRecyclerViewAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.MainActivity
import com.jalvetor.bizkaianetwork.Model.Feed
import com.jalvetor.bizkaianetwork.Model.FeedSection
import com.jalvetor.bizkaianetwork.Model.Story
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.FeedSectionsInterface
import com.jalvetor.bizkaianetwork.Networking.StoriesInterface
import com.jalvetor.bizkaianetwork.Networking.UsuarioInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.MyListView

import java.util.Locale

import retrofit2.Response

class Inicio : Fragment() {
    /**
     * Holds whatever getInstance creates; each Inicio object has its own copy of this field.
     */
    private var instance: Inicio? = null
    /**
     * Kept only when the context is an Activity; the badge code and the section links later cast
     * it to MainActivity.
     */
    var hostActivity: Activity? = null
    var recyclerView: RecyclerView? = null
    var toolbar: Toolbar? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Screen size in pixels, read in onResume; width sets the width of the section titles in
     * cargarFeeds.
     */
    var width: Int = 0
    var height: Int = 0
    var relativeLayout_Intereses: RelativeLayout? = null
    var linearLayout_Intereses: LinearLayout? = null
    var progressBar_Feeds: ProgressBar? = null
    var progressBar_Intereses: ProgressBar? = null
    var relativeLayout_Feeds: RelativeLayout? = null
    var feeds_ll: LinearLayout? = null

    fun getInstance(): Inicio {
        if (instance == null) {
            instance = Inicio()
        }
        return instance!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is Activity) {
            hostActivity = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call the framework would not invoke onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_inicio, container, false)
    }


    override fun onResume() {
        super.onResume()
        // Views are looked up through the host activity, so they are found only once this
        // fragment's layout is attached to it.
        toolbar = requireActivity().findViewById(R.id.tool_bar)
        // If the user has no ecosystem data, the toolbar keeps whatever title it already had.
        if (Globals.usuario!!.ecosystem_data != null) {
            toolbar!!.title = Globals.usuario!!.ecosystem_data!!.title
        }

        swipeRefreshLayout = requireActivity().findViewById(R.id.f_inicio_swipe)

        // A refresh also calls actualizarDatosUsuario, which a normal resume does not. The spinner
        // is turned off only by the feed callbacks, so a stories or user-data reply never ends it.
        swipeRefreshLayout!!.setOnRefreshListener{
            descargarStories()
            descargarFeed()
            actualizarDatosUsuario()
        }

        // The badge is removed in both branches, and it is set again only when the count is
        // nonzero.
        if (Globals.usuario!!.networking_badge_count != 0) {
            (this.hostActivity as MainActivity).removeBadge();
            (this.hostActivity as MainActivity).setBadge(Globals.usuario!!.networking_badge_count!!);
        } else {
            (this.hostActivity as MainActivity).removeBadge();
        }

        val displayMetrics = resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

        // These two containers must be assigned before descargarFeed runs, because it and
        // cargarFeeds dereference them with !!.
        relativeLayout_Feeds = requireActivity().findViewById(R.id.f_inicio_feeds_rl)
        feeds_ll = requireActivity().findViewById(R.id.f_inicio_intereses_feeds_ll)

        descargarStories()
        descargarFeed()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    private fun descargarFeed() {
        // Each call builds a new large spinner, 100 by 100 pixels and centred in the feeds
        // container. The container stays visible until cargarFeeds or the error branch hides it.
        progressBar_Feeds = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout_Feeds!!.addView(progressBar_Feeds, params)
        relativeLayout_Feeds!!.visibility = View.VISIBLE
        progressBar_Feeds!!.visibility = View.VISIBLE

        APIClient(requireActivity()).fetchUserFeeds(
            Globals.usuario!!.id,
            object : FeedSectionsInterface {
                override fun onFetched(result: Response<FeedSection.RootArray>?, t: Throwable?) {
                    // Only a 200 response that arrives while the fragment is still attached
                    // rebuilds the feed. Any other reply stops the spinner and the refresh
                    // indicator and shows a connection error, except a 402 or 403, which
                    // actualizarDatosUsuario reports on a refresh. Without the isAdded check, a
                    // late reply would reach requireContext and resources after detach and throw.
                    if (t == null && result!!.code() == 200 && isAdded) {
                        cargarFeeds(result.body())
                    } else if (isAdded) {
                        swipeRefreshLayout!!.isRefreshing = false
                        relativeLayout_Feeds!!.visibility = View.GONE
                        if (t != null || (result!!.code() != 402 && result.code() != 403)) {
                            Toast.makeText(activity, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        )

    }

    private fun cargarFeeds(body: FeedSection.RootArray?) {
        swipeRefreshLayout!!.isRefreshing = false

        // Clearing first keeps a refresh from stacking a second copy of every section under the
        // first.
        feeds_ll!!.removeAllViews()

        // Each section adds two children to feeds_ll in order, a header row and then its list. A
        // null body or a null section_title or items list throws here.
        for (feedSection in body!!.data) {
            val linearLayout = LinearLayout(context)
            linearLayout.setBackgroundColor(resources.getColor(R.color.colorBackgroundGrey))
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.gravity = Gravity.BOTTOM
            // Header height is 60 dp converted to pixels. For example, at density 3.0 it is 180
            // px, with 30 px side padding and 15 px bottom padding.
            linearLayout.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (60 * requireContext().resources.displayMetrics.density).toInt()
            )
            val padding = (10 * requireContext().resources.displayMetrics.density).toInt()
            linearLayout.setPadding(
                padding,
                0,
                padding,
                (5 * requireContext().resources.displayMetrics.density).toInt()
            )
            // The title takes the screen width divided by 1.4, so a 1080 px wide screen gives 771
            // px. The "see more" label fills the rest and is right-aligned.
            val anchoTextViewTitulo = (width / 1.4).toLong()
            val textViewTitulo = TextView(context)
            textViewTitulo.layoutParams = LinearLayout.LayoutParams(
                anchoTextViewTitulo.toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            textViewTitulo.text = feedSection.section_title!!.toUpperCase(Locale.getDefault())
            textViewTitulo.gravity = Gravity.BOTTOM
            val textViewVerMas = TextView(context)
            textViewVerMas.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            textViewVerMas.text =
                resources.getString(R.string.ver_mas).toUpperCase(Locale.getDefault())
            textViewVerMas.setTextColor(resources.getColor(R.color.colorPrimary))
            textViewVerMas.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            textViewVerMas.gravity = Gravity.BOTTOM
            textViewVerMas.setOnClickListener {
                // Known targets either switch MainActivity to the projects or activities fragment
                // or trigger one of its stream clicks. Any other value leaves the tap with no
                // effect.
                when (feedSection.section_more_target) {
                    "projects" -> (hostActivity as MainActivity).setFragment(MainActivity.FRAGMENT_PROYECTOS)
                    "networking" -> (hostActivity as MainActivity).performStreamClick("networking")
                    "interests" -> (hostActivity as MainActivity).performStreamClick("interests")
                    "network" -> (hostActivity as MainActivity).performStreamClick("network")
                    "activities" -> (hostActivity as MainActivity).setFragment(MainActivity.FRAGMENT_ACTIVIDADES)
                    else -> {
                    }
                }
            }
            linearLayout.addView(textViewTitulo)
            linearLayout.addView(textViewVerMas)
            feeds_ll!!.addView(linearLayout)

            // MyListView shows the section's items through a FeedsAdapter using the list_item_feed
            // row layout.
            val listView = MyListView(context)
            listView.adapter =
                FeedsAdapter(requireActivity(), R.layout.list_item_feed, feedSection.items!!)
            // The list does not take focus; the click listener below still handles item taps.
            listView.isFocusable = false
            listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->

                val feed = adapterView.adapter.getItem(i) as Feed

                // Each known type copies its payload into a Globals field before starting the
                // detail activity, and SINGLE_TOP avoids stacking a copy already on top. Unknown
                // types do nothing.
                when (feed.type) {
                    "activity" -> {
                        Globals.actividad = feed.activity_data
                        val intent = Intent(context, ActividadDetalle::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                    "resource" -> {
                        Globals.recurso = feed.resource_data
                        val intent = Intent(context, RecursoDetalle::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                    "project" -> {
                        Globals.project = feed.project_data
                        val intent = Intent(context, ProyectoDetalle::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                    "interest" -> {
                        Globals.interest = feed.interest_data
                        val intent = Intent(context, InteresDetalle::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                    "conversation" -> {
                        Globals.conversation = feed.conversation_data
                        val intent = Intent(context, Conversacion::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                }
            }

            feeds_ll!!.addView(listView)

        }

        // The loading container is hidden only after every section has been added.
        relativeLayout_Feeds!!.visibility = View.GONE
    }

    //lanzar menu para cambiar de ecosistema si hay varios disponibles
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes any items already in the menu, so a single-ecosystem user sees no
        // menu entries.
        menu.clear()

        // Both flags are non-null asserted, so a user without them throws here. The unread variant
        // of the menu is used when other communities have unread messages.
        if (Globals.usuario!!.has_multiple_ecosystems_available!!) {
            if (Globals.usuario!!.has_unread_messages_in_other_communities!!) {
                requireActivity().menuInflater.inflate(R.menu.menu_inicio_unread, menu)
            } else {
                requireActivity().menuInflater.inflate(R.menu.menu_inicio, menu)
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The only item handled here opens the ecosystem picker; every other item goes to the
        // default handling.
        if (item.itemId == R.id.menu_inicio_cambiar) {
            val intent = Intent(activity, CambiarEcosistema::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * On a 200 response, replaces the cached user and saves the profile and auth token to the
     * default shared preferences. A 403 clears the session and opens Login. A 402 is ignored
     * without a message. Every other outcome, including network failure, shows a connection error.
     * A reply that arrives after the fragment is detached is dropped.
     */
    private fun actualizarDatosUsuario() {
        APIClient(requireActivity()).fetchUserData(
            Globals.usuario!!.id,
            object : UsuarioInterface {
                override fun onFetched(
                    result: Response<Usuario.RootObject?>?,
                    t: Throwable?
                ) {
                    if (!isAdded) return
                    if (t == null && result!!.code() == 200) {
                        // The whole cached user is replaced, so later reads of Globals.usuario see
                        // the fresh profile and badge count.
                        Globals.usuario = result.body()!!.data
                        // The profile fields and token go into the default shared preferences and
                        // are written with apply, so the write finishes in the background.
                        val editor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        editor.putString("email", result.body()!!.data!!.email)
                        editor.putString("id", result.body()!!.data!!.id)
                        editor.putString("name", result.body()!!.data!!.name)
                        editor.putString("avatar_image_url", result.body()!!.data!!.avatar_image_url)
                        editor.putString(
                            "avatar_image_thumb_url",
                            result.body()!!.data!!.avatar_image_thumb_url
                        )
                        editor.putString("auth_token", result.body()!!.data!!.auth_token)
                        // The new token is also put in Globals.authToken right away, so it does
                        // not wait for the preferences write.
                        Globals.authToken = result.body()!!.data!!.auth_token
                        editor.apply()

                        // Updates the badge the same way onResume does, using the count in the
                        // newly fetched user.
                        if (Globals.usuario!!.networking_badge_count != 0) {
                            (hostActivity as MainActivity).removeBadge()
                            (hostActivity as MainActivity).setBadge(Globals.usuario!!.networking_badge_count!!)
                        } else {
                            (hostActivity as MainActivity).removeBadge()
                        }

                        return
                    }

                    if (t == null && result!!.code() == 403) {
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                        // The 403 path clears Globals.usuario and Globals.token, then opens Login.
                        Globals.usuario = null
                        Globals.token = null
                        val intent = Intent(activity, Login::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                        return
                    }

                    if (t == null && result!!.code() == 402) {
                        return
                    }

                    if (t == null && result!!.code() == 403 && result.code() == 200 && result.code() == 402) {
                        return
                    }

                    Toast.makeText(
                        activity,
                        resources.getString(R.string.errorconexion),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )
    }

    private fun descargarStories() {
        // Stories are fetched for the cached user's id, which is asserted non-null.
        APIClient(requireActivity()).fetchStories(
            Globals.usuario!!.id!!,
            object : StoriesInterface {
                override fun onFetched(result: Response<Story.RootArray?>?, t: Throwable?) {
                    // Failures are ignored here: no message is shown and the stories already on
                    // screen stay as they were.
                    if (t == null && result!!.code() == 200 && isAdded) {
                        cargarStories(result.body())
                    }
                }
            }
        )
    }

    private fun cargarStories(body: Story.RootArray?) {
        // Each successful load installs a new horizontal layout manager and a new adapter, which
        // replaces the previous stories rather than adding to them.
        val linearLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        recyclerView = requireActivity().findViewById(R.id.f_inicio_stories_rv)
        recyclerView!!.layoutManager = linearLayoutManager
        recyclerView!!.adapter =
            StoriesRecyclerViewAdapter(requireActivity(), body!!.data)
    }

}
