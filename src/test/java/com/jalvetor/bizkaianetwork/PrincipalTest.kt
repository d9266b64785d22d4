/*
 * Robolectric tests start the app at its first screen, log in against a stub backend and reach
 * MainActivity, then check what each screen shows and which screen or intent each tap opens. The
 * view helpers gather visible text recursively, find list rows by that text and tap them, and read
 * the toolbar title and the bottom navigation badge. Tests share state through stubserver's db,
 * which some of them change before or during a run, and through Globals.usuario. principal must
 * run first, because every other helper needs the MainActivity it returns. abierto consumes the
 * application's started intents one at a time, so its calls must follow the taps that start them,
 * in order.
 */
package com.jalvetor.bizkaianetwork

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.jalvetor.bizkaianetwork.Activities.*
import com.jalvetor.bizkaianetwork.Fragments.*
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Messaging.DeleteTokenService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Conv
import stubserver.Proj
import stubserver.StubServer
import stubserver.db

@RunWith(RobolectricTestRunner::class)
class PrincipalTest {

    /**
     * Runs before every test, so each test begins after Soporte.servidor().
     */
    @Before fun antes() = Soporte.servidor()

    /** From the app's start to MainActivity, keeping its controller to pause and resume it. */
    private fun principal(email: String = "ane@example.com"): ActivityController<MainActivity> {
        // Soporte.entrar may end on a screen other than Splash; in that case Splash is opened
        // again and the login flow starts over.
        var splash = Soporte.entrar(email)
        if (splash !is Splash) splash = Soporte.abrir(Splash::class.java) // Jon has no profile: Login sends him to SignupResource; the app is started again
        // Only peeks at the started intent without consuming it, so the next step can still take
        // it with nextStartedActivity.
        Soporte.esperar { shadowOf(splash).peekNextStartedActivity() != null }
        // The Splash's intent is passed to MainActivity so its extras arrive, and setup() carries
        // the activity through create, start and resume.
        val c = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        // "VER MÁS" appears only after the home sections are drawn; verMas and tocar rely on them
        // being there.
        Soporte.esperar { textos(c.get().findViewById(R.id.fragment_container)).contains("VER MÁS") }
        return c
    }

    private fun fragmento(m: MainActivity) = m.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun titulo(a: Activity) = a.findViewById<Toolbar>(R.id.tool_bar).title.toString()
    /**
     * Hidden views add an empty string, so text from hidden views never matches. ListView is
     * checked before ViewGroup because a ListView only holds its laid-out rows as children. For
     * example, a layout holding "A" and a hidden "B" gives "A " (the two parts joined by a space).
     */
    private fun textos(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString()
        v is ListView -> filas(v).joinToString(" ")
        v is ViewGroup -> (0 until v.childCount).joinToString(" ") { textos(v.getChildAt(it)) }
        else -> ""
    }
    /**
     * Collects ListViews depth first and does not search inside a ListView it has found.
     */
    private fun listas(v: View): List<ListView> = when (v) {
        is ListView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { listas(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Each row is built from the adapter with no convertView, so rows off screen are read too; a
     * missing adapter gives no rows.
     */
    private fun filas(lv: ListView) = (0 until (lv.adapter?.count ?: 0)).map { textos(lv.adapter.getView(it, null, lv)) }

    /**
     * Reads the TextView [id] from each row; a row without that view makes the test fail.
     */
    private fun titulos(lv: ListView, id: Int) = (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv).findViewById<TextView>(id).text.toString() }

    /** Taps the row showing [t] in whichever list of [a] has it. */
    private fun tocar(a: Activity, t: String) {
        // A row matches when it contains [t] anywhere, so "Digitalización" also matches
        // "Digitalización de pymes". The first list that matches wins, and within it the first
        // matching row.
        Soporte.esperar { listas(a.window.decorView).any { l -> filas(l).any { t in it } } }
        val lv = listas(a.window.decorView).first { l -> filas(l).any { t in it } }
        val i = filas(lv).indexOfFirst { t in it }
        // Passes a freshly built row view with the adapter's position and id, which is what the
        // list's item click listener receives.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, lv.adapter.getItemId(i))
        Soporte.avanzar(100)
    }

    /** Opens the screen [desde] started and waits until its toolbar shows [t]. */
    private fun abreCon(desde: Activity, t: String): Activity {
        val a = Soporte.esperarSiguiente(desde)
        // Replaces the bare timeout error with the class of the screen that opened and the title
        // it actually showed.
        try { Soporte.esperar { titulo(a) == t } } catch (e: AssertionError) { throw AssertionError("${a.javaClass.simpleName}: '${titulo(a)}' != '$t'") }
        return a
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next one; when
     * none is left the test fails with "nada abierto".
     */
    private fun abierto(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: throw AssertionError("nada abierto")

    private fun globo(m: MainActivity): String? {
        // The navigation view's first child holds the menu items; item 1 is the Conversaciones
        // tab, which carries the badge.
        val item = (m.findViewById<View>(R.id.navigation) as ViewGroup).getChildAt(0) as BottomNavigationMenuView
        // Returns null when that item has no badge TextView, and the tests read null as no badge.
        return (item.getChildAt(1) as ViewGroup).findViewById<TextView>(R.id.notifications_badge_tv)?.text?.toString()
    }

    private fun verMas(m: MainActivity, seccion: String) {
        val ll = m.findViewById<LinearLayout>(R.id.f_inicio_intereses_feeds_ll)
        // A section header is a LinearLayout whose first child's text equals [seccion]; its second
        // child is the "ver más" link. first() fails the test if no header matches.
        val cabecera = (0 until ll.childCount).map { ll.getChildAt(it) }.first { it is LinearLayout && (it.getChildAt(0) as TextView).text == seccion } as LinearLayout
        cabecera.getChildAt(1).performClick()
        Soporte.avanzar(100)
    }

    private fun refrescar(m: MainActivity) {
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh directly,
        // which starts the same reload as a pull gesture without any touch events.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").also { it.isAccessible = true }
        (f.get(m.findViewById(R.id.f_inicio_swipe)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Jon, through the backend's API, writes [texto] to the group conversation he shares with Ane. */
    private fun jonEscribe(texto: String) {
        fun llamar(ruta: String, cuerpo: String, token: String?): String {
            // The path is added directly to the api_url property, for example
            // "api/users/app_login", so the property has to end with a slash.
            val c = java.net.URL(System.getProperty("api_url") + ruta).openConnection() as java.net.HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            token?.let { c.setRequestProperty("Authorization", it) }
            c.outputStream.use { it.write(cuerpo.toByteArray()) }
            // Reading the response sends the request; HttpURLConnection throws on an error status,
            // which fails the test.
            return c.inputStream.readBytes().toString(Charsets.UTF_8)
        }
        // Logs in as Jon with a JSON body and no Authorization header, and keeps the raw response
        // to take the token from.
        val login = llamar("api/users/app_login", """{"email":"jon@example.com","password":"password123"}""", null)
        // The auth_token value captured from the login response becomes the Authorization header;
        // the message goes to conversation c1.
        llamar("api/conversations/c1/messages", """{"body":"$texto"}""", Regex("\"auth_token\":\"([^\"]+)\"").find(login)!!.groupValues[1])
    }

    /**
     * Gives the drawable resource the bell icon was created from, compared with navbar_bell_enable
     * and navbar_bell_disable.
     */
    private fun campana(a: Activity) = shadowOf(a.findViewById<Toolbar>(R.id.tool_bar).menu.findItem(R.id.menu_intereses_bell).icon).createdFromResId

    // Job 1
    @Test fun barraInferiorYGlobo() {
        // Jon is used because his seed data leaves one conversation unread.
        val m = principal("jon@example.com").get()
        assertTrue(fragmento(m) is Inicio)
        assertEquals("1", globo(m))  // Jon has one unread conversation; the badge sits on Conversaciones
        // Each tab must swap the fragment and toolbar title. The tour ends on Inicio, so the later
        // tap finds the conversation on the home list, and the badge is still "1" afterwards.
        for ((id, clase, t) in listOf(Triple(R.id.navigation_conversaciones, Networking::class.java, "Conversaciones"),
                Triple(R.id.navigation_notificaciones, NotificacionesWeb::class.java, "Notificaciones"),
                Triple(R.id.navigation_perfil, Perfil::class.java, "Perfil de usuario"),
                Triple(R.id.navigation_mas, Mas::class.java, "Más"), Triple(R.id.navigation_inicio, Inicio::class.java, "Red Empresarial"))) {
            Soporte.pulsar(m, id)
            assertEquals(clase, fragmento(m)!!.javaClass)
            assertEquals(t, titulo(m))
        }
        assertEquals("1", globo(m))
        tocar(m, "Comunidad digital")  // reading it leaves nothing unread
        abreCon(m, "Comunidad digital")
        // Waits until the stub backend has no unread entries and the app's global count is zero,
        // before returning home where the badge is read.
        Soporte.esperar { db.conversations[0].unread.isEmpty() && Globals.usuario!!.networking_badge_count == 0 }
        Soporte.pulsar(m, R.id.navigation_inicio)
        assertNull(globo(m))
    }

    // Job 2
    @Test fun inicioSeccionesYVerMas() {
        val m = principal().get()
        // Each tap opens a new activity over MainActivity, whose lists stay readable for the next
        // tap. The row "Estás suscrito" opens an interest titled "Digitalización", so row text and
        // title differ here.
        for ((item, clase, t) in listOf(Triple("Semana de la innovación", ActividadDetalle::class.java, "Semana de la innovación"),
                Triple("Jornada de ciberseguridad", RecursoDetalle::class.java, "Jornada de ciberseguridad"),
                Triple("Digitalización de pymes", ProyectoDetalle::class.java, "Digitalización de pymes"),
                Triple("Estás suscrito", InteresDetalle::class.java, "Digitalización"),
                Triple("Comunidad digital", Conversacion::class.java, "Comunidad digital"))) {
            tocar(m, item)
            assertEquals(clase, abreCon(m, t).javaClass)
        }
        for ((seccion, clase) in listOf("PROYECTOS" to Proyectos::class.java, "CONVERSACIONES" to Networking::class.java,
                "CANALES" to Canales::class.java, "RED" to Red::class.java, "ACTIVIDADES" to Actividades::class.java)) {
            // verMas finds its header in the home layout, so every round returns to Inicio and
            // waits for "VER MÁS" before the next section.
            verMas(m, seccion)
            // The section name is the assertion message, which shows which section failed.
            assertEquals(seccion, clase, fragmento(m)!!.javaClass)
            Soporte.pulsar(m, R.id.navigation_inicio)
            Soporte.esperar { textos(m.findViewById(R.id.fragment_container)).contains("VER MÁS") }
        }
    }

    @Test fun inicioHistoriasRefrescoYMenu() {
        val m = principal().get()
        val rv = m.findViewById<RecyclerView>(R.id.f_inicio_stories_rv)
        // Waits until both story items have been bound to the RecyclerView.
        Soporte.esperar { rv.childCount == 2 }
        rv.getChildAt(0).performClick()
        val historia = abreCon(m, "Bienvenida")
        val ll = historia.findViewById<LinearLayout>(R.id.a_story_detail_ll)
        // The story detail shows its title followed by the "Ver más" button.
        assertEquals("Bienvenida Ver más", textos(ll))
        Soporte.esperar { historia.findViewById<ImageView>(R.id.a_story_detail_iv).drawable != null }
        (ll.getChildAt(1)).performClick()
        // The button's intent carries the link as its data.
        assertEquals("https://app.example/legal", abierto().dataString)

        // pull to refresh shows what others did meanwhile: Jon writes to a conversation Ane is in
        jonEscribe("Hola a todos")
        // The refresh reloads the feeds, which now include Jon's message.
        refrescar(m)
        Soporte.esperar { textos(m.findViewById(R.id.f_inicio_intereses_feeds_ll)).contains("Jon Agirre: Hola a todos") }
        // The message is unread for Ane, so the refreshed badge shows 1.
        assertEquals("1", globo(m))

        // several ecosystems: the menu offers to change
        shadowOf(m).clickMenuItem(R.id.menu_inicio_cambiar)
        // Ane belongs to several ecosystems, so this menu item starts CambiarEcosistema.
        assertEquals(CambiarEcosistema::class.java.name, abierto().component!!.className)
    }

    // Job 3
    @Test fun masLlegaASusPantallas() {
        val m = principal().get()
        Soporte.pulsar(m, R.id.navigation_mas)
        // These three rows swap the fragment inside MainActivity, and Más is reopened each round
        // because the tap replaced it.
        for ((fila, clase) in listOf("Recursos" to Red::class.java, "Canales" to Canales::class.java, "Actividades" to Actividades::class.java)) {
            tocar(m, fila)
            assertEquals(clase, fragmento(m)!!.javaClass)
            Soporte.pulsar(m, R.id.navigation_mas)
        }
        tocar(m, "Proyectos")
        // Proyectos, unlike the rows above, starts a separate activity that holds the projects
        // fragment under the tag "PROYECTOS".
        val proyectos = Soporte.siguiente(m) as ProyectosFragmentContainer
        assertTrue(proyectos.supportFragmentManager.findFragmentByTag("PROYECTOS") is Proyectos)
        tocar(m, "Intereses")
        val intereses = Soporte.esperarSiguiente(m) as EditarIntereses
        val lv = intereses.findViewById<ListView>(R.id.a_editar_intereses_lv)
        Soporte.esperar { lv.adapter != null }
        // The checkbox is read from a freshly built view of each row; the labels are trimmed
        // because textos joins child texts with spaces.
        val marcados = (0 until lv.adapter.count).filter { lv.adapter.getView(it, null, lv).findViewById<CheckBox>(R.id.list_item_intereses_seleccion_cb).isChecked }
            .map { filas(lv)[it].trim() }
        assertEquals(listOf("Digitalización", "Internacionalización"), marcados)
    }

    // Job 4
    @Test fun canalesEInteresDetalle() {
        val m = principal().get()
        Soporte.pulsar(m, R.id.navigation_mas)
        tocar(m, "Canales")
        Soporte.esperar { textos(m.findViewById(R.id.fragment_container)).contains("NEGOCIO") }
        // Whitespace is collapsed because textos joins children with spaces and hidden children
        // add empty strings.
        assertEquals("TECNOLOGÍA Digitalización NEGOCIO Internacionalización", textos(m.findViewById(R.id.f_canales_ll)).replace(Regex("\\s+"), " ").trim())
        tocar(m, "Digitalización")
        // The first row containing "Digitalización" is the channel itself, which opens its
        // interest detail.
        val interes = Soporte.siguiente(m)
        assertEquals("Digitalización", titulo(interes))
        for ((item, clase) in listOf("Comunidad digital" to Conversacion::class.java, "Jornada de ciberseguridad" to RecursoDetalle::class.java,
                "Digitalización de pymes" to ProyectoDetalle::class.java)) {
            tocar(interes, item)
            // Each of these rows only starts an activity, so the started intent's target class is
            // checked.
            assertEquals(clase.name, abierto().component!!.className)
        }
        // "Ver más" opens the interest's own address
        Soporte.pulsar(interes, R.id.a_interes_detalle_conversaciones_ver_mas_tv)
        assertEquals("https://app.example/interests/i1", abierto().dataString)
        // the bell: subscribed -> unsubscribed
        assertEquals(R.drawable.navbar_bell_disable, campana(interes))
        shadowOf(interes).clickMenuItem(R.id.menu_intereses_bell)
        Soporte.esperar { campana(interes) == R.drawable.navbar_bell_enable }
        // The stub backend's user u1 must no longer list interest i1.
        assertFalse("i1" in db.users.first { it.id == "u1" }.interests)
        // an action creates a project from its template and opens it
        tocar(interes, "Diagnóstico digital")
        val proyecto = abreCon(interes, "Diagnóstico digital")
        // The action created a new project in the stub backend from template ac1.
        assertEquals("ac1", db.projects.last().template)
        assertEquals(ProyectoDetalle::class.java, proyecto.javaClass)
        // back to the activity
        assertEquals("Volver a la actividad Semana de la innovación", Soporte.texto(interes, R.id.a_interes_detalle_activity_tv))
        Soporte.pulsar(interes, R.id.a_interes_detalle_activity_ll)
        assertEquals(ActividadDetalle::class.java.name, abierto().component!!.className)
        // opened again from the channel list, the bell still shows the new state
        interes.finish()
        tocar(m, "Digitalización")
        assertEquals(R.drawable.navbar_bell_enable, campana(Soporte.siguiente(m)))
    }

    // Job 5
    @Test fun actividadesYActividadDetalle() {
        val m = principal().get()
        Soporte.pulsar(m, R.id.navigation_mas)
        tocar(m, "Actividades")
        Soporte.esperar { textos(m.findViewById(R.id.fragment_container)).contains("PROGRAMAS") }
        tocar(m, "Semana de la innovación")
        val act = abreCon(m, "Semana de la innovación")
        // Waits until the "Canales" part of the activity's content has loaded.
        Soporte.esperar { textos(act.findViewById(R.id.a_actividad_detalle_content_ll)).contains("Canales") }
        tocar(act, "Jornada de ciberseguridad")
        assertEquals(RecursoDetalle::class.java.name, abierto().component!!.className)
        tocar(act, "Digitalización")
        val interes = abreCon(act, "Digitalización")
        // The "back to the activity" link stays hidden when the interest is opened from that same
        // activity.
        assertEquals(View.GONE, interes.findViewById<View>(R.id.a_interes_detalle_activity_ll).visibility)
    }

    // Job 6
    @Test fun notificaciones() {
        // The notification is Jon's, and the tap matches it by part of its text.
        val m = principal("jon@example.com").get()
        Soporte.pulsar(m, R.id.navigation_notificaciones)
        tocar(m, "te ha añadido a Digitalización de pymes")
        abreCon(m, "Digitalización de pymes")
    }

    // Job 7
    @Test fun perfil() {
        // The controller is kept so that pause and resume can reload the profile later.
        val c = principal()
        val m = c.get()
        Soporte.pulsar(m, R.id.navigation_perfil)
        assertEquals("Ane Etxeberria", Soporte.texto(m, R.id.f_perfil_nombre_tv))
        assertEquals("ane@example.com", Soporte.texto(m, R.id.f_perfil_email_tv))
        assertEquals(R.drawable.user_placeholder, shadowOf(m.findViewById<ImageView>(R.id.f_perfil_iv).drawable).createdFromResId)
        // True when the view is visible; used for the _vs views.
        val vacio = { id: Int -> m.findViewById<View>(id).visibility == View.VISIBLE }
        Soporte.esperar { vacio(R.id.f_perfil_notificaciones_vs) && listOf(R.id.f_perfil_misproyectos_lv, R.id.f_perfil_misentidades_lv).all { textos(m.findViewById(it)).isNotEmpty() } }
        // Entities come before projects here, and each list's titles are read from its own title
        // TextView.
        assertEquals(listOf("Jornada de ciberseguridad", "Ane Etxeberria"), titulos(m.findViewById(R.id.f_perfil_misentidades_lv), R.id.list_item_resource_title_tv))
        assertEquals(listOf("Digitalización de pymes"), titulos(m.findViewById(R.id.f_perfil_misproyectos_lv), R.id.list_item_project_title_tv))

        // the filters saved by FiltrosProyectos apply when the profile shows again
        Soporte.pulsar(m, R.id.f_perfil_filtros_tv)
        val filtros = Soporte.siguiente(m) as FiltrosProyectos
        Soporte.pulsar(filtros, R.id.a_filtros_proyectos_creados_por_mi_tv)
        // Picks the third option in the dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)  // only those created by others
        shadowOf(filtros).clickMenuItem(R.id.menu_filtros_filtrar)
        assertTrue(filtros.isFinishing)
        // Pausing and resuming makes the profile load again with the saved filter, which leaves
        // the project list empty.
        c.pause().resume()
        Soporte.esperar { vacio(R.id.f_perfil_misproyectos_vs) }
        assertEquals(emptyList<String>(), filas(m.findViewById(R.id.f_perfil_misproyectos_lv)))

        for ((fila, clase) in listOf(R.id.f_perfil_editar_ll to EditarDatosPerfil::class.java, R.id.f_perfil_editar2_ll to EditarDatosPerfil::class.java,
                R.id.f_perfil_preferencias_ll to CambiarPreferenciasPerfil::class.java, R.id.f_perfil_ayuda_ll to Ayuda::class.java)) {
            Soporte.pulsar(m, fila)
            assertEquals(clase.name, abierto().component!!.className)
        }
        Soporte.pulsar(m, R.id.f_perfil_cerrar_sesion_ll)
        assertTrue(m.isFinishing)
        // Logging out finishes MainActivity and starts DeleteTokenService.
        assertEquals(DeleteTokenService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        assertTrue(Soporte.siguiente(Soporte.abrir(Splash::class.java)) is Login)  // the app starts again at Login
    }

    // 403 on the home's refresh: the session is over, Login opens
    @Test fun sesionCaducadaAlRefrescar() {
        val m = principal().get()
        // After the reset the refresh gets a 403, which sends the app to Login.
        StubServer.reset()  // the backend forgets the session
        refrescar(m)
        Soporte.esperar { shadowOf(m).peekNextStartedActivity() != null }
        assertEquals(Login::class.java.name, abierto().component!!.className)
        // The session ends with a toast and with the global user cleared.
        assertEquals("Credenciales no válidas", Soporte.toast())
        assertNull(Globals.usuario)
    }

    // Issue 24: a new count replaces the badge; a recreated MainActivity shows one fragment
    @Test fun globoNuevoYRecreacion() {
        val c = principal()
        // The second count replaces the first instead of adding a second badge, so "3" is read.
        c.get().setBadge(2)
        c.get().setBadge(3)
        assertEquals("3", globo(c.get()))
        c.get().removeBadge()
        assertNull(globo(c.get()))
        c.recreate()
        Soporte.avanzar(100)
        // After recreate, exactly one fragment may sit in the container.
        assertEquals(1, c.get().supportFragmentManager.fragments.count { it.id == R.id.fragment_container })
    }

    // Issue 23: leaving the home before the refresh's replies arrive
    @Test fun refrescarYSalirDelInicio() {
        val m = principal().get()
        // The switch to Perfil happens before the refresh replies arrive; the profile must still
        // fill its lists and stay on screen.
        refrescar(m)
        Soporte.pulsar(m, R.id.navigation_perfil)
        Soporte.esperar { listOf(R.id.f_perfil_misproyectos_lv, R.id.f_perfil_misentidades_lv).all { textos(m.findViewById(it)).isNotEmpty() } }
        assertTrue(fragmento(m) is Perfil)
    }

    // Issue 23: with no connection, the home's refresh, Canales and Actividades stop loading and say so
    @Test fun sinConexionDejanDeCargarYLoDicen() {
        val m = principal().get()
        Soporte.sinRed {
            refrescar(m)
            // The failed refresh must hide the feeds container instead of leaving it loading.
            Soporte.esperar { m.findViewById<View>(R.id.f_inicio_feeds_rl).visibility == View.GONE }
            for ((f, rl) in listOf(MainActivity.FRAGMENT_DESCUBRE to R.id.f_canales_rl, MainActivity.FRAGMENT_ACTIVIDADES to R.id.f_actividades_rl)) {
                // The toast is reset so the one awaited comes from this fragment's failed load.
                ShadowToast.reset()
                m.setFragment(f)
                Soporte.avanzar(100)
                Soporte.esperar { m.findViewById<View>(rl).visibility == View.GONE && Soporte.toast() != null }
                assertEquals(m.getString(R.string.errorconexion), Soporte.toast())
            }
        }
    }

    // Issue 23: a next page that failed loads on the next scroll; back on the list, it starts again at page 1
    @Test fun paginaFallidaYVuelta() {
        // 30 projects ("Alfa 00" to "Alfa 29") and 30 conversations owned by u1 make each list
        // longer than its first page of 25 rows.
        repeat(30) { db.projects += Proj("a$it", "1", "u1", "Alfa %02d".format(it), "Proyecto alfa") }
        for (n in 1..30) db.conversations += Conv("g$n", title = "Grupo %02d".format(n), members = linkedMapOf("u1" to "regular"), created = n.toLong())
        val m = principal().get()
        // Going to the top first makes each call a fresh move to row 24, the last row of a 25-row
        // page, even when the list is already there.
        fun alFinal(lv: ListView) { lv.setSelection(0); Soporte.avanzar(100); lv.setSelection(24) }
        // The list [id]: its page 2 fails once, then loads on the next scroll.
        fun paginar(a: Activity, id: Int): ListView {
            Soporte.esperar { a.findViewById<ListView>(id).adapter?.count == 25 }
            val lv = a.findViewById<ListView>(id)
            ShadowToast.reset()
            // With no network, reaching the end makes the page 2 request fail, which shows a
            // toast.
            Soporte.sinRed { alFinal(lv); Soporte.esperar { Soporte.toast() != null } }
            // The next scroll to the end must retry page 2 and add its rows.
            alFinal(lv)
            Soporte.esperar { lv.adapter.count > 25 }
            return lv
        }
        // Fails if any item appears twice, comparing each item's text; a page appended twice would
        // give fewer distinct items than rows.
        fun unaVez(lv: ListView) = (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }.let { assertEquals(it.toSet().size, it.size) }
        Soporte.pulsar(m, R.id.navigation_conversaciones)
        unaVez(paginar(m, R.id.f_net_mios_lv))
        // The second tab shows the public conversations.
        m.findViewById<TabLayout>(R.id.f_networking_tabs).getTabAt(1)!!.select()
        unaVez(paginar(m, R.id.f_net_publicos_lv))

        Soporte.pulsar(m, R.id.navigation_mas)
        tocar(m, "Proyectos")
        // Builds the projects screen from the intent MainActivity started, which consumes that
        // intent.
        val c = Robolectric.buildActivity(ProyectosFragmentContainer::class.java, shadowOf(m).nextStartedActivity).setup()
        for (tab in 0..1) {
            c.get().findViewById<ViewPager2>(R.id.f_proyectos_pager).setCurrentItem(tab, false)
            val lv = paginar(c.get(), if (tab == 0) R.id.f_misproyectos_lv else R.id.f_proyectospublicos_lv)
            val n = lv.adapter.count
            unaVez(lv)
            c.pause().resume()  // back from a project's detail
            // After the resume the list reloads from page 1, so its count changes from n.
            Soporte.esperar { lv.adapter.count != n }
            unaVez(lv)
            // a search submitted again after scrolling it starts again at its page 1
            val sv = c.get().findViewById<Toolbar>(R.id.tool_bar).menu.findItem(if (tab == 0) R.id.menu_mis_proyectos_action_filter_search else R.id.menu_proyectos_publicos_action_filter_search).actionView as SearchView
            // A new query installs a new adapter, noticed here by identity.
            val antes = lv.adapter
            sv.setQuery("Alfa", false)
            Soporte.esperar { lv.adapter !== antes }
            // 25 rows is the first page of the search results.
            assertEquals(25, lv.adapter.count)
            alFinal(lv)
            Soporte.esperar { lv.adapter.count == 30 }
            // Submitting the same query again after scrolling must start again at page 1, so the
            // count leaves 30.
            sv.setQuery("Alfa", true)
            Soporte.esperar { lv.adapter.count != 30 }
            unaVez(lv)
        }
    }
}
