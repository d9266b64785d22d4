/*
 * Drives the project screens end to end under Robolectric against a stub backend whose in-memory
 * `db` each test edits before acting and reads afterwards to check what the app sent. The private
 * helpers act as a user would. They start MainActivity from the app's entry, open every screen
 * from the intent its parent recorded, and bring a parent back with pause/resume so it can pick up
 * results and reload. Lists are read by asking each ListView adapter for fresh row views and
 * joining their texts, so assertions match what is shown rather than data objects. After almost
 * every action the main looper is idled or Soporte.esperar is given a condition, because loading
 * and saving finish later.
 */
package com.jalvetor.bizkaianetwork

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.jalvetor.bizkaianetwork.Activities.*
import com.jalvetor.bizkaianetwork.Global.Globals
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubserver.G
import stubserver.Proj
import stubserver.Rel
import stubserver.T
import stubserver.U
import stubserver.db
import stubserver.pOf
import java.io.File

/** Issue 7: projects, their lists, detail, creation, edition, plan editing, plan items and filters. */
@RunWith(RobolectricTestRunner::class)
class ProyectosTest {

    /**
     * Each test starts from whatever Soporte.servidor sets up, and the seeded project p1, its
     * group g1, tasks t1 and t2, users u1 and u2, conversation c1 and resource r2 are what the
     * assertions below expect to find.
     */
    @Before fun antes() = Soporte.servidor()

    // ---- what a user does, in the app's own terms ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** MainActivity reached from the app's start, kept as a controller so it can come back. */
    private fun principal(): ActivityController<MainActivity> {
        // Soporte.entrar hands back the screen from which MainActivity is started, not
        // MainActivity itself.
        val desde = Soporte.entrar()
        // peekNextStartedActivity leaves the intent in place, so the following line can still
        // consume it.
        Soporte.esperar { shadowOf(desde).peekNextStartedActivity() != null }
        // setup() runs create, start and resume; the controller is returned so vuelve can later
        // pause and resume the same instance.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(desde).nextStartedActivity).setup()
    }

    /** Opens the screen [desde] started last, as the system would, keeping its controller. */
    @Suppress("UNCHECKED_CAST")
    private fun <X : Activity> abre(desde: Activity, i: Intent? = null): ActivityController<X> {
        // nextStartedActivity removes the intent from the shadow's record, so each recorded start
        // can be opened once; when nothing was started the error names the screen that should have
        // started something.
        val intent = i ?: shadowOf(desde).nextStartedActivity ?: throw AssertionError("${desde.javaClass.simpleName} no abrió nada")
        // Only explicit intents work here, since the class comes from the component name; the cast
        // to X is unchecked, so a wrong type argument fails only where the caller uses the
        // activity.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<X>, intent).setup()
    }

    /** The user comes back to [c] once the screen on top finished. */
    private fun vuelve(c: ActivityController<*>) { c.pause().resume(); idle() }

    /**
     * Used after a confirming action, because saving screens finish themselves only once their
     * backend call returns.
     */
    private fun termina(a: Activity) = Soporte.esperar { a.isFinishing }

    /**
     * The shadow clicks the item by id whether or not it is visible in the toolbar, and idling
     * afterwards runs whatever the handler posted.
     */
    private fun menu(a: Activity, id: Int) { shadowOf(a).clickMenuItem(id); idle() }

    /**
     * Searching goes through the SearchView action view, so the screen's own query listener does
     * the filtering.
     */
    private fun buscar(a: Activity, id: Int, q: String) {
        // Idling first lets posted work, such as menu creation, run before findItem is called.
        idle()
        (a.findViewById<Toolbar>(R.id.tool_bar).menu.findItem(id).actionView as SearchView).setQuery(q, false)
        // submit is false, so only the text-change callback fires; this idle runs what it posts.
        idle()
    }

    /**
     * Pre-order walk: a parent comes before its children, so `first` on the result finds the
     * outermost match.
     */
    private fun vistas(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    /**
     * Subclasses of TextView such as EditText, CheckBox and Button also count, so hints and labels
     * of those widgets appear in the texts.
     */
    private fun textos(v: View) = vistas(v).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * A row's text is all its TextView texts joined by spaces, e.g. a title and a subtitle give
     * "Beta 4 Proyecto beta".
     */
    private fun filas(a: Activity, id: Int): List<String> {
        val lv = a.findViewById<ListView>(id)
        // Rows are built with a null convertView, so rows that are not on screen are read too; a
        // list with no adapter yet gives no rows.
        return (0 until (lv.adapter?.count ?: 0)).map { textos(lv.adapter.getView(it, null, lv)).joinToString(" ") }
    }

    /**
     * Lists fill asynchronously after a load, so callers wait for at least one row before reading
     * or tapping.
     */
    private fun esperarFilas(a: Activity, id: Int) = Soporte.esperar { filas(a, id).isNotEmpty() }

    private fun tocarFila(a: Activity, id: Int, texto: String) {
        esperarFilas(a, id)
        val lv = a.findViewById<ListView>(id)
        // Matching is by substring, so a partial title such as "Jornada" picks the first row
        // containing it.
        val p = filas(a, id).indexOfFirst { it.contains(texto) }
        assertTrue("no hay fila $texto", p >= 0)
        // The click gets a freshly built view plus the real position and id, which is what the
        // list's item-click listener receives.
        lv.performItemClick(lv.adapter.getView(p, null, lv), p, lv.adapter.getItemId(p))
        idle()
    }

    /**
     * This is the most recent AlertDialog shown by any screen, so it must be read right after the
     * action that opens it.
     */
    private fun dialogo(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * The index counts items in the dialog's list in order, starting at 0.
     */
    private fun elegir(i: Int) { shadowOf(dialogo()).clickOnItem(i); idle() }
    /**
     * b is one of the DialogInterface button constants, such as BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private fun boton(b: Int) { dialogo().getButton(b).performClick(); idle() }

    /** Mas -> Proyectos, with my projects loaded. */
    private fun proyectos(main: MainActivity): ActivityController<ProyectosFragmentContainer> {
        // Soporte.pulsar is given the bottom-navigation item id.
        Soporte.pulsar(main, R.id.navigation_mas)
        // The row is looked up by its localized label, so the test follows whatever string
        // resource the app shows.
        tocarFila(main, R.id.f_mas_lv, main.getString(R.string.t_proyectos))
        val c = abre<ProyectosFragmentContainer>(main)
        // The screen counts as ready only after my-projects rows have arrived from the stub.
        esperarFilas(c.get(), R.id.f_misproyectos_lv)
        return c
    }

    /** Mas -> Proyectos -> the project [nombre], with its detail loaded. */
    private fun detalle(nombre: String = "Digitalización"): ActivityController<ProyectoDetalle> {
        // Each call builds a new MainActivity and project list; only the detail controller is
        // kept.
        val c = proyectos(principal().get()).get()
        tocarFila(c, R.id.f_misproyectos_lv, nombre)
        val d = abre<ProyectoDetalle>(c)
        // Waiting for the load keeps plan rows and lists from being read while still empty.
        cargado(d.get())
        return d
    }

    /**
     * The detail is treated as loaded once this view is GONE; every read of the plan or lists in
     * the detail relies on this wait.
     */
    private fun cargado(d: Activity) = Soporte.esperar { d.findViewById<View>(R.id.a_proyecto_detalle_plan_rl).visibility == View.GONE }

    /** The plan row of task [titulo] in the detail. */
    private fun tarea(d: Activity, titulo: String): LinearLayout {
        // Plan rows are direct children of this layout; group headers and task rows sit side by
        // side.
        val plan = d.findViewById<LinearLayout>(R.id.a_proyecto_detalle_plan_ll)
        // A task row is told apart from a header by a CheckBox as its first child; `first` throws
        // if no task row shows the title.
        return (0 until plan.childCount).map { plan.getChildAt(it) }
            .first { it is LinearLayout && it.getChildAt(0) is CheckBox && titulo in textos(it) } as LinearLayout
    }

    /**
     * The click goes to the checkbox itself, and the app then decides, by task type and
     * permission, whether to toggle, open an editor or show a dialog.
     */
    private fun marcar(d: Activity, titulo: String) { tarea(d, titulo).getChildAt(0).performClick(); idle() }

    private fun marcada(d: Activity, titulo: String) = (tarea(d, titulo).getChildAt(0) as CheckBox).isChecked

    /**
     * Takes the first ImageView found in pre-order within the row.
     */
    private fun icono(fila: LinearLayout) = vistas(fila).filterIsInstance<ImageView>().first()

    /**
     * Searches every group of every stub project for the id and throws when none has it; it is
     * called after each action so it reads the stub's current state.
     */
    private fun tareaT(id: String) = db.projects.flatMap { p -> p.groups.flatMap { it.tasks } }.first { it.id == id }

    /** Picks a row of a list picker that [desde] opened and goes back to [desde]. */
    private fun elegirEn(desde: ActivityController<*>, lista: Int, texto: String, busca: Pair<Int, String>? = null) {
        // The picker is whatever screen desde started last, so the caller must have tapped the
        // opening row just before.
        val p = abre<Activity>(desde.get())
        // The wait ends when every row contains the search term; it also ends on an empty list,
        // which tocarFila then covers by waiting for rows.
        busca?.let { buscar(p.get(), it.first, it.second); Soporte.esperar { filas(p.get(), lista).all { r -> it.second in r } } }
        tocarFila(p.get(), lista, texto)
        // The picker finishes itself after the tap, which sets its result.
        termina(p.get())
        // Resuming desde lets it take the picked row, the way a user returning to it would.
        vuelve(desde)
    }

    /** RelacionUsuario from [fila] of [desde]: Jon Agirre as editor, then back to [desde]. */
    private fun anadirEditor(desde: ActivityController<*>, fila: Int) {
        // fila is the add-user row of desde, which starts RelacionUsuario.
        Soporte.pulsar(desde.get(), fila)
        val rc = abre<RelacionUsuario>(desde.get())
        // User and relationship are each chosen in their own picker screen, in this order, before
        // confirming.
        Soporte.pulsar(rc.get(), R.id.a_relacion_usuario_usuario_ll)
        elegirEn(rc, R.id.a_user_picker_lv, "Jon Agirre", R.id.picker_usuarios_action_filter_search to "Jon")
        Soporte.pulsar(rc.get(), R.id.a_relacion_usuario_relacion_ll)
        elegirEn(rc, R.id.a_user_relationship_picker_lv, "Editor")
        // Confirming finishes RelacionUsuario, and desde then receives the new relation when it is
        // resumed.
        menu(rc.get(), R.id.menu_relacion_usuario_hecho); termina(rc.get())
        vuelve(desde)
    }

    private fun elegirNecesidad(desde: ActivityController<*>, titulo: String) {
        // The needs picker is taken from what desde started last.
        val pc = abre<NeedsPicker>(desde.get()); val p = pc.get()
        esperarFilas(p, R.id.a_needs_picker_lv)
        val lv = p.findViewById<ListView>(R.id.a_needs_picker_lv)
        // The first adapter is kept so the wait below can tell when a new one has replaced it.
        val antes = lv.adapter
        // Resuming the picker itself installs another adapter; waiting for that instance keeps the
        // checkbox click off a list that is about to be replaced.
        vuelve(pc); Soporte.esperar { lv.adapter !== antes }
        // Unlike tocarFila, the row must equal the title after trimming; a missing title gives -1,
        // and getView then fails.
        val i = filas(p, R.id.a_needs_picker_lv).indexOfFirst { it.trim() == titulo }
        // The checkbox is clicked on a freshly built row view, so the selection must be kept in
        // the adapter's data for it to count.
        lv.adapter.getView(i, null, lv).findViewById<CheckBox>(R.id.list_item_need_seleccion_cb).performClick()
        // Accepting in the picker's menu returns the checked needs to desde.
        menu(p, R.id.menu_needs_picker_aceptar)
        termina(p)
        vuelve(desde)
    }

    /** A picture in the device's pictures folder, chosen in the image picker [desde] opened. */
    private fun elegirImagen(desde: Activity) {
        // The picture is written to the public Pictures folder, where the image picker screen
        // lists files.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // An 8x8 ARGB bitmap is saved as PNG; PNG is lossless, so the quality argument has no
        // effect.
        File(dir, "foto.png").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The pick request is consumed here so the same intent can be passed back with the result.
        val pedido = shadowOf(desde).nextStartedActivity
        val picker = abre<Activity>(desde, pedido).get()
        // Taps position 0 of the first ListView in the picker, which is the only picture written
        // above.
        vistas(picker.window.decorView).filterIsInstance<ListView>().first().performItemClick(null, 0, 0)
        // Feeding the picker's result back against the original request lets desde handle it as
        // its request code expects.
        shadowOf(desde).receiveResult(pedido, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    // ---- job 1: lists ----

    @Test fun listasPaginanBuscanRefrescanYAbren() {
        // Zero-padded names give "Alfa 00" to "Alfa 29", so the later substring search for "Alfa
        // 07" hits only a7.
        repeat(30) { db.projects += Proj("a$it", "1", "u1", "Alfa %02d".format(it), "Proyecto alfa") }
        repeat(5) { db.projects += Proj("b$it", "1", "u1", "Beta $it", "Proyecto beta") }
        val c = proyectos(principal().get())
        val a = c.get()

        fun paginaYBusca(lista: Int, busqueda: Int) {
            val lv = a.findViewById<ListView>(lista)
            fun alFinal() { lv.setSelection(lv.adapter.count - 1); idle() }
            // The first page holds 25 rows.
            assertEquals(25, lv.adapter.count)
            alFinal()
            // 36 rows come from the 30 Alfa and 5 Beta projects plus the seeded project p1, so
            // scrolling to the end loads them all.
            Soporte.esperar { lv.adapter.count == 36 }
            buscar(a, busqueda, "Alfa")
            // The search reloads from the first page: 25 rows, each with "Alfa".
            Soporte.esperar { lv.adapter.count == 25 && filas(a, lista).all { "Alfa" in it } }
            alFinal()
            // Scrolling again loads the remaining 5 matching projects, giving 30.
            Soporte.esperar { lv.adapter.count == 30 }
            assertTrue(filas(a, lista).all { "Alfa" in it })
        }
        paginaYBusca(R.id.f_misproyectos_lv, R.id.menu_mis_proyectos_action_filter_search)

        db.projects += Proj("n1", "1", "u1", "Nuevo proyecto", "Recién creado")
        // Refresh is triggered through the layout's private listener field, read by reflection, as
        // a user's pull would trigger it.
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.f_misproyectos_swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The project added just before must come first after refreshing.
        Soporte.esperar { filas(a, R.id.f_misproyectos_lv).firstOrNull()?.contains("Nuevo proyecto") == true }

        menu(a, R.id.menu_mis_proyectos_add)
        // Adding opens NuevoProyecto directly from the list screen.
        assertEquals(NuevoProyecto::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        tocarFila(a, R.id.f_misproyectos_lv, "Beta 4")
        assertTrue(shadowOf(a).nextStartedActivity.component!!.className == ProyectoDetalle::class.java.name)
        // The tapped project is put in Globals before the detail starts, which is what the detail
        // reads.
        assertEquals("b4", Globals.project!!.id)

        // Removing n1 gives the public list the same 36 projects as the first list had.
        db.projects.removeIf { it.id == "n1" }
        // A private project of another user must not reach the public list.
        db.projects += Proj("x1", "1", "u2", "Privado de Jon", "No se ve", isPrivate = true)
        // Page 1 of the pager is the public list; false skips the scroll animation.
        a.findViewById<ViewPager2>(R.id.f_proyectos_pager).setCurrentItem(1, false)
        idle()
        esperarFilas(a, R.id.f_proyectospublicos_lv)
        assertFalse(filas(a, R.id.f_proyectospublicos_lv).any { "Privado de Jon" in it })
        // With x1 hidden and n1 removed, the same paging and search numbers hold on the public
        // list.
        paginaYBusca(R.id.f_proyectospublicos_lv, R.id.menu_proyectos_publicos_action_filter_search)
        menu(a, R.id.menu_proyectos_publicos_add)
        assertEquals(NuevoProyecto::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        tocarFila(a, R.id.f_proyectospublicos_lv, "Alfa 07")
        assertEquals(ProyectoDetalle::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("a7", Globals.project!!.id)
    }

    // ---- job 2: detail ----

    @Test fun detalleMuestraElProyectoYLlevaASusPartes() {
        // Set on the stub before opening, so the detail loads the video link with p1.
        pOf("p1").video = "https://video.example/p1"
        val d = detalle().get()
        assertEquals("Digitalización de pymes", Soporte.texto(d, R.id.a_proyecto_detalle_titulo_tv))
        assertEquals("Acompañar a diez pymes en su primer plan digital.", Soporte.texto(d, R.id.a_proyecto_detalle_descripcion_tv))
        val plan = textos(d.findViewById(R.id.a_proyecto_detalle_plan_ll))
        // The plan shows group title, task title, indicator task title, and the responsible and
        // date lines of a task.
        assertTrue(plan.containsAll(listOf("Preparación", "Definir objetivos", "Empresas participantes", "Responsable: Jon Agirre", "Fecha: 30-06-2030")))
        // t1 is seeded as checked.
        assertTrue(tarea(d, "Definir objetivos").let { (it.getChildAt(0) as CheckBox).isChecked })

        Soporte.pulsar(d, R.id.a_proyecto_detalle_vervideo_ll)
        // The video opens as an ACTION_VIEW intent carrying the project's link.
        shadowOf(d).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://video.example/p1", it.dataString) }

        tocarFila(d, R.id.a_proyecto_detalle_equipo_lv, "Jon Agirre")
        // Item 1 of the member dialog leads to a toast, since this user has no profile to show.
        elegir(1)
        assertEquals(d.getString(R.string.usuario_no_tiene_perfil), Soporte.toast())
        tocarFila(d, R.id.a_proyecto_detalle_equipo_lv, "Jon Agirre")
        // Item 0 opens a conversation with the member.
        elegir(0)
        Soporte.esperar { shadowOf(d).peekNextStartedActivity() != null }
        assertEquals(Conversacion::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        // A one-to-one conversation between u1 and u2 must exist in the stub and be the one the
        // app put in Globals.
        assertTrue(db.conversations.any { !it.group && it.members.keys == setOf("u1", "u2") && it.id == Globals.conversation!!.id })

        tocarFila(d, R.id.a_proyecto_detalle_recursos_lv, "Jornada de ciberseguridad")
        assertEquals(RecursoDetalle::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        // Tapping a resource row puts r2 in Globals for RecursoDetalle.
        assertEquals("r2", Globals.recurso!!.id)

        menu(d, R.id.menu_proyecto_detalle_conversacion)
        assertEquals(Conversacion::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        // The project's own conversation, c1, is the one opened from the menu.
        assertEquals("c1", Globals.conversation!!.id)

        // The owner sees the created-by-you block, which holds the delete row.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.a_proyecto_detalle_informacion_creado_por_ti_ll).visibility)
        Soporte.pulsar(d, R.id.a_proyecto_detalle_borrar_recurso_ll)
        boton(DialogInterface.BUTTON_POSITIVE)
        termina(d)
        // Confirming deletion removes p1 from the stub and finishes the detail.
        assertTrue(db.projects.none { it.id == "p1" })
    }

    @Test fun tareasDelPlanSeMarcanYSeRellenan() {
        // Three more tasks, one of each type text, link and file, are appended to p1's first group
        // before the detail loads.
        pOf("p1").groups[0].tasks.addAll(listOf(T("t3", "Describir el reto", "text"), T("t4", "Web del proyecto", "link"),
            T("t5", "Memoria final", "file")))
        val dc = detalle()
        val d = dc.get()

        marcar(d, "Definir objetivos")
        // t1 starts checked, so a tap unchecks it both on screen and in the stub.
        Soporte.esperar { !marcada(d, "Definir objetivos") }
        assertFalse(tareaT("t1").checked)

        marcar(d, "Describir el reto")
        // A text task opens PlanTexto instead of toggling.
        abre<PlanTexto>(d).get().let {
            Soporte.escribir(it, R.id.a_plan_texto_et, "Llevar diez pymes a la nube")
            menu(it, R.id.menu_plan_texto_hecho); termina(it)
        }
        // The detail shows the task checked only after it is resumed and reloads.
        vuelve(dc)
        Soporte.esperar { marcada(d, "Describir el reto") }
        assertEquals("Llevar diez pymes a la nube", tareaT("t3").text)

        marcar(d, "Empresas participantes")
        abre<PlanIndicador>(d).get().let {
            // The indicator editor shows the seeded current value, 3.
            assertEquals("3", Soporte.texto(it, R.id.a_plan_indicador_valor_actual_et))
            Soporte.escribir(it, R.id.a_plan_indicador_valor_actual_et, "10")
            menu(it, R.id.menu_plan_indicador_hecho); termina(it)
        }
        // Saving 10 stores the new current value, and the task is then reported checked.
        assertEquals(10, tareaT("t2").current)
        assertTrue(tareaT("t2").checked)

        // an indicator task made in the app opens with its starting values, 0 of 0
        Soporte.pulsar(d, R.id.a_proyecto_detalle_editar_plan_tv)
        // An indicator task is added through the plan editor, to check the values it starts with.
        val pc = abre<EditarPlan>(d)
        filaPlan(pc.get(), d.getString(R.string.anadir_tarea)).performClick()
        abre<AnadirTarea>(pc.get()).get().let {
            Soporte.escribir(it, R.id.a_anadir_tarea_titulo_et, "Visitas")
            // Item 3 of the type dialog is the indicator type, as the next assertions show.
            Soporte.pulsar(it, R.id.a_anadir_tarea_tipo_tv); elegir(3)
            menu(it, R.id.menu_nueva_tarea_hecho); termina(it)
        }
        // The plan editor is closed by hand before the detail is resumed, so the detail reloads
        // with the new task.
        pc.get().finish(); vuelve(dc)
        Soporte.esperar { textos(d.findViewById(R.id.a_proyecto_detalle_plan_ll)).contains("Visitas") }
        marcar(d, "Visitas")
        abre<PlanIndicador>(d).get().let {
            // A new indicator starts with a target of 0.
            assertEquals("0", Soporte.texto(it, R.id.a_plan_indicador_valor_objetivo_et))
            Soporte.escribir(it, R.id.a_plan_indicador_valor_objetivo_et, "5")
            menu(it, R.id.menu_plan_indicador_hecho); termina(it)
        }
        // The new task is the last one of the first group, and its target is now 5.
        assertEquals(5, pOf("p1").groups[0].tasks.last().target)

        marcar(d, "Web del proyecto")
        abre<PlanEnlace>(d).get().let {
            // The link typed here refers to resource r2 through the app's own scheme.
            Soporte.escribir(it, R.id.a_plan_enlace_web_et, "tgn://resource/r2")
            menu(it, R.id.menu_plan_enlace_hecho); termina(it)
        }
        vuelve(dc)
        Soporte.esperar { marcada(d, "Web del proyecto") }
        // The task's icon follows the link, and the link is resolved to r2 in RecursoDetalle
        // rather than opened as a web page.
        icono(tarea(d, "Web del proyecto")).performClick()
        assertEquals(RecursoDetalle::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        assertEquals("r2", Globals.recurso!!.id)

        // The file sits at the root of external storage, where the file dialog looks for files.
        File(Environment.getExternalStorageDirectory().apply { mkdirs() }, "memoria.pdf").writeText("%PDF-1.4 memoria")
        marcar(d, "Memoria final")
        // A file task asks for a file in a dialog; the item ending in memoria.pdf is chosen by
        // index.
        elegir(shadowOf(dialogo()).items.indexOfFirst { it.toString().endsWith("memoria.pdf") })
        Soporte.esperar { marcada(d, "Memoria final") && filas(d, R.id.a_proyecto_detalle_archivos_lv).isNotEmpty() }
        // The uploaded bytes are stored in the stub's media under the last path segment of the
        // task's file.
        assertEquals("%PDF-1.4 memoria", String(db.media[tareaT("t5").file!!.substringAfterLast('/')]!!))
        tocarFila(d, R.id.a_proyecto_detalle_archivos_lv, "Memoria final")
        // Opening the file row starts an intent whose data ends with the task's stored file path.
        assertTrue(shadowOf(d).nextStartedActivity.dataString!!.endsWith(tareaT("t5").file!!))
        marcar(d, "Memoria final")
        // Tapping a checked file task again asks what to do; the negative button removes the file.
        boton(DialogInterface.BUTTON_NEGATIVE)
        Soporte.esperar { !marcada(d, "Memoria final") }
        assertNull(tareaT("t5").file)
        // The file is gone from the task and from the project's file list.
        assertTrue(pOf("p1").files.isEmpty())
    }

    // ---- job 3: new project ----

    @Test fun nuevoProyectoEnviaLoElegidoYAbreSuDetalle() {
        val c = proyectos(principal().get()).get()
        menu(c, R.id.menu_mis_proyectos_add)
        val nc = abre<NuevoProyecto>(c)
        val n = nc.get()
        Soporte.escribir(n, R.id.a_nuevo_proyecto_nombre_et, "Red de talleres")
        Soporte.escribir(n, R.id.a_nuevo_proyecto_descripcion_et, "Talleres abiertos")
        Soporte.escribir(n, R.id.a_nuevo_proyecto_video_et, "https://video.example/t")
        // Marks the project private.
        n.findViewById<Switch>(R.id.a_nuevo_proyecto_es_privado_sw).isChecked = true

        Soporte.pulsar(n, R.id.a_nuevo_proyecto_tipo_tv)
        abre<ProyectTypePicker>(n).get().let {
            esperarFilas(it, R.id.a_project_type_picker_lv)
            val lv = it.findViewById<ListView>(R.id.a_project_type_picker_lv)
            // Checks the type at position 1, which is shown as "Formación" and later sent as type
            // "2".
            lv.adapter.getView(1, null, lv).findViewById<CheckBox>(R.id.list_item_project_type_cb).performClick()
            menu(it, R.id.menu_project_picker_hecho); termina(it)
        }
        vuelve(nc)
        assertEquals("Formación", Soporte.texto(n, R.id.a_nuevo_proyecto_tipo_tv))
        Soporte.pulsar(n, R.id.a_nuevo_proyecto_plan_tv)
        // The chosen plan supplies the groups the new project's detail shows at the end.
        elegirEn(nc, R.id.a_plan_picker_lv, "Plan de lanzamiento")
        Soporte.pulsar(n, R.id.a_nuevo_proyecto_que_necesita_tv)
        // Choosing this need sends its id, n3.
        elegirNecesidad(nc, "Formación")
        assertEquals("Formación", Soporte.texto(n, R.id.a_nuevo_proyecto_que_necesita_tv))
        Soporte.pulsar(n, R.id.a_nuevo_proyecto_anadir_conversacion_ll)
        elegirEn(nc, R.id.a_conversation_picker_lv, "Comunidad digital", R.id.picker_conversaciones_action_filter_search to "Comunidad")
        assertEquals("Comunidad digital", Soporte.texto(n, R.id.a_nuevo_proyecto_conversacion_title_tv))
        Soporte.pulsar(n, R.id.a_nuevo_proyecto_conversacion_ll)
        // Tapping the chosen conversation asks whether to remove it, and the negative button keeps
        // it, so c1 is still sent.
        assertEquals(n.getString(R.string.deseas_eliminar_la_conversacion), shadowOf(dialogo()).message)
        boton(DialogInterface.BUTTON_NEGATIVE)

        anadirEditor(nc, R.id.a_nuevo_proyecto_anadir_usuario_ll)
        Soporte.pulsar(n, R.id.a_nuevo_proyecto_anadir_relaciones_ll)
        val rr = abre<RelacionRecurso>(n)
        Soporte.pulsar(rr.get(), R.id.a_relacion_recurso_entidad_ll)
        // The entity picker is filtered to "Jornada", and the resource r2 is picked.
        elegirEn(rr, R.id.a_entidades_picker_lv, "Jornada de ciberseguridad", R.id.picker_entidades_action_filter_search to "Jornada")
        Soporte.pulsar(rr.get(), R.id.a_relacion_recurso_relacion_ll)
        // The relationship picked here is sent with type "2".
        elegirEn(rr, R.id.a_relationship_picker_lv, "Financia")
        menu(rr.get(), R.id.menu_relacion_recurso_hecho); termina(rr.get())
        vuelve(nc)
        // Only the user relation appears in the users list; the resource relation is kept apart
        // from it.
        assertEquals(listOf("Jon Agirre Editor"), filas(n, R.id.a_nuevo_proyecto_usuarios_lv).map { it.trim() })

        Soporte.pulsar(n, R.id.a_nuevo_projecto_add_image_iv)
        elegirImagen(n)

        // Done sends every choice and finishes the screen; the checks below read what reached the
        // stub.
        menu(n, R.id.menu_nuevo_proyecto_hecho)
        termina(n)
        val p = db.projects.first { it.name == "Red de talleres" }
        assertEquals(listOf("n3"), p.needs.map { it.id })
        assertTrue(p.isPrivate)
        assertEquals("c1", p.conv)
        assertEquals("2", p.type)
        assertEquals("https://video.example/t", p.video)
        assertNotNull(p.image)
        // Relations are stored as prefixed keys, "p:" for a project, "u:" for a user and "r:" for
        // a resource.
        assertTrue(db.rels.any { it.a == "p:${p.id}" && it.b == "u:u2" && it.type == "editor" })
        assertTrue(db.rels.any { it.a == "p:${p.id}" && it.b == "r:r2" && it.type == "2" })
        // After saving, NuevoProyecto starts the new project's detail.
        val d = abre<ProyectoDetalle>(n).get()
        cargado(d)
        assertTrue(textos(d.findViewById(R.id.a_proyecto_detalle_plan_ll)).containsAll(listOf("Preparación", "Seguimiento", "Memoria final")))
    }

    // ---- job 4: edit project ----

    @Test fun editarProyectoGuardaCamposRelacionesConversacionEImagen() {
        val dc = detalle()
        Soporte.pulsar(dc.get(), R.id.a_proyecto_detalle_editar_proyecto_ll)
        val ec = abre<EditarProyecto>(dc.get())
        val e = ec.get()
        // p1 is seeded with one collaborator.
        assertEquals(listOf("Jon Agirre Colaborador"), filas(e, R.id.a_editar_proyecto_usuarios_lv).map { it.trim() })

        tocarFila(e, R.id.a_editar_proyecto_usuarios_lv, "Jon Agirre")
        // Removing a relation is confirmed with the positive button and reaches the stub at once.
        boton(DialogInterface.BUTTON_POSITIVE)
        Soporte.esperar { filas(e, R.id.a_editar_proyecto_usuarios_lv).isEmpty() }
        tocarFila(e, R.id.a_editar_proyecto_entidades_lv, "Jornada")
        boton(DialogInterface.BUTTON_POSITIVE)
        Soporte.esperar { filas(e, R.id.a_editar_proyecto_entidades_lv).isEmpty() }
        // With both relations removed, no relation in the stub involves p1 at all.
        assertTrue(db.rels.none { it.a == "p:p1" || it.b == "p:p1" })

        anadirEditor(ec, R.id.a_editar_proyecto_anadir_usuario_ll)
        assertEquals(listOf("Jon Agirre Editor"), filas(e, R.id.a_editar_proyecto_usuarios_lv).map { it.trim() })

        Soporte.pulsar(e, R.id.a_editar_proyecto_conversacion_ll)
        boton(DialogInterface.BUTTON_POSITIVE)
        // Removing the conversation is saved straight away, and the add row shows again.
        Soporte.esperar { e.findViewById<View>(R.id.a_editar_proyecto_anadir_conversacion_ll).visibility == View.VISIBLE }
        assertNull(pOf("p1").conv)
        Soporte.pulsar(e, R.id.a_editar_proyecto_anadir_conversacion_ll)
        elegirEn(ec, R.id.a_conversation_picker_lv, "Comunidad digital", R.id.picker_conversaciones_action_filter_search to "Comunidad")
        // A conversation picked here is stored on p1 before Done is pressed.
        assertEquals("c1", pOf("p1").conv)
        assertEquals("Comunidad digital", Soporte.texto(e, R.id.a_editar_proyecto_conversacion_title_tv))

        Soporte.pulsar(e, R.id.a_editar_proyecto_iv)
        elegirImagen(e)
        // Image changes are saved straight away, and each one shows its own toast.
        Soporte.esperar { Soporte.toast() == e.getString(R.string.imagen_actualizada) }
        assertNotNull(pOf("p1").image)
        Soporte.pulsar(e, R.id.a_editar_proyecto_iv)
        // For a project that has an image, the negative button in the image dialog deletes it.
        boton(DialogInterface.BUTTON_NEGATIVE)
        Soporte.esperar { Soporte.toast() == e.getString(R.string.imagen_eliminada) }
        assertNull(pOf("p1").image)

        Soporte.escribir(e, R.id.a_editar_proyecto_nombre_et, "Digitalización de comercios")
        e.findViewById<Switch>(R.id.a_editar_proyecto_es_privado_sw).isChecked = true
        Soporte.pulsar(e, R.id.a_editar_proyecto_que_necesita_tv)
        elegirNecesidad(ec, "Subvenciones")
        // Name, privacy and needs are sent only on Done.
        menu(e, R.id.menu_editar_proyecto_hecho)
        termina(e)
        val p = pOf("p1")
        assertEquals("Digitalización de comercios", p.name)
        assertTrue(p.isPrivate)
        // The expected order has the newly chosen need, n5, before the one p1 already had, n1.
        assertEquals(listOf("n5", "n1"), p.needs.map { it.id })
        assertEquals("c1", p.conv)
        // The detail reloads on resume and shows the new name.
        vuelve(dc); cargado(dc.get())
        assertEquals("Digitalización de comercios", Soporte.texto(dc.get(), R.id.a_proyecto_detalle_titulo_tv))
    }

    // ---- job 5: plan editing ----

    private fun editarPlan(): ActivityController<EditarPlan> {
        val d = detalle().get()
        Soporte.pulsar(d, R.id.a_proyecto_detalle_editar_plan_tv)
        // X is inferred as EditarPlan from the return type.
        return abre(d)
    }

    private fun filaPlan(p: Activity, texto: String): View {
        val ll = p.findViewById<LinearLayout>(R.id.a_proyecto_detalle_editar_planes_ll)
        // Unlike tocarFila, a row matches only if one of its TextViews holds exactly texto.
        return (0 until ll.childCount).map { ll.getChildAt(it) }.first { texto in textos(it) }
    }

    @Test fun editarPlanAnadeEditaYBorraGruposYTareas() {
        db.users += U("u3", "Miren Ugarte", "miren@example.com")
        // A third user is related to p1 as collaborator before the plan editor opens.
        db.rels += Rel("p:p1", "u:u3", "collaborator")
        val pc = editarPlan()
        val p = pc.get()
        Soporte.pulsar(p, R.id.a_proyecto_detalle_editar_anadir_grupo_ll)
        abre<AnadirGrupoTareas>(p).get().let {
            Soporte.escribir(it, R.id.a_anadir_grupo_tareas_et, "Cierre")
            menu(it, R.id.menu_nuevo_grupo_tareas_hecho); termina(it)
        }
        vuelve(pc)
        // Tapping a group row opens its editor.
        filaPlan(p, "Cierre").performClick()
        abre<EditarGrupoTareas>(p).get().let {
            Soporte.escribir(it, R.id.a_editar_grupo_tareas_titulo_et, "Cierre final")
            menu(it, R.id.menu_editar_grupo_tareas_hecho); termina(it)
        }
        vuelve(pc)
        // The new group is added after the seeded one, and the rename is saved.
        assertEquals(listOf("Preparación", "Cierre final"), pOf("p1").groups.map { it.title })

        val anadir = p.getString(R.string.anadir_tarea)
        val ll = p.findViewById<LinearLayout>(R.id.a_proyecto_detalle_editar_planes_ll)
        (0 until ll.childCount).map { ll.getChildAt(it) }.last { anadir in textos(it) }.performClick()
        val tc = abre<AnadirTarea>(p)
        val t = tc.get()
        menu(t, R.id.menu_nueva_tarea_hecho)
        // Saving with an empty title marks the title field with the required-field error.
        assertEquals(t.getString(R.string.camporequerido), t.findViewById<EditText>(R.id.a_anadir_tarea_titulo_et).error)
        Soporte.pulsar(t, R.id.a_anadir_tarea_prioridad_tv)
        // Priority item 3 is stored as 3 and later shown with the high-priority label.
        elegir(3)
        Soporte.pulsar(t, R.id.a_anadir_tarea_responsable_tv)
        // The assignee comes from a local user picker; picking the user stores the id u2.
        elegirEn(tc, R.id.a_user_picker_local_lv, "Jon Agirre", R.id.picker_usuarios_action_filter_search to "Jon")
        Soporte.pulsar(t, R.id.a_anadir_tarea_fecha_tv)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).let { it.updateDate(2031, 0, 15); it.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        Soporte.escribir(t, R.id.a_anadir_tarea_titulo_et, "Informe final")
        menu(t, R.id.menu_nueva_tarea_hecho)
        // With a title but no type, saving is blocked by a toast.
        assertEquals(t.getString(R.string.selecciona_un_tipo), Soporte.toast())
        Soporte.pulsar(t, R.id.a_anadir_tarea_tipo_tv)
        // Type item 1 is stored as "file".
        elegir(1)
        menu(t, R.id.menu_nueva_tarea_hecho); termina(t)
        val nueva = pOf("p1").groups[1].tasks.single()
        assertEquals(listOf("Informe final", "file", 3, "u2"), listOf(nueva.title, nueva.type, nueva.priority, nueva.to))
        assertTrue(nueva.date!!.startsWith("2031-01-15"))

        vuelve(pc)
        filaPlan(p, "Informe final").performClick()
        abre<EditarTarea>(p).let { c -> val it = c.get()
            assertEquals(it.getString(R.string.alta), Soporte.texto(it, R.id.a_editar_tarea_prioridad_tv))
            Soporte.escribir(it, R.id.a_editar_tarea_titulo_et, "Informe de cierre")
            // Resuming this screen, as after returning from the assignee picker, must keep the
            // typed title.
            vuelve(c) // from the assignee picker: the typed title stays
            Soporte.pulsar(it, R.id.a_editar_tarea_prioridad_tv)
            elegir(1)
            menu(it, R.id.menu_nueva_tarea_hecho); termina(it)
        }
        // The assertion reads the object taken before editing, so it passes only if the stub
        // updates that task in place.
        assertEquals("Informe de cierre" to 1, nueva.title to nueva.priority)
        vuelve(pc)
        filaPlan(p, "Informe de cierre").performClick()
        // Deleting from the task editor finishes it and removes the task from the stub.
        abre<EditarTarea>(p).get().let { Soporte.pulsar(it, R.id.a_anadir_tarea_eliminar_ll); termina(it) }
        assertTrue(pOf("p1").groups[1].tasks.isEmpty())
        vuelve(pc)
        filaPlan(p, "Cierre final").performClick()
        abre<EditarGrupoTareas>(p).get().let { Soporte.pulsar(it, R.id.a_editar_grupo_tareas_eliminar_ll); termina(it) }
        assertEquals(listOf("Preparación"), pOf("p1").groups.map { it.title })
    }

    /** A finger held on [v] past the long-press time, then lifted. */
    private fun pulsacionLarga(v: View) {
        // Both events share the same down time, so the view treats them as one gesture.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
        // Soporte.avanzar moves time on past the long-press timeout, with 300 ms to spare, so the
        // long-press callback fires while the finger is down.
        Soporte.avanzar(ViewConfiguration.getLongPressTimeout() + 300L)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2f, 2f, 0))
        idle()
    }

    /**
     * Drains every start the screen recorded, so the assertions can check that exactly one screen
     * was opened.
     */
    private fun abiertas(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.toList()

    /**
     * The sorting screen is opened from an intent already taken off the record by abiertas.
     */
    private fun ordenar(p: Activity, i: Intent, lista: Int) {
        val o = abre<Activity>(p, i).get()
        (o.findViewById<DragListView>(lista).recyclerView.adapter as DragItemAdapter<*, *>).changeItemPosition(1, 0)
        menu(o, R.id.menu_ordenar_hecho)
        termina(o)
    }

    @Test fun pulsacionLargaOrdenaGruposYTareas() {
        // g2 is appended after the seeded g1, so swapping makes the order g2, g1.
        pOf("p1").groups += G("g2", "Seguimiento", null, arrayListOf(T("t9", "Medir", "regular")))
        val pc = editarPlan()
        val p = pc.get()

        pulsacionLarga(filaPlan(p, "Seguimiento"))
        val grupos = abiertas(p)
        // A long press on a group row opens group sorting.
        assertEquals(listOf(OrdenarGrupoTareas::class.java.name), grupos.map { it.component!!.className })
        ordenar(p, grupos[0], R.id.a_ordenar_grupo_tareas_dlv)
        assertEquals(listOf("g2", "g1"), pOf("p1").groups.map { it.id })

        vuelve(pc)
        pulsacionLarga(filaPlan(p, "Empresas participantes"))
        val tareas = abiertas(p)
        assertEquals(listOf(OrdenarTareas::class.java.name), tareas.map { it.component!!.className })
        // The task sort gets the group's index, which is 1 because g1 now comes second.
        assertEquals(1, tareas[0].getIntExtra("grupo", -1))
        ordenar(p, tareas[0], R.id.a_ordenar_grupo_tareas_dlv)
        // Only the tasks of the pressed group change order; g2's task list stays as it was.
        assertEquals(listOf("t2", "t1"), pOf("p1").groups[1].tasks.map { it.id })
        assertEquals(listOf("t9"), pOf("p1").groups[0].tasks.map { it.id })
    }

    // ---- job 6: filters ----

    @Test fun filtrosSeGuardanYMisProyectosDelPerfilLosSiguen() {
        // z1 is mine and private; y1 belongs to u2, and u1 is only a collaborator on it.
        db.projects += Proj("z1", "1", "u1", "Zeta privado", "Mío", isPrivate = true)
        db.projects += Proj("y1", "1", "u2", "Alfa de Jon", "Ajeno")
        db.rels += Rel("p:y1", "u:u1", "collaborator")
        val mc = principal()
        val m = mc.get()
        Soporte.pulsar(m, R.id.navigation_perfil)
        // The profile lists p1, z1 and y1, the projects u1 owns or collaborates on.
        Soporte.esperar { filas(m, R.id.f_perfil_misproyectos_lv).size == 3 }
        assertTrue(filas(m, R.id.f_perfil_misproyectos_lv)[0].startsWith("Alfa de Jon"))

        Soporte.pulsar(m, R.id.f_perfil_filtros_tv)
        val f = abre<FiltrosProyectos>(m).get()
        // In each filter dialog the item index sets the filter: item 1 is descending name order,
        // item 1 is created by me, item 2 is without assigned tasks, item 0 is all and item 2 is
        // not archived.
        Soporte.pulsar(f, R.id.a_filtros_proyectos_ordenado_por_tv); elegir(1)
        Soporte.pulsar(f, R.id.a_filtros_proyectos_creados_por_mi_tv); elegir(1)
        Soporte.pulsar(f, R.id.a_filtros_proyectos_tareas_asignadas_tv); elegir(2)
        Soporte.pulsar(f, R.id.a_filtros_proyectos_privado_tv); elegir(0)
        Soporte.pulsar(f, R.id.a_filtros_proyectos_archivado_tv)
        assertEquals(f.getString(R.string.l_proy_archivado), shadowOf(dialogo()).title); elegir(2)
        assertEquals(listOf(R.string.nombre_descendente, R.string.solo_creados_por_mi, R.string.solo_sin_tareas_asignadas, R.string.todos,
            R.string.no_archivados).map { f.getString(it) },
            listOf(R.id.a_filtros_proyectos_ordenado_por_tv, R.id.a_filtros_proyectos_creados_por_mi_tv, R.id.a_filtros_proyectos_tareas_asignadas_tv,
                R.id.a_filtros_proyectos_privado_tv, R.id.a_filtros_proyectos_archivado_tv).map { Soporte.texto(f, it) })
        val prefs = Soporte.prefs()
        // Filters are saved in preferences as strings, and the "all" choice for privacy leaves its
        // key absent, hence null.
        assertEquals(listOf("name_desc", "true", "false", null, "false"),
            listOf("filter_order", "filter_created_by", "filter_tasks", "filter_private", "filter_archived").map { prefs.getString(it, null) })
        menu(f, R.id.menu_filtros_filtrar); termina(f)

        vuelve(mc)
        Soporte.esperar { filas(m, R.id.f_perfil_misproyectos_lv).size == 2 }
        val l = filas(m, R.id.f_perfil_misproyectos_lv)
        assertTrue(l[0].startsWith("Zeta privado") && l[1].startsWith("Digitalización"))
    }

    // ---- the rules the jobs rest on ----

    @Test fun comprobacionesPermisosYSesionCaducada() {
        val c = proyectos(principal().get()).get()
        menu(c, R.id.menu_mis_proyectos_add)
        val n = abre<NuevoProyecto>(c).get()
        // The checks run in order: name, then description, then plan, and each failure stops the
        // save.
        menu(n, R.id.menu_nuevo_proyecto_hecho)
        assertEquals(n.getString(R.string.camporequerido), n.findViewById<EditText>(R.id.a_nuevo_proyecto_nombre_et).error)
        Soporte.escribir(n, R.id.a_nuevo_proyecto_nombre_et, "Sin plan")
        menu(n, R.id.menu_nuevo_proyecto_hecho)
        assertEquals(n.getString(R.string.camporequerido), n.findViewById<EditText>(R.id.a_nuevo_proyecto_descripcion_et).error)
        Soporte.escribir(n, R.id.a_nuevo_proyecto_descripcion_et, "Nada")
        menu(n, R.id.menu_nuevo_proyecto_hecho)
        assertEquals(n.getString(R.string.selecciona_un_plan), Soporte.toast())
        assertFalse(n.isFinishing)
        // Nothing reaches the stub while a check fails.
        assertTrue(db.projects.none { it.name == "Sin plan" })

        // A session the backend no longer knows: the detail says so and stops loading.
        db.users.first { it.id == "u1" }.token = "caducado"
        // A token the stub does not know makes the detail's load fail.
        tocarFila(c, R.id.f_misproyectos_lv, "Digitalización")
        val d = abre<ProyectoDetalle>(c).get()
        // The loading view still turns GONE after the failure, so the wait ends and the toast can
        // be checked.
        cargado(d)
        assertEquals(d.getString(R.string.credenciales_no_validas), Soporte.toast())
    }

    @Test fun unColaboradorNoCambiaTareasNiEditaYSinConversacionLoDice() {
        // j1 is owned by u2 and copies p1's plan, with one checked task, and u1 is only a
        // collaborator on it.
        db.projects += Proj("j1", "1", "u2", "Proyecto de Jon", "Ane colabora", plan = pOf("p1").plan,
            groups = arrayListOf(G("gj", "Fase", null, arrayListOf(T("tj", "Primera reunión", "regular", checked = true)))))
        db.rels += Rel("p:j1", "u:u1", "collaborator")
        // From home: the projects section's "see more" shows the project lists inside MainActivity.
        val m = principal().get()
        val verMas = m.getString(R.string.ver_mas).uppercase()
        // The home section is found as the LinearLayout whose texts are exactly the section title
        // and the upper-cased see-more label.
        fun seccion() = vistas(m.window.decorView).filterIsInstance<LinearLayout>().firstOrNull { textos(it) == listOf("PROYECTOS", verMas) }
        Soporte.esperar { seccion() != null }
        // Its second child is the see-more control, which shows the project lists inside
        // MainActivity.
        seccion()!!.getChildAt(1).performClick()
        idle()
        tocarFila(m, R.id.f_misproyectos_lv, "Proyecto de Jon")
        val d = abre<ProyectoDetalle>(m).get()
        cargado(d)
        // A collaborator does not see the owner block or the edit-plan link.
        assertEquals(View.GONE, d.findViewById<View>(R.id.a_proyecto_detalle_informacion_creado_por_ti_ll).visibility)
        assertEquals(View.GONE, d.findViewById<View>(R.id.a_proyecto_detalle_editar_plan_tv).visibility)
        marcar(d, "Primera reunión")
        // Toggling a task without permission shows a toast and sends nothing, so tj stays checked
        // in the stub.
        assertEquals(d.getString(R.string.no_suficientes_permisos_para_actualizar_tareas_del_proyecto), Soporte.toast())
        assertTrue(tareaT("tj").checked)
        menu(d, R.id.menu_proyecto_detalle_conversacion)
        // j1 has no conversation, so the menu item only shows a toast.
        assertEquals(d.getString(R.string.nohayconversaciones), Soporte.toast())
    }
}
