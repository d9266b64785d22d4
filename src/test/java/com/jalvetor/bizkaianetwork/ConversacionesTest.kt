/*
 * Drives the conversation screens end to end under Robolectric, against the stub server's
 * in-memory db. Each test seeds or edits db and walks from the app's start to MainActivity's
 * conversations tab. It then opens chats, detail screens and pickers by catching the intent each
 * screen starts and building that activity with controlador. Assertions read both the views and
 * db, so they check what the server stored as well as what is shown. Replies arrive
 * asynchronously: steps poll with Soporte.esperar, and durante lets real time pass for things that
 * must not happen. The tests expect the seed: conversation c1, with messages m1 and m2, shared by
 * u1 (the session user) and u2.
 */
package com.jalvetor.bizkaianetwork

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.jalvetor.bizkaianetwork.Activities.ActividadDetalle
import com.jalvetor.bizkaianetwork.Activities.Conversacion
import com.jalvetor.bizkaianetwork.Activities.ConversacionDetalle
import com.jalvetor.bizkaianetwork.Activities.ConversacionGrupoDetalle
import com.jalvetor.bizkaianetwork.Activities.EntidadesPicker
import com.jalvetor.bizkaianetwork.Activities.NuevoChatGrupo
import com.jalvetor.bizkaianetwork.Activities.ProyectoDetalle
import com.jalvetor.bizkaianetwork.Activities.RecursoDetalle
import com.jalvetor.bizkaianetwork.Activities.UserPicker
import com.jalvetor.bizkaianetwork.Fragments.NetworkingMios
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.Model.File
import com.jalvetor.bizkaianetwork.Model.Mensaje
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.Conv
import stubserver.Msg
import stubserver.Rel
import stubserver.Res
import stubserver.U
import stubserver.db
import stubserver.png
import java.io.ByteArrayInputStream

/**
 * Runs each test on a simulated Android with the app's resources, so R ids and strings resolve as
 * they do in the app.
 */
@RunWith(RobolectricTestRunner::class)
class ConversacionesTest {

    /**
     * Each test begins from Soporte.servidor()'s setup and expects c1 in its seeded state, for
     * example two messages before the first send.
     */
    @Before fun antes() = Soporte.servidor()

    /** Lets the replies still on their way reach this test's screens, not the next test's. */
    @After fun despues() = durante(500)

    /**
     * A conversation in the stub db by id; first throws NoSuchElementException when nothing
     * matches, so a wrong id fails the test at once.
     */
    private fun c(id: String) = db.conversations.first { it.id == id }

    /** Opens, keeping its controller, the screen that [desde] starts next. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> controlador(desde: Activity): ActivityController<T> {
        // A screen often starts the next activity only after a reply, so wait until an intent is
        // queued before taking it.
        Soporte.esperar { shadowOf(desde).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent from the shadow's queue, so the next call here or
        // to Soporte.siguiente sees the following one.
        val i = shadowOf(desde).nextStartedActivity
        // Builds the named class with the same intent, so the caller's extras reach it, and runs
        // it through setup. The cast is unchecked, so a wrong T fails only where the result is
        // used.
        return Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<T>, i).setup()
    }

    /** From the app's start to the conversations tab; returns MainActivity's controller. */
    private fun conversaciones(): ActivityController<MainActivity> {
        // Soporte.entrar returns the activity that starts MainActivity; its controller is kept so
        // tests can pause and resume the main screen.
        val main = controlador<MainActivity>(Soporte.entrar())
        Soporte.pulsar(main.get(), R.id.navigation_conversaciones)
        return main
    }

    private fun lista(a: Activity, id: Int): ListView {
        // Waits until the screen has given the list an adapter. A list with no adapter is what a
        // search that was never run leaves behind, as elMenuAbre... checks.
        Soporte.esperar { a.findViewById<ListView>(id)?.adapter != null }
        return a.findViewById(id)
    }

    /**
     * Row ids in adapter order, used to check the order and, through toSet, that no conversation
     * appears twice.
     */
    private fun ids(lv: ListView) = (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as Conversation).id }

    /** Taps the first row of the "mine" list and opens its chat. */
    private fun chat(): ActivityController<Conversacion> {
        // chat() opens row 0 of the "mine" list, which is the newest conversation by created: c1
        // with the seed alone, but d1 or c9 when a test adds one with a later timestamp.
        val main = conversaciones()
        val lv = lista(main.get(), R.id.f_net_mios_lv)
        lv.performItemClick(lv, 0, 0)
        return controlador(main.get())
    }

    /**
     * Builds a fresh row for item i from the adapter rather than reading the one on screen, so it
     * reflects the adapter's data at the time of the call.
     */
    private fun fila(lv: ListView, i: Int): View = lv.adapter.getView(i, null, lv)
    /**
     * Clicks with a built row view so that handlers looking into the clicked view find its
     * children; Soporte.avanzar(0) then runs what the click posted.
     */
    private fun tocar(lv: ListView, i: Int) { lv.performItemClick(fila(lv, i), i, 0); Soporte.avanzar(0) }
    /**
     * The most recently shown AlertDialog. opcion and boton act on it, so they must follow the
     * action that opens the dialog.
     */
    private fun dialogo(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Picks item i of that dialog. In the add menu, 0 is a new group and 1 is a chat with a user;
     * in the attach menu, 0 is an image, 1 a document and 2 a resource.
     */
    private fun opcion(i: Int) { shadowOf(dialogo()).clickOnItem(i); Soporte.avanzar(0) }
    private fun boton(b: Int) { dialogo().getButton(b).performClick(); Soporte.avanzar(0) }
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Lets the app run for [ms] of real time (for things that must not happen). */
    private fun durante(ms: Long) { val fin = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < fin) { Soporte.avanzar(50); Thread.sleep(20) } }

    private fun buscar(a: Activity, texto: String) {
        // UserPicker and EntidadesPicker each expose a searchView; any other activity fails the
        // cast.
        val sv = { if (a is UserPicker) a.searchView else (a as EntidadesPicker).searchView }
        // The search view exists only after the picker has set it up, so wait for it before
        // typing.
        Soporte.esperar { sv() != null }
        // With submit false only the query text changes, as typing would do.
        sv()!!.setQuery(texto, false)
    }

    /** Taps the first image in the picker stand-in that [desde] started, and hands [desde] the result. */
    @Suppress("UNCHECKED_CAST")
    private fun elegirImagen(desde: Activity) {
        // The picker was started for a result, so its request is read from the for-result queue
        // first.
        val pedido = shadowOf(desde).nextStartedActivityForResult
        // The same intent also sits in the plain started-activity queue; taking it here keeps the
        // next controlador or Soporte.siguiente from picking up the picker.
        shadowOf(desde).nextStartedActivity
        val picker = Robolectric.buildActivity(Class.forName(pedido.intent.component!!.className) as Class<Activity>, pedido.intent).setup().get()
        // The picker's list has no id, so it is found as the first ListView child of the root
        // layout inside the content view.
        val lv = ((picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)) as ViewGroup).let { r -> (0 until r.childCount).map { r.getChildAt(it) }.first { it is ListView } } as ListView
        // Item 0 is the first image listed; the click sets the picker's result code and data.
        lv.performItemClick(null, 0, 0)
        // Delivers that result to desde as onActivityResult would receive it, then runs whatever
        // that posts.
        shadowOf(desde).receiveResult(pedido.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        Soporte.avanzar(0)
    }

    /**
     * Writes a small PNG into the public Pictures folder, creating the folder, so the image picker
     * has a file to list.
     */
    private fun fotoEnElDispositivo() = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }, "foto.png").writeBytes(png("#3366CC"))

    @Test fun listasPaginanFiltranRefrescanYAlVolverNoRepitenFilas() {
        // Adds 55 groups that include u1, created at epoch seconds 1 to 55, so they sort after c1;
        // their titles run from "Grupo 01" to "Grupo 55".
        for (n in 1..55) db.conversations += Conv("g$n", title = "Grupo %02d".format(n), members = linkedMapOf("u1" to "regular"), created = n.toLong())
        val main = conversaciones()
        val lv = lista(main.get(), R.id.f_net_mios_lv)
        // The first page holds 25 rows, although 56 conversations match.
        assertEquals(25, lv.adapter.count)
        val mios = main.get().supportFragmentManager.fragments.filterIsInstance<NetworkingMios>().first()
        // "grupo 5" matches only Grupo 50 to Grupo 55, six rows, because Grupo 05 has a 0 after
        // the space. Expecting 6 also means the search ignores case.
        mios.searchView!!.setQuery("grupo 5", false)
        Soporte.esperar { lv.adapter.count == 6 }
        // Clearing the query brings back the first page of 25 rows.
        mios.searchView!!.setQuery("", false)
        Soporte.esperar { lv.adapter.count == 25 }
        // Selecting row 24, the last one loaded, loads the next page and brings the list to 50
        // rows.
        lv.setSelection(24)
        Soporte.esperar { lv.adapter.count == 50 }
        // Row 0 is still c1, whose title the chat shows.
        lv.performItemClick(lv, 0, 0)
        val abierto = Soporte.siguiente(main.get())
        assertEquals("Comunidad digital", (abierto as Conversacion).supportActionBar!!.title)
        // Returning to MainActivity reloads the list. Once the count moves off 50, no id may
        // appear twice: the reload must replace the rows, not append the first page again.
        main.pause().resume()
        Soporte.esperar { lv.adapter.count != 50 }
        assertEquals(ids(lv).toSet().size, ids(lv).size)
        // Created at the current epoch seconds, so it sorts before c1 and every group.
        db.conversations += Conv("nueva", title = "Recién creada", members = linkedMapOf("u1" to "admin"), created = System.currentTimeMillis() / 1000)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull-down gesture would trigger it.
        val swipe = main.get().findViewById<SwipeRefreshLayout>(R.id.f_net_mios_swipe)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Soporte.esperar { ids(lv).firstOrNull() == "nueva" }
        // Tab 1 is the public list, which loads into its own ListView.
        main.get().findViewById<TabLayout>(R.id.f_networking_tabs).getTabAt(1)!!.select()
        val pub = lista(main.get(), R.id.f_net_publicos_lv)
        // The public list is newest first too: the new conversation, c1, then g55 downwards.
        assertEquals(listOf("nueva", "c1", "g55"), ids(pub).take(3))
        // The same paging and no-duplicates-after-resume check, this time on the public list.
        pub.setSelection(24)
        Soporte.esperar { pub.adapter.count == 50 }
        main.pause().resume()
        Soporte.esperar { pub.adapter.count != 50 }
        assertEquals(ids(pub).toSet().size, ids(pub).size)
    }

    @Test fun elMenuAbreUnGrupoNuevoOUnChatConOtroUsuario() {
        val main = conversaciones()
        lista(main.get(), R.id.f_net_mios_lv)
        // The add menu's option 0 must start NuevoChatGrupo; the intent is only inspected, not
        // built.
        shadowOf(main.get()).clickMenuItem(R.id.menu_networking_mios_add)
        opcion(0)
        assertEquals(NuevoChatGrupo::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        shadowOf(main.get()).clickMenuItem(R.id.menu_networking_mios_add)
        opcion(1)
        val picker = Soporte.siguiente(main.get()) as UserPicker
        // A two-letter query leaves the list without an adapter even after 500 ms of real time,
        // while "jon" fills it with exactly one match.
        buscar(picker, "jo")
        durante(500)
        assertNull(picker.findViewById<ListView>(R.id.a_user_picker_lv).adapter)
        buscar(picker, "jon")
        val lv = lista(picker, R.id.a_user_picker_lv)
        assertEquals(1, lv.adapter.count)
        // Picking that user opens a chat titled with the user's name. It must also leave in db a
        // non-group conversation of exactly u1 and u2, the one Globals.conversation points to.
        tocar(lv, 0)
        val chat = Soporte.esperarSiguiente(picker) as Conversacion
        assertEquals("Jon Agirre", chat.supportActionBar!!.title)
        assertTrue(db.conversations.any { !it.group && it.members.keys == setOf("u1", "u2") && it.id == Globals.conversation!!.id })
    }

    @Test fun chatMuestraEnOrdenEnviaCitaYEnlaza() {
        // A third message from u2 after the seeded ones, and activity a1 on c1 so the activity
        // banner appears.
        c("c1").msgs += Msg("m3", "u2", "Hola Ane", created = 1700000500)
        c("c1").activity = "a1"
        val chat = chat().get()
        val lv = lista(chat, R.id.a_conversacion_lv)
        // Rows run oldest to newest: m1, m2, m3.
        assertEquals(listOf("m1", "m2", "m3"), (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as Mensaje).id })
        // Row 0 is a system message: msg_group_created_by with {user_name} replaced by the
        // creator's name.
        assertEquals(chat.getString(R.string.msg_group_created_by).replace("{user_name}", "Ane Etxeberria"),
            fila(lv, 0).findViewById<TextView>(R.id.list_item_msg_system_body_tv).text.toString())
        // Row 1 is the session user's own message and row 2 is another member's; the two use
        // different layouts, hence the different view ids.
        assertEquals("Ane Etxeberria", fila(lv, 1).findViewById<TextView>(R.id.msg_user_name_tv).text.toString())
        assertEquals("Hola Ane", fila(lv, 2).findViewById<TextView>(R.id.msg_other_body_tv).text.toString())

        // Sending with an empty text box must do nothing: after 300 ms c1 still has its 3
        // messages.
        Soporte.pulsar(chat, R.id.a_conversacion_enviar_iv)
        durante(300)
        assertEquals(3, c("c1").msgs.size)

        // The answer icon on row 1 (m2) starts a quote, and the quote bar shows the quoted author.
        fila(lv, 1).findViewById<View>(R.id.msg_user_answer_iv).performClick()
        assertTrue(visible(chat, R.id.a_conversacion_cita_ll))
        assertEquals("Ane Etxeberria", Soporte.texto(chat, R.id.a_conversacion_cita_name_tv))
        Soporte.escribir(chat, R.id.a_conversacion_msg_et, "Respuesta")
        Soporte.pulsar(chat, R.id.a_conversacion_enviar_iv)
        // The reply is stored with reply = m2 and the typed body.
        Soporte.esperar { lv.adapter.count == 4 }
        assertEquals("m2", c("c1").msgs.last().reply)
        assertEquals("Respuesta", c("c1").msgs.last().body)
        // The new row shows the quoted message's time, 1700000400 epoch seconds, formatted by
        // getMidDateTimeMonthShort with the chat's locale.
        assertEquals(DateConversion.getMidDateTimeMonthShort(chat, 1700000400),
            fila(lv, 3).findViewById<TextView>(R.id.msg_user_reply_fecha_tv).text.toString())

        // The banner appears once a1 is loaded. Tapping it stores a1 in Globals.actividad before
        // starting ActividadDetalle.
        Soporte.esperar { visible(chat, R.id.a_conversacion_activity_ll) }
        Soporte.pulsar(chat, R.id.a_conversacion_activity_ll)
        assertEquals(ActividadDetalle::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        assertEquals("a1", Globals.actividad!!.id)
        // The project menu item stores p1 in Globals.project and starts ProyectoDetalle.
        shadowOf(chat).clickMenuItem(R.id.menu_conversacion_proyecto)
        assertEquals(ProyectoDetalle::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
        assertEquals("p1", Globals.project!!.id)
    }

    @Test fun chatAdjuntaImagenDocumentoYRecursoYCerrarUnBannerLoQuita() {
        fotoEnElDispositivo()
        // A file with a PDF name and header at the root of external storage, for the document
        // option.
        val informe = java.io.File(Environment.getExternalStorageDirectory(), "Informe.pdf").apply { writeBytes("%PDF-1.4 acta".toByteArray()) }
        val ctl = chat()
        val chat = ctl.get()
        val lv = lista(chat, R.id.a_conversacion_lv)

        // Attach option 0 picks an image through elegirImagen, after which the file card shows.
        Soporte.pulsar(chat, R.id.a_conversacion_attach_iv)
        opcion(0)
        elegirImagen(chat)
        assertTrue(visible(chat, R.id.a_conversacion_file_cv))
        Soporte.escribir(chat, R.id.a_conversacion_msg_et, "Foto")
        Soporte.pulsar(chat, R.id.a_conversacion_enviar_iv)
        // The sent message carries the image file flagged is_image, and its row shows the image
        // block.
        Soporte.esperar { lv.adapter.count == 3 }
        assertEquals("Foto", c("c1").msgs.last().body)
        assertTrue(c("c1").msgs.last().file!!.is_image!!)
        assertTrue(fila(lv, 2).findViewById<View>(R.id.msg_user_image_ll).visibility == View.VISIBLE)

        // Option 1 then 0 is the document path.
        Soporte.pulsar(chat, R.id.a_conversacion_attach_iv)
        opcion(1)
        informe.delete() // it can no longer be read: nothing is attached
        // The file is now gone, so choosing it gives the error toast and the file bar stays
        // hidden.
        opcion(0)
        assertEquals(chat.getString(R.string.ha_ocurrido_un_error), Soporte.toast())
        assertFalse(visible(chat, R.id.a_conversacion_file_ll))
        informe.writeBytes("%PDF-1.4 acta".toByteArray())

        // With the file back, the same path fills the file bar with its name and type.
        Soporte.pulsar(chat, R.id.a_conversacion_attach_iv)
        opcion(1)
        opcion(0)
        assertTrue(visible(chat, R.id.a_conversacion_file_title_tv))
        assertEquals("Informe.pdf", Soporte.texto(chat, R.id.a_conversacion_file_title_tv))
        assertEquals("PDF", Soporte.texto(chat, R.id.a_conversacion_file_type_tv))
        // Closing the file bar also clears a quote started just before it: both bars end up
        // hidden.
        fila(lv, 1).findViewById<View>(R.id.msg_user_answer_iv).performClick()
        Soporte.pulsar(chat, R.id.a_conversacion_file_close_iv)
        assertFalse(visible(chat, R.id.a_conversacion_file_ll))
        assertFalse(visible(chat, R.id.a_conversacion_cita_ll))

        // Option 2 attaches a resource: EntidadesPicker, search "Jornada", first row; the picker
        // must finish at once.
        Soporte.pulsar(chat, R.id.a_conversacion_attach_iv)
        opcion(2)
        val picker = Soporte.siguiente(chat) as EntidadesPicker
        buscar(picker, "Jornada")
        tocar(lista(picker, R.id.a_entidades_picker_lv), 0)
        assertTrue(picker.isFinishing)
        // The chat shows the chosen resource only after it resumes, so the test pauses and resumes
        // it.
        ctl.pause().resume()
        assertEquals("Jornada de ciberseguridad", Soporte.texto(chat, R.id.a_conversacion_resource_title_tv))
        Soporte.escribir(chat, R.id.a_conversacion_msg_et, "Mira")
        Soporte.pulsar(chat, R.id.a_conversacion_enviar_iv)
        Soporte.esperar { lv.adapter.count == 4 }
        assertEquals("Jornada de ciberseguridad", fila(lv, 3).findViewById<TextView>(R.id.msg_user_resource_title_tv).text.toString())
        // The stored message links resource r2 and carries neither file nor reply: the earlier
        // image, document and quote did not leak into it.
        val m = c("c1").msgs.last()
        assertEquals("Mira", m.body)
        assertEquals("r2", m.resource)
        assertNull(m.file)
        assertNull(m.reply)
    }

    @Test fun detalleUnoAUnoAbreLoCompartidoYGuardaFavoritoYSilencio() {
        // A private one-to-one conversation created after c1, so chat() opens it. Its messages
        // hold a link, resource r2 and a pdf file, which the detail lists separately.
        val d = Conv("d1", group = false, isPrivate = true, members = linkedMapOf("u1" to "regular", "u2" to "regular"), created = 1800000000,
            msgs = arrayListOf(Msg("x1", "u2", "Mira https://ejemplo.org/x", created = 1800000001), Msg("x2", "u2", "Evento", resource = "r2", created = 1800000002),
                Msg("x3", "u1", "Acta", file = File("f1", "acta.pdf", "pdf", false, "/media/acta.pdf"), created = 1800000003)))
        db.conversations += d
        val chat = chat().get()
        // For a one-to-one chat the info menu item starts ConversacionDetalle.
        shadowOf(chat).clickMenuItem(R.id.menu_conversacion_info)
        val det = controlador<ConversacionDetalle>(chat).get()
        val usuarios = det.findViewById<ListView>(R.id.a_conversacion_detalle_usuarios_lv)
        // The members list leaves out the session user: one row, u2.
        assertEquals(1, usuarios.adapter.count)
        assertEquals("Jon Agirre", fila(usuarios, 0).findViewById<TextView>(R.id.list_item_usuario_rol_title_tv).text.toString())
        // The resource row stores r2 in Globals.recurso and starts RecursoDetalle.
        tocar(det.findViewById(R.id.a_conversacion_detalle_recursos_lv), 0)
        assertEquals(RecursoDetalle::class.java.name, shadowOf(det).nextStartedActivity.component!!.className)
        assertEquals("r2", Globals.recurso!!.id)
        // The link row starts an intent whose data is the URL found in x1's body.
        tocar(det.findViewById(R.id.a_conversacion_detalle_enlaces_lv), 0)
        assertEquals(Uri.parse("https://ejemplo.org/x"), shadowOf(det).nextStartedActivity.data)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no app opens links: the screen says so and stays
        tocar(det.findViewById(R.id.a_conversacion_detalle_enlaces_lv), 0)
        assertEquals(det.getString(R.string.ha_ocurrido_un_error), Soporte.toast())
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        // Only the end of the file intent's data is checked, so whatever the app puts before
        // /media/acta.pdf does not matter.
        tocar(det.findViewById(R.id.a_conversacion_detalle_archivos_lv), 0)
        assertTrue(shadowOf(det).nextStartedActivity.data.toString().endsWith("/media/acta.pdf"))

        // The favourite and mute toggles add u1 to d's fav and muted sets; each label changes once
        // the reply is handled.
        Soporte.pulsar(det, R.id.a_conversacion_detalle_favorito_ll)
        Soporte.esperar { Soporte.texto(det, R.id.a_conversacion_detalle_favorito_tv) == det.getString(R.string.desmarcar_como_favorito) }
        assertTrue("u1" in d.fav)
        Soporte.pulsar(det, R.id.a_conversacion_detalle_silenciar_ll)
        Soporte.esperar { Soporte.texto(det, R.id.a_conversacion_detalle_silenciar_tv) == det.getString(R.string.recibir_notificaciones) }
        assertTrue("u1" in d.muted)
    }

    /** Opens the group details from the chat's menu. */
    private fun detalleGrupo(chat: Activity): ActivityController<ConversacionGrupoDetalle> {
        // For a group chat the same info menu item starts ConversacionGrupoDetalle instead.
        shadowOf(chat).clickMenuItem(R.id.menu_conversacion_info)
        return controlador(chat)
    }

    @Test fun detalleDeGrupoGuardaDatosImagenFavoritoYSilencio() {
        fotoEnElDispositivo()
        val chat = chat().get()
        var det = detalleGrupo(chat).get()
        // A name of a single space counts as empty: the required-field error is set and nothing is
        // sent.
        Soporte.escribir(det, R.id.a_conversacion_grupo_detalle_nombre_et, " ")
        shadowOf(det).clickMenuItem(R.id.menu_editar_conversacion_hecho)
        assertEquals(det.getString(R.string.camporequerido), det.findViewById<TextView>(R.id.a_conversacion_grupo_detalle_nombre_et).error.toString())
        Soporte.escribir(det, R.id.a_conversacion_grupo_detalle_nombre_et, "Comunidad 4.0")
        // An empty description fails the same way, and c1 keeps its title, which shows that no
        // edit reached the server.
        Soporte.escribir(det, R.id.a_conversacion_grupo_detalle_descripcion_et, "")
        shadowOf(det).clickMenuItem(R.id.menu_editar_conversacion_hecho)
        assertEquals(det.getString(R.string.camporequerido), det.findViewById<TextView>(R.id.a_conversacion_grupo_detalle_descripcion_et).error.toString())
        assertEquals("Comunidad digital", c("c1").title)
        Soporte.escribir(det, R.id.a_conversacion_grupo_detalle_descripcion_et, "Industria 4.0")
        // With both fields filled and private switched on, Done saves all three values and closes
        // the screen.
        det.findViewById<Switch>(R.id.a_conversacion_grupo_detalle_es_privado_sw).isChecked = true
        shadowOf(det).clickMenuItem(R.id.menu_editar_conversacion_hecho)
        Soporte.esperar { det.isFinishing }
        assertEquals(listOf("Comunidad 4.0", "Industria 4.0", true), c("c1").let { listOf(it.title, it.description, it.isPrivate) })

        // Reopened, because the previous detail screen finished after saving.
        det = detalleGrupo(chat).get()
        // Adding an image uploads it, and c1 then has one.
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_add_image_iv)
        elegirImagen(det)
        Soporte.esperar { Soporte.toast() == det.getString(R.string.imagen_actualizada) }
        assertTrue(c("c1").image != null)
        // Tapping the image opens a dialog whose negative button deletes it.
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_iv)
        boton(DialogInterface.BUTTON_NEGATIVE)
        Soporte.esperar { Soporte.toast() == det.getString(R.string.imagen_eliminada) }
        assertNull(c("c1").image)

        // Same favourite and mute checks as for one-to-one chats, on the group's own views.
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_favorito_ll)
        Soporte.esperar { Soporte.texto(det, R.id.a_conversacion_grupo_detalle_favorito_tv) == det.getString(R.string.desmarcar_como_favorito) }
        assertTrue("u1" in c("c1").fav)
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_silenciar_ll)
        Soporte.esperar { Soporte.texto(det, R.id.a_conversacion_grupo_detalle_silenciar_tv) == det.getString(R.string.recibir_notificaciones) }
        assertTrue("u1" in c("c1").muted)
    }

    @Test fun detalleDeGrupoAnadePromueveQuitaYContactaMiembros() {
        // A third user u3 with profile resource r3, so "mir" finds them and their profile can be
        // opened.
        db.users += U("u3", "Miren Arana", "miren@example.com", "password123", "1", mutableSetOf("1"), profile = "r3")
        db.resources += Res("r3", owner = "u3", type = "professional", name = "Miren Arana")
        val ctl = detalleGrupo(chat().get())
        val det = ctl.get()
        // Adding u3 from the picker stores them as a regular member and finishes the picker.
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_usuarios_ll)
        val picker = Soporte.siguiente(det) as UserPicker
        buscar(picker, "mir")
        tocar(lista(picker, R.id.a_user_picker_lv), 0)
        Soporte.esperar { picker.isFinishing }
        assertEquals("regular", c("c1").members["u3"])
        // After the screen resumes, rows 0, 1 and 2 are u1, u2 and u3.
        ctl.pause().resume()
        val lv = det.findViewById<ListView>(R.id.a_conversacion_grupo_detalle_usuarios_lv)
        assertEquals(3, lv.adapter.count)
        // Eight more members added straight into db and not shown yet. After the next reload there
        // are 11 members, and the label reports 1 more.
        for (n in 1..8) { db.users += U("e$n", "Socio $n", "s$n@example.com"); c("c1").members["e$n"] = "regular" }

        // Member menu option 1 toggles admin: u2 becomes admin here and goes back to regular on
        // the second toggle.
        tocar(lv, 1); opcion(1)
        Soporte.esperar { fila(lv, 1).findViewById<TextView>(R.id.list_item_usuario_rol_role_tv).visibility == View.VISIBLE }
        assertEquals("admin", c("c1").members["u2"])
        assertEquals(det.getString(R.string.y_x_mas).replace("{x}", "1"), Soporte.texto(det, R.id.a_conversacion_grupo_detalle_usuarios_x_mas_tv))
        tocar(lv, 1); opcion(1)
        Soporte.esperar { c("c1").members["u2"] == "regular" }
        // Option 2 opens the member's profile. u2 has none, so only a toast appears; u3's r3 opens
        // RecursoDetalle.
        tocar(lv, 1); opcion(2)
        assertEquals(det.getString(R.string.usuario_no_tiene_perfil), Soporte.toast())
        tocar(lv, 2); opcion(2)
        assertEquals(RecursoDetalle::class.java.name, shadowOf(det).nextStartedActivity.component!!.className)
        assertEquals("r3", Globals.recurso!!.id)
        // Option 3 removes u3. With 10 members left, the "and x more" row is hidden.
        tocar(lv, 2); opcion(3)
        Soporte.esperar { !visible(det, R.id.a_conversacion_grupo_detalle_usuarios_x_mas_ll) }
        assertFalse("u3" in c("c1").members)
        // Option 0 contacts u2: a one-to-one chat of u1 and u2 opens and the detail screen
        // finishes.
        tocar(lv, 1); opcion(0)
        val nuevo = Soporte.esperarSiguiente(det) as Conversacion
        assertTrue(det.isFinishing)
        assertEquals("Jon Agirre", nuevo.supportActionBar!!.title)
        assertTrue(db.conversations.any { !it.group && it.members.keys == setOf("u1", "u2") })
    }

    @Test fun detalleDeGrupoCreaSubgrupoYAlSalirCierraElChat() {
        val chat = chat().get()
        val det = detalleGrupo(chat).get()
        // The create-subgroup screen starts with the group's members, u1 then u2.
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_crear_subgrupo_ll)
        val sub = Soporte.siguiente(det) as NuevoChatGrupo
        val miembros = sub.findViewById<ListView>(R.id.a_nuevo_chat_grupo_usuarios_lv)
        assertEquals(listOf("Ane Etxeberria", "Jon Agirre"), (0 until miembros.adapter.count).map { fila(miembros, it).findViewById<TextView>(R.id.list_item_usuario_rol_title_tv).text.toString() })

        // Leaving asks for confirmation. The positive button removes u1 from c1, and the detail's
        // result, handed to the chat, closes the chat too.
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_abandonar_ll)
        boton(DialogInterface.BUTTON_POSITIVE)
        Soporte.esperar { det.isFinishing }
        assertFalse("u1" in c("c1").members)
        shadowOf(chat).receiveResult(det.intent, shadowOf(det).resultCode, shadowOf(det).resultIntent)
        assertTrue(chat.isFinishing)
    }

    @Test fun alVolverElDetalleDeUnRecursoElDeUnGrupoYSuChatSiguenConLoSuyo() {
        // u2 gets profile r3, and a relation between r3 and r1 gives r3's detail one related
        // resource.
        db.resources += Res("r3", owner = "u2", type = "professional", name = "Jon Agirre")
        db.users.first { it.id == "u2" }.profile = "r3"
        db.rels += Rel("r:r3", "r:r1", "1")
        val chat = chat()
        val ctl = detalleGrupo(chat.get())
        val det = ctl.get()
        val miembros = det.findViewById<ListView>(R.id.a_conversacion_grupo_detalle_usuarios_lv)
        // A member's profile opens a related resource.
        tocar(miembros, 1); opcion(2)
        val perfil = controlador<RecursoDetalle>(det)
        val relacionados = lista(perfil.get(), R.id.a_recurso_detalle_recursos_lv)
        Soporte.esperar { relacionados.adapter.count == 1 }
        // Opening the related resource and then returning must show r3 again and set
        // Globals.recurso back to r3.
        tocar(relacionados, 0)
        perfil.pause().resume()
        assertEquals("Jon Agirre", Soporte.texto(perfil.get(), R.id.a_recurso_detalle_name_tv))
        assertEquals("r3", Globals.recurso!!.id)
        // The group's details create a subgroup, which opens its chat.
        Soporte.pulsar(det, R.id.a_conversacion_grupo_detalle_crear_subgrupo_ll)
        val sub = Soporte.siguiente(det)
        Soporte.escribir(sub, R.id.a_nuevo_chat_grupo_nombre_et, "Subgrupo")
        Soporte.escribir(sub, R.id.a_nuevo_chat_grupo_descripcion_et, "Parte del grupo")
        shadowOf(sub).clickMenuItem(R.id.menu_nuevo_chat_grupo_hecho)
        Soporte.esperar { sub.isFinishing }
        ctl.pause().resume()
        assertEquals("Comunidad digital", Soporte.texto(det, R.id.a_conversacion_grupo_detalle_nombre_et))
        // Contacting a member from there opens the one-to-one chat.
        tocar(miembros, 1); opcion(0)
        Soporte.esperar { det.isFinishing }
        chat.pause().resume()
        assertEquals("Comunidad digital", chat.get().supportActionBar!!.title)
        assertEquals("c1", Globals.conversation!!.id)
    }

    @Test fun nuevoGrupoConImagenYMiembroAdministradorAbreSuChat() {
        val main = conversaciones()
        lista(main.get(), R.id.f_net_mios_lv)
        shadowOf(main.get()).clickMenuItem(R.id.menu_networking_mios_add)
        opcion(0)
        val ctl = controlador<NuevoChatGrupo>(main.get())
        val nuevo = ctl.get()
        // Done with no name sets the required-field error instead of creating anything.
        shadowOf(nuevo).clickMenuItem(R.id.menu_nuevo_chat_grupo_hecho)
        assertEquals(nuevo.getString(R.string.camporequerido), nuevo.findViewById<TextView>(R.id.a_nuevo_chat_grupo_nombre_et).error.toString())
        Soporte.escribir(nuevo, R.id.a_nuevo_chat_grupo_nombre_et, "Equipo")
        Soporte.escribir(nuevo, R.id.a_nuevo_chat_grupo_descripcion_et, "Proyecto común")
        nuevo.findViewById<Switch>(R.id.a_nuevo_chat_grupo_es_privado_sw).isChecked = true

        // In the image dialog the negative button is the gallery. Its request is answered with a
        // content URI whose bytes were registered on the shadow content resolver, so the preview
        // becomes a bitmap.
        Soporte.pulsar(nuevo, R.id.a_nuevo_chat_grupo_add_image_iv)
        boton(DialogInterface.BUTTON_NEGATIVE)
        val galeria = shadowOf(nuevo).nextStartedActivityForResult
        shadowOf(nuevo).nextStartedActivity
        val elegida = Uri.parse("content://media/external/images/media/7")
        shadowOf(nuevo.contentResolver).registerInputStream(elegida, ByteArrayInputStream(png("#00AA33")))
        shadowOf(nuevo).receiveResult(galeria.intent, Activity.RESULT_OK, Intent().setData(elegida))
        assertTrue(nuevo.findViewById<ImageView>(R.id.a_nuevo_chat_grupo_iv).drawable is BitmapDrawable)

        // The camera path needs the storage permissions, so they are granted before it is tried.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Soporte.pulsar(nuevo, R.id.a_nuevo_chat_grupo_add_image_iv)
        // The positive button is the camera. The capture intent names an output URI, which the
        // test fills before answering RESULT_OK with no data.
        boton(DialogInterface.BUTTON_POSITIVE)
        val camara = shadowOf(nuevo).nextStartedActivityForResult
        shadowOf(nuevo).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.action)
        val foto = camara.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(nuevo.contentResolver).registerInputStream(foto, ByteArrayInputStream(png("#AA3300")))
        shadowOf(nuevo).receiveResult(camara.intent, Activity.RESULT_OK, null)

        Soporte.pulsar(nuevo, R.id.a_nuevo_chat_grupo_anadir_usuarios_ll)
        val picker = Soporte.siguiente(nuevo) as UserPicker
        buscar(picker, "jon")
        tocar(lista(picker, R.id.a_user_picker_lv), 0)
        assertTrue(picker.isFinishing)
        ctl.pause().resume()
        val lv = nuevo.findViewById<ListView>(R.id.a_nuevo_chat_grupo_usuarios_lv)
        assertEquals("Jon Agirre", fila(lv, 0).findViewById<TextView>(R.id.list_item_usuario_rol_title_tv).text.toString())
        // Tapping a member and then the negative button makes them admin, so their role label
        // shows.
        tocar(lv, 0)
        boton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(View.VISIBLE, fila(lv, 0).findViewById<TextView>(R.id.list_item_usuario_rol_role_tv).visibility)
        // Picking a user who is already in the list gives a toast and leaves that picker open.
        Soporte.pulsar(nuevo, R.id.a_nuevo_chat_grupo_anadir_usuarios_ll)
        val otra = Soporte.siguiente(nuevo) as UserPicker
        buscar(otra, "jon")
        tocar(lista(otra, R.id.a_user_picker_lv), 0)
        assertEquals(nuevo.getString(R.string.usuario_ya_anadido), Soporte.toast())
        assertFalse(otra.isFinishing)

        // Done creates the group with its image, private flag and both members as admin, then
        // opens its chat.
        shadowOf(nuevo).clickMenuItem(R.id.menu_nuevo_chat_grupo_hecho)
        val chat = Soporte.esperarSiguiente(nuevo) as Conversacion
        assertEquals("Equipo", chat.supportActionBar!!.title)
        val g = db.conversations.last()
        assertEquals(listOf("Equipo", "Proyecto común", true), listOf(g.title, g.description, g.isPrivate))
        assertTrue(g.image != null)
        assertEquals(mapOf("u1" to "admin", "u2" to "admin"), g.members.toMap())
    }

    @Test fun sinPermisosOSinSesionNadaCambiaYSeAvisa() {
        // c9 is newer than c1, so chat() opens it. u1 is only a regular member there, and row 0 is
        // u2, the admin.
        db.conversations += Conv("c9", title = "Otros", members = linkedMapOf("u2" to "admin", "u1" to "regular"), created = 1800000000)
        val chat = chat().get()
        val det = detalleGrupo(chat).get()
        val lv = det.findViewById<ListView>(R.id.a_conversacion_grupo_detalle_usuarios_lv)
        // A regular member trying to change roles gets the no-permission toast, and removing u2
        // fails as well: u2 stays admin.
        tocar(lv, 0); opcion(1)
        assertEquals(det.getString(R.string.no_suficientes_permisos), Soporte.toast())
        opcion(3)
        assertEquals("admin", c("c9").members["u2"])

        // Clearing u1's token in db makes the send fail with the invalid-credentials toast. The
        // typed text stays in the box and no message is stored.
        Soporte.escribir(chat, R.id.a_conversacion_msg_et, "Sin sesión")
        db.users.first { it.id == "u1" }.token = null
        Soporte.pulsar(chat, R.id.a_conversacion_enviar_iv)
        Soporte.esperar { Soporte.toast() == chat.getString(R.string.credenciales_no_validas) }
        assertEquals("Sin sesión", Soporte.texto(chat, R.id.a_conversacion_msg_et))
        assertEquals(0, c("c9").msgs.size)
    }
}
