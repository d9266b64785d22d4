/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar and one fragment container whose
 * content is swapped through replaceFragment. Tab selections, calls to performStreamClick or
 * setFragment, and push-related preference keys read in onResume all end in a replace transaction
 * on that container. The navigation field is set in onCreate and is needed by setBadge and
 * removeBadge, which add and remove a count view on the Conversaciones item. The companion's
 * string ids select screens in setFragment and are passed as tags.
 */
package com.jalvetor.bizkaianetwork

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.firebase.iid.FirebaseInstanceId
import com.jalvetor.bizkaianetwork.Fragments.Actividades
import com.jalvetor.bizkaianetwork.Fragments.Canales
import com.jalvetor.bizkaianetwork.Fragments.Inicio
import com.jalvetor.bizkaianetwork.Fragments.Mas
import com.jalvetor.bizkaianetwork.Fragments.Networking
import com.jalvetor.bizkaianetwork.Fragments.NotificacionesWeb
import com.jalvetor.bizkaianetwork.Fragments.Red
import com.jalvetor.bizkaianetwork.Fragments.Perfil
import com.jalvetor.bizkaianetwork.Fragments.Proyectos
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

class MainActivity : AppCompatActivity() {

    /**
     * Null until onCreate assigns it; setBadge and removeBadge dereference it with !!, so they
     * must not run before onCreate.
     */
    var navigation: BottomNavigationView? = null

    override fun attachBaseContext(base: Context) {
        // The base context handed to the framework is the one LocaleHelper.onAttach returns, so
        // this activity's resources resolve through that context.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onResume(){
        super.onResume()

        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener(this@MainActivity) { instanceIdResult ->
                val newToken = instanceIdResult.token
                Log.e("newToken", newToken)
            }

        // The three keys are read on every resume, so the routing below runs each time the
        // activity comes to the foreground while a key holds a value.
        val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val conversationId = sp.getString("push_conversation_id",null)
        val projectId = sp.getString("push_project_id",null)
        val resourceId = sp.getString("push_resource_id",null)
        // Each branch commits its own replace, and the commits run in this order. With several
        // keys set, the last matching branch decides the shown fragment; a resource id ends on the
        // resource directory (Red).
        if(conversationId != null){
            performStreamClick("networking")
        }
        if(projectId != null){
            val fragment = Proyectos().getInstance()
            replaceFragment(fragment,FRAGMENT_PROYECTOS)
        }
        if(resourceId != null){
            performStreamClick("network")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar : Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)

        navigation = findViewById(R.id.navigation)
        navigation!!.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        navigation!!.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        // The first fragment is added directly, so no navigation item selection fires at start.
        // A recreated activity keeps the fragment the system restored.
        if (savedInstanceState == null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(
                R.id.fragment_container,
                Inicio(),
                FRAGMENT_INICIO
            ).commit()
        }
    }

    /**
     * Returning true marks the tapped item as selected; for an id outside the five handled here
     * the listener returns false and the selection does not move.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {  item ->
        when (item.itemId) {
              R.id.navigation_inicio -> {
                  val firstFragment: Fragment = Inicio().getInstance()
                  replaceFragment(firstFragment, FRAGMENT_INICIO)
                  return@OnNavigationItemSelectedListener true
              }
              R.id.navigation_conversaciones -> {
                  val secondFragment: Fragment = Networking().getInstance()
                  replaceFragment(secondFragment, FRAGMENT_CONVERSACIONES)
                  return@OnNavigationItemSelectedListener true
              }
              R.id.navigation_notificaciones -> {
                  val thirdFragment: Fragment = NotificacionesWeb().getInstance()
                  replaceFragment(thirdFragment, FRAGMENT_NOTIFICACIONES)
                  return@OnNavigationItemSelectedListener true
              }
              R.id.navigation_perfil -> {
                  val fourthFragment: Fragment = Perfil().getInstance()
                  replaceFragment(fourthFragment, FRAGMENT_PERFIL)
                  return@OnNavigationItemSelectedListener true
              }
              R.id.navigation_mas -> {
                  val fifthFragment: Fragment = Mas().getInstance()
                  replaceFragment(fifthFragment, FRAGMENT_MAS)
                  return@OnNavigationItemSelectedListener true
              }
          }
          false
    }

    private fun replaceFragment(newFragment: Fragment, tag: String) {
        // replace removes whatever fragment sits in fragment_container and adds newFragment;
        // commit only schedules the transaction, which runs later on the main thread.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, newFragment)
            .commit()
    }

    /**
     * Clicks the tab's bottom item ("networking" is the conversations item, anything else home),
     * which selects it and runs the navigation listener synchronously. "network" and "interests"
     * have no item: their screens (Red, Canales) are shown through setFragment.
     */
    fun performStreamClick(tab:String) {
        if (tab == "network") return setFragment(FRAGMENT_CONECTA)
        if (tab == "interests") return setFragment(FRAGMENT_DESCUBRE)
        // Any tab other than "networking", for example "home", clicks the Inicio item.
        val homeItem: View = findViewById(if (tab == "networking") R.id.navigation_conversaciones else R.id.navigation_inicio)
        homeItem.performClick()
    }

    /**
     * Ids other than these five do nothing. These screens are not menu items, so the bottom
     * selection stays as it was.
     */
    fun setFragment(id:String){
        if(id == FRAGMENT_CONECTA){
            replaceFragment(Red(),FRAGMENT_CONECTA)
        }
        if(id == FRAGMENT_DESCUBRE){
            replaceFragment(Canales(), FRAGMENT_DESCUBRE)
        }
        // FRAGMENT_PARTICIPA and FRAGMENT_ACTIVIDADES both show a new Actividades; the constants
        // differ, so at most one branch runs per call.
        if(id == FRAGMENT_PARTICIPA){
            replaceFragment(Actividades(), FRAGMENT_PARTICIPA)
        }
        if(id == FRAGMENT_ACTIVIDADES){
            replaceFragment(Actividades(), FRAGMENT_ACTIVIDADES)
        }
        if(id == FRAGMENT_PROYECTOS){
            replaceFragment(Proyectos(), FRAGMENT_PROYECTOS)
        }
    }

    fun setBadge(number: Int) {
        // Child 0 of the navigation view is its menu view, and index 1 is the Conversaciones item.
        // The badge is appended as that item's last child, in place of the one shown before.
        removeBadge()
        val bottomNavigationMenuView = navigation!!.getChildAt(0) as BottomNavigationMenuView
        val badge = LayoutInflater.from(this).inflate(R.layout.notification_badge_layout, bottomNavigationMenuView, false)
        val itemView = bottomNavigationMenuView.getChildAt(1) as BottomNavigationItemView
        itemView.addView(badge)
        (findViewById<View>(R.id.notifications_badge_tv) as TextView).text = number.toString()
    }

    fun removeBadge(){
        val bottomNavigationMenuView = navigation!!.getChildAt(0) as BottomNavigationMenuView
        val itemView = bottomNavigationMenuView.getChildAt(1) as BottomNavigationItemView
        var numberOfChilds = itemView.childCount
        // Only an item with exactly three children loses one, the view at index 2; after setBadge
        // that is the appended badge, and with any other count the item is left alone.
        if(numberOfChilds == 3){
            itemView.removeViewAt(2)
        }
    }

    companion object {
        /**
         * These ids pick screens in setFragment and are passed as the tag argument of
         * replaceFragment; the first five match the bottom navigation items.
         */
        const val FRAGMENT_INICIO = "FRAGMENT_INICIO"
        const val FRAGMENT_CONVERSACIONES = "FRAGMENT_CONVERSACIONES"
        const val FRAGMENT_NOTIFICACIONES = "FRAGMENT_NOTIFICACIONES"
        const val FRAGMENT_PERFIL = "FRAGMENT_PERFIL"
        const val FRAGMENT_MAS = "FRAGMENT_MAS"

        const val FRAGMENT_CONECTA = "FRAGMENT_CONECTA"
        const val FRAGMENT_DESCUBRE = "FRAGMENT_DESCUBRE"
        const val FRAGMENT_PARTICIPA = "FRAGMENT_PARTICIPA"

        const val FRAGMENT_ACTIVIDADES = "FRAGMENT_ACTIVIDADES"
        const val FRAGMENT_RED = "FRAGMENT_RED"
          const val FRAGMENT_CANALES = "FRAGMENT_CANALES"
        const val FRAGMENT_NETWORKING = "FRAGMENT_NETWORKING"


        const val FRAGMENT_PROYECTOS = "FRAGMENT_PROYECTOS"

    }
}
